/*
 * Fetches push-message content for a beacon from a REST server, and each lookup returns a
 * Push_message: either the one Gson parsed from the reply or a placeholder built by
 * setDefaultValue. The constructor sets the shared static base URL and timeout and seeds a
 * placeholder. Each lookup method then wraps its arguments with createJsonString, sends them
 * through ServerRequestTask, and parses the text the task returns. Results live in the static
 * Push_message field, so all instances and calls share one object and each query overwrites it.
 */
package tw.org.taltalix.beaconcontentsdk;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.Beacon_list;
import tw.org.taltalix.beaconcontentsdk.json.get_beacons_withkey.Beacon_withkey;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Coupons;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Products;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Push_message;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Result_content;

@SuppressWarnings("WeakerAccess")
public class BeaconContent {

    String TAG = "BeaconContent";
    public static String serverIP = "";
    public static String serverDomain = "";
    Context context;
    static String api_url;
    static Integer timeout;
    /**
     * Read only after a parse failure, to log a connectivity hint; nothing in this class sets it.
     */
    static Boolean HttpRequestFailFlag = false;
    /**
     * Static, so the latest result or placeholder is visible to every caller and is replaced on
     * each query.
     */
    public static Push_message Push_message;
    public static Beacon_list Beacon_list;
    public static Beacon_withkey Beacon_withkey;

    public BeaconContent(String serverIP) {
        // An empty address falls back to a fixed default host.
        if (serverIP.equals("") || serverIP.isEmpty()) {
            BeaconContent.serverIP = "203.0.113.10";
        } else {
            BeaconContent.serverIP = serverIP;
        }
        api_url = "http://" + BeaconContent.serverIP + "/api/rest/";
        // 10 * 1000 gives 10000, stored statically like api_url.
        timeout = 10 * 1000;
        // Seeds a placeholder so Push_message is not null before the first query.
        setDefaultValue(0, "尚未向伺服器查詢");
    }

    /**
     * Replaces Push_message with a new placeholder in which every string field holds error_msg and
     * every numeric product or coupon field holds number. The product and coupon lists each get
     * exactly one entry, so each list has an element 0.
     */
    static void setDefaultValue(Number number, String error_msg) {
        Push_message = new Push_message();
        Push_message.result_content = new Result_content();

        Push_message.error_msg = error_msg;
        Push_message.method = error_msg;
        Push_message.resource = error_msg;
        Push_message.result = error_msg;
        Push_message.result_content.contentType = error_msg;

        List<Products> product = new ArrayList<Products>();
        Products products = new Products();
        products.setPid(error_msg);
        products.setSellerName(error_msg);
        products.setSellerDescription(error_msg);
        products.setProductBriefDescription(error_msg);
        products.setProductDetailDescription(error_msg);
        products.setOthers(error_msg);
        products.setOriginPrice(number);
        products.setSellPrice(number);
        products.setDiscount(error_msg);
        products.setQuantity(number);
        products.setSurplus(number);
        products.setPhotoUrl(error_msg);
        products.setValidStartDate(error_msg);
        products.setValidEndDate(error_msg);
        product.add(products);
        Push_message.result_content.products = product;

        List<Coupons> coupon = new ArrayList<Coupons>();
        Coupons coupons = new Coupons();
        coupons.setCid(error_msg);
        coupons.setSellerName(error_msg);
        coupons.setSellerDescription(error_msg);
        coupons.setCouponBriefDescription(error_msg);
        coupons.setCouponDetailDescription(error_msg);
        coupons.setOthers(error_msg);
        coupons.setQuantity(number);
        coupons.setSurplus(number);
        coupons.setPhotoUrl(error_msg);
        coupons.setValidStartDate(error_msg);
        coupons.setValidEndDate(error_msg);
        coupon.add(coupons);
        Push_message.result_content.coupons = coupon;
    }

    /**
     * Looks up content by beacon UUID; the request body is
     * {"args":{"beacon_uuid":beacon,"key":key}}.
     */
    public Push_message beaconContent(String beacon, String key) {
        String api = api_url + "notifications/push_message";
        String[] headers = {"beacon_uuid", "key"};
        String[] datas = {beacon, key};

        String jsonString = createJsonString(headers, datas);

        try {
            // get() blocks the caller until the task hands back its text, which then replaces the
            // request body held in jsonString.
            jsonString = new ServerRequestTask(this).execute(
                    api, //Url
                    jsonString //Json data
            ).get();
        } catch (InterruptedException e) {
            Log.d(TAG, "beaconContent - InterruptedException: \n" + e.getMessage());
            // An interruption or a failure inside the task yields the error placeholder instead of
            // an exception.
            setDefaultValue(0, "查詢發生錯誤");
            return Push_message;
        } catch (ExecutionException e) {
            Log.d(TAG, "beaconContent - ExecutionException: \n" + e.getMessage());
            setDefaultValue(0, "查詢發生錯誤");
            return Push_message;
        }
        try {
            Gson gson = new Gson();
            Push_message = gson.fromJson(jsonString, Push_message.class);
            if (Push_message == null) { // an empty body: the server did not answer OK
                setDefaultValue(0, "查詢發生錯誤");
            } else if (Push_message.getResource() == null) {
                // A parsed reply with no resource is treated as having no push assigned and is
                // swapped for a placeholder carrying a different message.
                setDefaultValue(0, "未指派推播");
            }
            return Push_message;
        } catch (JsonSyntaxException e) {
            // Text that is not valid JSON for Push_message lands here, and the method still
            // returns a placeholder.
            if (HttpRequestFailFlag) {
                Log.d(TAG, "請確認網路連線是否正常?");
            }
            Log.d(TAG, e.getMessage());
            setDefaultValue(0, "查詢發生錯誤");
            return Push_message;
        }
    }

    //*透過 beacon id 取得推播內容
    public Push_message beaconContentByBeaconID(String id, String key) {
        // Same flow as beaconContent, but keyed by beacon id and sent to push_message_by_id.
        String api = api_url + "notifications/push_message_by_id";
        String[] headers = {"beacon_id", "key"};
        String[] datas = {id, key};

        String jsonString = createJsonString(headers, datas);

        try {
            jsonString = new ServerRequestTask(this).execute(
                    api, //Url
                    jsonString //Json data
            ).get();
        } catch (InterruptedException e) {
            Log.d(TAG, "beaconContent - InterruptedException: \n" + e.getMessage());
            setDefaultValue(0, "查詢發生錯誤");
            return Push_message;
        } catch (ExecutionException e) {
            Log.d(TAG, "beaconContent - ExecutionException: \n" + e.getMessage());
            setDefaultValue(0, "查詢發生錯誤");
            return Push_message;
        }
        try {
            Gson gson = new Gson();
            Push_message = gson.fromJson(jsonString, Push_message.class);
            if (Push_message == null) { // an empty body: the server did not answer OK
                setDefaultValue(0, "查詢發生錯誤");
            } else if (Push_message.getResource() == null) {
                setDefaultValue(0, "未指派推播");
            }
            return Push_message;
        } catch (JsonSyntaxException e) {
            if (HttpRequestFailFlag) {
                Log.d(TAG, "請確認網路連線是否正常?");
            }
            Log.d(TAG, e.getMessage());
            setDefaultValue(0, "查詢發生錯誤");
            return Push_message;
        }
    }

    /**
     * Pairs headers[i] with datas[i] inside an args object, so datas must be at least as long as
     * headers. For example, headers {a,b} and datas {x,y} give {"args":{"a":"x","b":"y"}}.
     */
    private String createJsonString(String[] headers, String[] datas) {
        JSONObject jsonRootObject = new JSONObject();
        JSONObject subJsonRootObject = new JSONObject();
        String jsonString = "";

        try {
            for (int i = 0; i < headers.length; i++) {
                subJsonRootObject.put(headers[i], datas[i]);
            }
            jsonRootObject.put("args", subJsonRootObject);
            jsonString = jsonRootObject.toString();
        } catch (JSONException e) {
            Log.d(TAG, "createJsonString - JSONException: \n" + e.getMessage());
            // On a JSONException, the exception message is returned in place of JSON and becomes
            // the request body.
            jsonString = e.getMessage();
        }

        return jsonString;

    }

}
