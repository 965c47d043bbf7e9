/*
 * Provides two helpers for a JSON-over-HTTP server and two static tables of hex strings built at
 * construction. buildJsonArgs wraps parallel name and value arrays as {"args":{...}}.
 * sendRequestAsync posts such a body on a new thread and reports the outcome through an Android
 * Handler Message instead of a return value. The constructor runs deriveRoundKeysA on keyPrimary
 * and deriveRoundKeysB on keySecondary, and each derivation clears its static list and refills it
 * with 16 XOR variants of a 32-digit hex string. Because the keys and lists are static, all
 * instances share them and each new instance rebuilds them.
 */
package tw.org.taltalix.beaconcontentsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class SecureHttpClient {
    private String tag = "Global";

    public static int defaultLimit = 20;

    public static int maxLimit = 20;

    Context context;

    /**
     * This is the source string for roundKeysA. The derivation reads its first 32 characters as 16
     * two-digit hex pairs, so it must hold at least 32 valid hex digits.
     */
    static String keyPrimary = "E2C56DB5DFFB48D2B060D0F5A71096E0";

    static String keyBackup = "E88B80B335B34FD6894A7A25D8AB2ADF";
    /**
     * This is the source string the constructor passes to deriveRoundKeysB.
     */
    static String keySecondary = "E88B80B335B34FD6894A7A25D8AB2ADF";

    static byte bufferA[] = new byte[16];
    static byte bufferB[] = new byte[16];

    /**
     * After construction, roundKeysA.get(r) is the master string with every byte XORed with r, for
     * r from 0 to 15. get(0) is therefore the master string in uppercase. roundKeysB follows the
     * same layout.
     */
    static ArrayList<String> roundKeysA = new ArrayList<>();
    static ArrayList<String> roundKeysB = new ArrayList<>();

    public static String userAccount = "";

    /**
     * Both static tables are rebuilt here, so a new instance replaces what earlier instances see.
     * A master string that is too short or has non-hex pairs makes this constructor throw
     * StringIndexOutOfBoundsException or NumberFormatException.
     */
    public SecureHttpClient(Context context) {
        this.context = context;

        deriveRoundKeysA(keyPrimary);
        deriveRoundKeysB(keySecondary);
    }

    /**
     * Entry i pairs name[i] with value[i], so value needs at least name.length entries; a shorter
     * value array throws ArrayIndexOutOfBoundsException, which is not caught. Extra values are
     * ignored, and a repeated name keeps its last value. Example: name {"a","b"} and value
     * {"1","2"} give {"args":{"a":"1","b":"2"}}.
     */
    public static String buildJsonArgs(String[] name, String[] value) {
        JSONObject sendJSON = new JSONObject();
        JSONObject argJSON = new JSONObject();

        // 要送出的JSON 架構: {"args":{name[i]:value[i], ...}}

        try {
            for (int i = 0; i < name.length; i++) {
                argJSON.put(name[i], value[i]);
            }
            sendJSON.put("args", argJSON);
        } catch (JSONException e) {
            // The caller receives the exception's message in place of JSON text, with no other
            // signal of the failure.
            return e.getMessage();
        }

        return sendJSON.toString();
    }

    /**
     * Posts the JSON body to the URL on a background thread and reports the result to the handler:
     * what = 1 with "responseBody" on success, what = 0 otherwise.
     * @param requestUrl
     * @param requestBody
     * @param handler
     */
    public final void sendRequestAsync(final String requestUrl, final String requestBody, final Handler handler) {
        // The request runs off the calling thread. The Handler delivers each Message on the thread
        // that owns its Looper, so the handler code may touch that thread's UI.
        Runnable asyncTask = new Runnable() {
            public final void run() {
                try {
                    HttpRequest request;
                    // Both timeouts are 10000 ms, and caching is turned off so each call goes to
                    // the server.
                    request = HttpRequest.post(requestUrl)
                            .header("Content-Type", "application/json")
                            .header("Accept", "application/json")
                            .connectTimeout(10000)
                            .readTimeout(10000)
                            .useCaches(false);

                    // send writes requestBody as the POST body. Later calls such as ok() and
                    // body() read the response of this same connection.
                    request.send(requestBody);

                    // Response Message 回傳
                    if(request.ok()){
                        // ok() is true only for status 200, so any other code, including other 2xx
                        // codes, takes the what = 0 branch.
                        Message message = new Message();
                        Bundle data = new Bundle();

                        data.putString("responseBody", request.body());
                        message.setData(data);
                        message.what = 1;

                        handler.sendMessage(message);
                    }else{
                        // This message carries no Bundle. On the receiving side getData() gives an
                        // empty bundle and getString("responseBody") returns null.
                        Message message = new Message();
                        message.what = 0;

                        handler.sendMessage(message);
                    }
                }catch (Exception e) {
                    // Connection errors and timeouts arrive here because HttpRequestException is
                    // unchecked, along with any other exception. Unlike the non-200 branch, the
                    // exception text is put under responseBody, though it may itself be null. A
                    // receiver can only tell the two failure cases apart by that text.
                    Message message = new Message();
                    Bundle data = new Bundle();

                    data.putString("responseBody", e.getMessage());
                    message.setData(data);
                    message.what = 0;

                    handler.sendMessage(message);
                }
            }
        };

        // Each call starts its own thread, and the method returns before the request has been
        // sent.
        new Thread(asyncTask).start();
    }


    // Builds 16 variants of the 32-digit hex string, each byte XORed with the variant index.
    private static void deriveRoundKeysA(String masterKey) {
        // The first pair of each round assigns rather than appends, so this variable starts fresh
        // every round and needs no reset.
        String roundKeyBlock = null;

        // Clearing first keeps the list at exactly 16 entries no matter how many times the
        // constructor runs.
        roundKeysA.clear();

        // round stays between 0 and 15, so the XOR changes only the low four bits of each byte and
        // leaves the first digit of every pair unchanged.
        for (int round=0; round<16; round++){
            // Each pair is parsed as two hex digits, XORed with round and written back as two
            // uppercase digits. The > 15 test adds a leading zero when toHexString would return a
            // single digit. Since the high digit survives the XOR, padding happens exactly when
            // the pair starts with 0. Example: "07" in round 2 gives 7 ^ 2 = 5, written "05". "5C"
            // in round 5 gives 0x59, written "59".
            if (((Integer.parseInt(masterKey.substring(0,2),16)) ^ round) > 15){
                roundKeyBlock = Integer.toHexString ((Integer.parseInt(masterKey.substring(0,2),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = "0" + Integer.toHexString((Integer.parseInt(masterKey.substring(0,2), 16)) ^ round).toUpperCase();
            }

            // Pair k is read from characters 2k to 2k+1 and appended in order, so each byte keeps
            // its position in the output block.
            if (((Integer.parseInt(masterKey.substring(2,4),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(2,4),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(2,4),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(4,6),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(4,6),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(4,6),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(6,8),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(6,8),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(6,8),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(8,10),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(8,10),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(8,10),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(10,12),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(10,12),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(10,12),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(12,14),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(12,14),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(12,14),16)) ^ round ).toUpperCase();
            }

            // This is the eighth pair (characters 14-15), and after it the block holds 16 digits.
            if (((Integer.parseInt(masterKey.substring(14,16),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(14,16),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(14,16),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(16,18),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(16,18),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(16,18),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(18,20),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(18,20),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(18,20),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(20,22),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(20,22),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(20,22),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(22,24),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(22,24),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(22,24),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(24,26),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(24,26),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(24,26),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(26,28),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(26,28),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(26,28),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(28,30),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(28,30),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(28,30),16)) ^ round ).toUpperCase();
            }

            // This is the last pair (characters 30-31). Characters of masterKey beyond index 31
            // are never read.
            if (((Integer.parseInt(masterKey.substring(30,32),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(30,32),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(30,32),16)) ^ round ).toUpperCase();
            }

            // Each stored block has exactly 32 uppercase hex digits, and its list index equals
            // round. Lowercase input comes out uppercase.
            roundKeysA.add(roundKeyBlock);
        }
    }

    // Same derivation as deriveRoundKeysA, stored in roundKeysB.
    private static void deriveRoundKeysB(String masterKey) {
        // The arithmetic is identical to deriveRoundKeysA, so the two lists differ only through
        // the master strings the constructor passes in.
        String roundKeyBlock = null;

        // Clearing first keeps roundKeysB at 16 entries across repeated constructor calls.
        roundKeysB.clear();

        for (int round=0; round<16; round++){
            // The first pair assigns, which starts a new block each round. Leading zeros are
            // padded exactly as in deriveRoundKeysA, so "0A" in round 3 gives 0x0A ^ 3 = 9,
            // written "09".
            if (((Integer.parseInt(masterKey.substring(0,2),16)) ^ round) > 15){
                roundKeyBlock = Integer.toHexString ((Integer.parseInt(masterKey.substring(0,2),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = "0" + Integer.toHexString((Integer.parseInt(masterKey.substring(0,2), 16)) ^ round).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(2,4),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(2,4),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(2,4),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(4,6),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(4,6),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(4,6),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(6,8),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(6,8),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(6,8),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(8,10),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(8,10),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(8,10),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(10,12),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(10,12),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(10,12),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(12,14),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(12,14),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(12,14),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(14,16),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(14,16),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(14,16),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(16,18),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(16,18),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(16,18),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(18,20),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(18,20),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(18,20),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(20,22),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(20,22),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(20,22),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(22,24),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(22,24),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(22,24),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(24,26),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(24,26),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(24,26),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(26,28),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(26,28),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(26,28),16)) ^ round ).toUpperCase();
            }

            if (((Integer.parseInt(masterKey.substring(28,30),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(28,30),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(28,30),16)) ^ round ).toUpperCase();
            }

            // Like the other derivation, only the first 32 characters of masterKey are read, and a
            // shorter string throws StringIndexOutOfBoundsException.
            if (((Integer.parseInt(masterKey.substring(30,32),16)) ^ round) > 15){
                roundKeyBlock = roundKeyBlock + Integer.toHexString ((Integer.parseInt(masterKey.substring(30,32),16)) ^ round ).toUpperCase();
            }else {
                roundKeyBlock = roundKeyBlock + "0" + Integer.toHexString ((Integer.parseInt(masterKey.substring(30,32),16)) ^ round ).toUpperCase();
            }

            // Entry r of roundKeysB is the 32-digit variant for round r, and indices run from 0 to
            // 15.
            roundKeysB.add(roundKeyBlock);
        }
    }

}
