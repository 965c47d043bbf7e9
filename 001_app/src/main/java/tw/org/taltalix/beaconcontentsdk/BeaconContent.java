/*
 * Fetches the push message assigned to a beacon from a REST server and exposes the parsed result
 * through the static Push_message field. The constructor sets the static base URL and timeout,
 * then fills Push_message with placeholders through setDefaultValue. Each query builds an
 * {"args":{...}} body with createJsonString, posts it through ServerFetchTask, and blocks on get()
 * for the response. The response is parsed with Gson; an empty reply, a reply without resource, a
 * JsonSyntaxException or an interrupted or failed wait each replace Push_message with placeholders
 * instead. Because these fields are static, every instance shares the latest result and the
 * configuration from the most recent constructor call.
 */
package tw.org.taltalix.beaconcontentsdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.Beacon_list;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Coupons;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Products;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Push_message;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Result_content;

public class BeaconContent {
	String TAG = "BeaconContent";
	public static Push_message Push_message;
	public static Beacon_list Beacon_list;
	public static String serverDomain = "";
	public static String serverIP = "";
	private String device_id = "";
	private String sdk_version = "V2.5";
	private String sdk_release_time = "201609221200";
	/**
	 * api_url and timeout are static and set only by the constructor, so every instance uses the
	 * values from the most recent construction.
	 */
	static String api_url;

	Context context;
	static String userAccount = "";
	static Integer timeout;
		
	public BeaconContent(String svrIP){
		// A null svrIP throws NullPointerException here; an empty one falls back to the built-in
		// address.
		if(svrIP.equals("")|| svrIP.isEmpty()){
			serverIP = "203.0.113.1";
		}else{
			serverIP = svrIP;
		}
		api_url = "http://"+serverIP+"/api/rest/";
		// The value is in milliseconds (10000) and ServerFetchTask uses it for both the connect
		// timeout and the read timeout.
		timeout = 10*1000;
		
        /*硬體序號*/
        device_id = Build.SERIAL;
		
		String responseBody = "尚未向伺服器查詢";
		// This makes Push_message non-null before any query has run.
		setDefaultValue(0,responseBody);
	}
	
	/**
	 * Replaces the shared Push_message with a new object whose text fields all hold default_msg
	 * and whose prices, quantity and surplus hold number. Products and coupons each get exactly
	 * one placeholder entry, so neither list is empty after a reset.
	 */
	private static void setDefaultValue(Number number , String default_msg){
		Push_message = new Push_message();
		Push_message.result_content = new Result_content();
		Push_message.error_msg = default_msg;
		Push_message.method = default_msg;
		Push_message.resource = default_msg;
		Push_message.result = default_msg;
		Push_message.result_content.contentType = default_msg;
		
		List<Products> tempProducts = new ArrayList<Products>();
		Products product = new Products();
		product.setSellerName(default_msg);
		product.setSellerDescription(default_msg);
		product.setProductBriefDescription(default_msg);
		product.setProductDetailDescription(default_msg);
		product.setOthers(default_msg);
		product.setOriginPrice(number);
		product.setSellPrice(number);
		product.setDiscount(default_msg);
		product.setQuantity(number);
		product.setSurplus(number);
		product.setPhotoUrl(default_msg);
		product.setValidStartDate(default_msg);
		product.setValidEndDate(default_msg);
		tempProducts.add(product);
		Push_message.result_content.products = tempProducts;
		
		List<Coupons> tempCoupons = new ArrayList<Coupons>();
		Coupons coupon = new Coupons();
		coupon.setSellerName(default_msg);
		coupon.setSellerDescription(default_msg);
		coupon.setCouponBriefDescription(default_msg);
		coupon.setCouponDetailDescription(default_msg);
		coupon.setOthers(default_msg);
		coupon.setQuantity(number);
		coupon.setSurplus(number);
		coupon.setPhotoUrl(default_msg);
		coupon.setValidStartDate(default_msg);
		coupon.setValidEndDate(default_msg);
		tempCoupons.add(coupon);
		
		Push_message.result_content.coupons = tempCoupons;
	}
	
	public Push_message beaconContentByBeaconID(String beaconId, String key) {
		
		String URL = api_url+"notifications/push_message_by_id";
		String[] name = new String[]{"beacon_id","key","device","device_id","device_account","sdk_version","sdk_release_time"};
		// value[i] is sent under name[i], so the two arrays must keep the same length and order.
		String[] value = new String[]{beaconId,key,"android",device_id,userAccount,sdk_version,sdk_release_time};
		ServerFetchTask task = new ServerFetchTask();
		String responseBody;
		try {
			// get() makes the calling thread wait until doInBackground returns, which the connect
			// and read timeouts bound.
			responseBody  = task.execute(URL,createJsonString(name,value)).get();
			try {
				
				Gson gson = new Gson();
				// The parsed object overwrites the static field, so the latest response is what
				// every instance sees.
				Push_message = gson.fromJson(responseBody, Push_message.class);
				if (Push_message == null){ // an empty body: the server did not answer OK
					setDefaultValue(0,"查詢發生錯誤");
				}else if (Push_message.getResource() == null ){
					setDefaultValue(0,"未指派推播");
				}
				
			} catch (JsonSyntaxException e) {
				setDefaultValue(0,"查詢發生錯誤");
			}
            
		} catch (InterruptedException e) {
			setDefaultValue(0,"查詢發生錯誤");
		} catch (ExecutionException e) {
			setDefaultValue(0,"查詢發生錯誤");
		} 
		return Push_message;
	}
	
	public Push_message beaconContent(String uuid, String key) {
		String[] t_uuid = uuid.split("-");
		// The second dash-separated group is used as the beacon ID, so
		// "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee" yields "bbbb". A uuid without a dash throws
		// ArrayIndexOutOfBoundsException. The rest of the method matches beaconContentByBeaconID.
		String beaconId = t_uuid[1];
		
		String URL = api_url+"notifications/push_message_by_id";
		String[] name = new String[]{"beacon_id","key","device","device_id","device_account","sdk_version","sdk_release_time"};
		String[] value = new String[]{beaconId,key,"android",device_id,userAccount,sdk_version,sdk_release_time};
		ServerFetchTask task = new ServerFetchTask();
		String responseBody;
		try {
			responseBody  = task.execute(URL,createJsonString(name,value)).get();
			try {
				
				Gson gson = new Gson();
				Push_message = gson.fromJson(responseBody, Push_message.class);
				if (Push_message == null){ // an empty body: the server did not answer OK
					setDefaultValue(0,"查詢發生錯誤");
				}else if (Push_message.getResource() == null ){
					setDefaultValue(0,"未指派推播");
				}
				
			} catch (JsonSyntaxException e) {
				setDefaultValue(0,"查詢發生錯誤");
			}
            
		} catch (InterruptedException e) {
			setDefaultValue(0,"查詢發生錯誤");
		} catch (ExecutionException e) {
			setDefaultValue(0,"查詢發生錯誤");
		} 
		return Push_message;
	}
	
	/**
	 * The value is kept in a static field and sent as device_account by every later query from any
	 * instance.
	 */
	public void setUserAccount(String account){
		userAccount = account;
	}

	/**
	 * Posts the JSON body (paras[1]) to the URL (paras[0]) and returns the response body,
	 * or an empty string when the response is not OK.
	 */
	private final class ServerFetchTask extends AsyncTask<String, Long, String> {
		@Override
		protected final String doInBackground(String... paras) {
			try {
				String resultText = "";

                HttpRequest request = HttpRequest.post(paras[0])
                        .header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .connectTimeout(timeout).readTimeout(timeout)
                        .useCaches(false);
                request.send(paras[1]);
				
				// ok() is true only for status 200. Any other status returns "", which Gson parses
				// to null, and the caller then substitutes the error placeholders.
				if(request.ok()){
    			    resultText = request.body();
                }

				return resultText;
                
            }catch (HttpRequest.HttpRequestException exception) {
    			// A network failure returns the exception message in place of a body, and the
    			// caller hands it to Gson like any response.
    			return exception.getMessage();
				
            } catch (Exception e) {
				// Other exceptions also reset the shared Push_message from the worker thread
				// before their message is returned.
				setDefaultValue(0,"查詢發生錯誤");
    			return e.getMessage();
    		}
		}

		@Override
		protected final void onProgressUpdate(Long... values) {
		}

		@Override
		protected final void onPostExecute(String result) {
		}
	}
	
	/**
	 * For name {"beacon_id","key"} and value {"12","k"} the result is
	 * {"args":{"beacon_id":"12","key":"k"}}. On a JSONException the exception's message is
	 * returned in place of JSON and would be posted as the body.
	 */
	private String createJsonString(String[] name, String[] value) {
		JSONObject sendJSON = new JSONObject();
		JSONObject argJSON = new JSONObject();
	
		// 要送出的JSON 架構: {"args":{name[i]:value[i], ...}}
		
		try {
			for (int i = 0; i < name.length; i++) {
				argJSON.put(name[i], value[i]);
			}
			sendJSON.put("args", argJSON);
		} catch (JSONException e) {
			return e.getMessage();
		}
		
		return sendJSON.toString();
	}
	
}
