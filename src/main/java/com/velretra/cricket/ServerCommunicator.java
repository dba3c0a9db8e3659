/*
 * Sends each backend call as a form-encoded POST to REQUEST_URL through one shared, pooled HTTP
 * client built when the class loads. The public methods build a small map, usually only the device
 * id from MainActivity, turn it into JSON and pass it to requestVelretra. requestVelretra checks
 * connectivity, posts the action, method and arg fields, parses the JSON reply and returns it as a
 * map or null. A gcmError in a successful reply goes to handleGCMError, which can store a new
 * registration id and then make a further clearGCMError request.
 */
package com.velretra.cricket;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class ServerCommunicator {
	// The system property cricket.backend points the app at another backend.
	public final static String REQUEST_URL = System.getProperty("cricket.backend", "https://api.example/cricketApi.js");
	
	//needed http client
	private static DefaultHttpClient httpClient = null;
	
	/**
	 * Seconds: 3*60 = 180. The same value is the idle age after which pooled connections are
	 * closed and, times 1000, the 180000 ms socket read timeout.
	 */
	private final static int EXPIRED_CONNECTION_TIMEOUT = 3*60;
	
	static {
		// Runs once at class load, so httpClient exists before any request method runs.
		initThreadSafeHttpClient(); 
	}

	
	/**
	 * Builds the client around a ThreadSafeClientConnManager so requests from several threads
	 * share one pool. If a client already exists, its idle connections are closed and its manager
	 * shut down before it is replaced; failures there are only logged.
	 */
	private static void initThreadSafeHttpClient() {
		
		if(httpClient != null) {
			try {
				//close all idle connections and shutdown!
				httpClient.getConnectionManager().closeIdleConnections(EXPIRED_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
				httpClient.getConnectionManager().shutdown();
				Log.i("WorldCupCricket","We shutdown the connection manager!");
			}
			catch(Exception ex) {
				Log.e("WorldCupCricket","Got exception shutting down the connection manager: "+ex.getMessage());
			}
		}

	    BasicHttpParams params = new BasicHttpParams(); 
	    
	    // 30000 ms to open a connection, while reads may wait up to the 180 second value.
	    HttpConnectionParams.setConnectionTimeout(params, 30000);
	    HttpConnectionParams.setSoTimeout(params, EXPIRED_CONNECTION_TIMEOUT*1000);

	    SchemeRegistry schemeRegistry = new SchemeRegistry(); 
	    schemeRegistry.register( new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    schemeRegistry.register( new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

	    ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry); 

	    httpClient = new DefaultHttpClient(cm, params); 
	}
	
	/**
	 * The only caller that passes returnErrorResponse as true, so a reply with error set is still
	 * handed back instead of null.
	 */
	public static Map uploadRegistrationID(String regID, Context context)  {
		HashMap<String,String> requestMap = new HashMap<String,String>();
	    requestMap.put("id", regID);
	    requestMap.put("device", MainActivity.getUserID(context));

	    return requestVelretra("saveCricketGCMID", MainActivity.toJson(requestMap), context, 0, true, null, null);
	}
	
	public static Map getRecentComments(Context context)  {
		
		HashMap<String,String> requestMap = new HashMap<String,String>();
	    requestMap.put("device", MainActivity.getUserID(context));

	    Log.i("WorldCupCricket","getRecentCricketComments");
	    return requestVelretra("getRecentCricketComments", MainActivity.toJson(requestMap), context, 0, false, null, null);
	}
	
	public static Map pauseChat(Context context)  {
		HashMap<String,String> requestMap = new HashMap<String,String>();
	    requestMap.put("device", MainActivity.getUserID(context));

	    Log.i("WorldCupCricket","setCricketChatPaused");
	    return requestVelretra("setCricketChatPaused", MainActivity.toJson(requestMap), context, 0, false, null, null);
	}
	
	public static Map resumeChat(Context context)  {
		HashMap<String,String> requestMap = new HashMap<String,String>();
	    requestMap.put("device", MainActivity.getUserID(context));

	    Log.i("WorldCupCricket","resumeCricketChat");
	    return requestVelretra("resumeCricketChat", MainActivity.toJson(requestMap), context, 0, false, null, null);
	}
	
	/**
	 * Sends the comment object itself as the JSON arg rather than a device map.
	 */
	public static Map broadcastComment(CommentItem commentItem, Context context)  {
		Log.i("WorldCupCricket","broadcastComment");
	    return requestVelretra("broadcastCricketComment", MainActivity.toJson(commentItem), context, 0, false, null, null);
	}
	
	public static Map clearGCMError(Context context)  {
		HashMap<String,String> requestMap = new HashMap<String,String>();
	    requestMap.put("device", MainActivity.getUserID(context));

	    Log.i("WorldCupCricket","clearCricketGCMError");
	    return requestVelretra("clearCricketGCMError", MainActivity.toJson(requestMap), context, 0, false, null, null);
	}
	
	/**
	 * Returns null when no network is available, the status is not 200, the reply has error set
	 * and returnErrorResponse is false, or any exception is thrown. Otherwise it returns the
	 * parsed reply map.
	 */
	private static Map requestVelretra(String requestType, String json, Context context, int numberOfTimesToRetry, boolean returnErrorResponse, 
			String commentOperation, String comment)  {

		Map responseMap = null;
		
		if(!MainActivity.isNetworkAvailable(context)) {
			return responseMap;
		}

		Log.i("WorldCupCricket","requestVelretra: "+requestType);
		
		HttpPost post = new HttpPost(REQUEST_URL);
		List<NameValuePair> nameValuePairs;
		// The action and method fields are always sent; the list is sized for a third field only
		// when there is a JSON argument.
		if(json == null) {
		    nameValuePairs = new ArrayList<NameValuePair>(2);
		} 
		else {	
		    nameValuePairs = new ArrayList<NameValuePair>(3);
		}
		nameValuePairs.add(new BasicNameValuePair("action", "api"));
	    nameValuePairs.add(new BasicNameValuePair("method", requestType));

		if(json != null) {
			nameValuePairs.add(new BasicNameValuePair("arg",json));
		}

		try {
			// Add your data
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(post);
			// A non-200 status returns null after the body is consumed, which gives the pooled
			// connection back; the finally block still runs.
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.i("WorldCupCricket","requestVelretra error status code:"+response.getStatusLine().getStatusCode());
				response.getEntity().consumeContent();
				return responseMap;
			} //end if status code is not 200
		
			String responseText = EntityUtils.toString(response.getEntity());
			responseMap = MainActivity.parseMap(responseText);
			
			// A reply without an error key unboxes null here and throws, which the catch turns
			// into a null result.
			Boolean error = (Boolean)responseMap.get("error");
			
			if(!error) {
				Object gcmError = responseMap.get("gcmError");
				if(gcmError != null) {
					handleGCMError(context, gcmError);
				}
			}
			else {
				if(returnErrorResponse) {
					return responseMap;
				}
				else {
					return null;
				}
			}	
		} catch (Exception e) {
			Log.e("WorldCupCricket","requestVelretra authToken Exception",e);
			responseMap = null;
		} finally {
			// Runs on every path, including the early returns, closing connections idle for more
			// than 180 seconds; a failure here is only logged and leaves the result unchanged.
			try {
				//close all idle connections
				httpClient.getConnectionManager().closeIdleConnections(EXPIRED_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
				Log.i("WorldCupCricket","We closed expired / idle connections!");
			}
			catch(Exception ex) {
				Log.e("WorldCupCricket","Got exception closing expired / idle connections: "+ex.getMessage());
			}
		}
		
		return responseMap;
	}	
	
	/**
	 * Code 1 with an id stores that id and then calls clearGCMError, a second full request made
	 * from inside the first. Code 2 removes the stored registration id. Other codes, a missing
	 * code, or code 1 without an id do nothing. A non-numeric code throws NumberFormatException,
	 * which reaches requestVelretra's catch and makes its result null.
	 */
	private static void handleGCMError(Context context, Object gcmErrorObj) {
		HashMap<String, Object> gcmError = (HashMap)gcmErrorObj;
		Log.i("WorldCupCricket","Lets handle account gcm registration error request");
		Object errorCode = gcmError.get("code");
		if(errorCode != null) {
			int val = Integer.parseInt(errorCode.toString());
			Log.i("WorldCupCricket","GCM error code: "+val);
			if(val == 1) {
				Object id = gcmError.get("id");
				if(id != null) {
					//store new reg id
					MainActivity.storeRegistrationId(context, id.toString());
					
					ServerCommunicator.clearGCMError(context);
				}
			}
			else if(val == 2) {
				MainActivity.removeRegistrationId(context, true);
			}
		}
	}
}
