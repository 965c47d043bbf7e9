/*
 * Sends a JSON POST off the main thread. params[0] is the URL and params[1] is the request body,
 * and BeaconContent.timeout sets both the connect and read timeouts. doInBackground returns the
 * body on an OK status and an empty string otherwise. Transport errors set
 * BeaconContent.HttpRequestFailFlag and return the exception message; other failures reset
 * BeaconContent through setDefaultValue and also return the message.
 */
package tw.org.taltalix.beaconcontentsdk;

import android.os.AsyncTask;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

/**
 * Server 連結任務
 **/
class ServerRequestTask extends AsyncTask<String, Long, String> {
    /**
     * Supplies the TAG used for every log line in this task.
     */
    BeaconContent content;

    ServerRequestTask(BeaconContent beaconContent) {
        super();
        content = beaconContent;

    }

    @Override
    protected String doInBackground(String... params) {
        String result = "";
        try {
            Log.e(content.TAG, "HTTP Start:" + params[0]);
            // 建立http連線
            HttpRequest request = HttpRequest
                    .post(params[0]); // 指定那個Server的發出request目地address
            // JSON headers and timeouts
            request.header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .connectTimeout(BeaconContent.timeout.intValue())
                    .readTimeout(BeaconContent.timeout.intValue())
                    .useCaches(false);

            // With fewer than two params, indexing throws ArrayIndexOutOfBoundsException, which
            // the generic catch turns into a returned message.
            request.send(params[1]);

            Log.e(content.TAG, "Send json data done.");

            // Any status other than OK leaves result as the empty string.
            if (request.ok()) {
                Log.e(content.TAG, "Http Status OK");
                result = request.body();
            } else {
                Log.i(content.TAG, "Http Status Not OK.");
            }
        } catch (HttpRequest.HttpRequestException exception) {
            // http連線上有任何問題,就會拋出這個exception
            Log.d(content.TAG,
                    "getServerDataTask - HttpRequestException: \n"
                            + exception.getMessage() + "\n請確認網路連線是否正常?");
            BeaconContent.HttpRequestFailFlag = true;
            result = exception.getMessage();
        } catch (Exception e) {
            Log.d(content.TAG, "getServerDataTask: \n" + e.getMessage());
            BeaconContent.setDefaultValue(0, "查詢發生錯誤");
            result = e.getMessage();
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {

    }

    @Override
    protected void onPostExecute(String result) {


    }
}
