package com.lanvedex.androidapp;

import android.app.Activity;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds API requests, adds device and session parameters, and hands them to VolleyRequestTask.
 */
public class NetworkBridge {
	
	public static final int STATUS_INITIATED = 0;
	public static final int STATUS_WAITING = 1;
	public static final int STATUS_COMPLETE = 2;
	public static final int STATUS_TIMEOUT = 3;
	
	/**
	 * URL-encodes the given string as UTF-8; returns it unchanged if the encoding is unsupported.
	 */
	public static String cleanURI(String url) {
		try {
			return URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return url;
		}
	}
	
	public AudiobooksApp app;
	private String tag = null;
	
	
	/**
	 * Default constructor for APIs that don't need extra information.
	 */
	public NetworkBridge() {
		super();
	}
	
	public NetworkBridge(Activity activity) {
		super();
	}
	
	public NetworkBridge(AudiobooksApp audiobooksApp) {
		super();
		app = audiobooksApp;
	}
	
	/**
	 * The tag applies to every later request from this bridge until it is replaced.
	 */
	public void addTag(String tag) {
		this.tag = tag;
	}
	


	/**
	 * Sends a JSON request to the API, adding device and session parameters.
	 * 
	 * @param uri The API path being requested.
	 * @param entityPairs Extra name / value pairs sent with the request; may be null.
	 * @param isSecure If true, the secure base domain is used.
	 * @param waiter Receives the result; may be null.
	 */
	public void doJSONObjectRequest(String uri, ArrayList<? extends NameValuePair> entityPairs, boolean isSecure, Waiter waiter) {
		doJSONObjectRequest(uri, entityPairs != null ? new ArrayList<NameValuePair>(entityPairs) : null, isSecure, waiter, 0);
	}
	
	public void doJSONObjectRequest(String uri, ArrayList<NameValuePair> entityPairs, boolean isSecure, Waiter waiter, int flags) {
		doJSONObjectRequest(uri, entityPairs, isSecure, waiter, flags, 0);
	}
	
	public void doJSONObjectRequest(String uri, ArrayList<NameValuePair> entityPairs, boolean isSecure, Waiter waiter, int flags, int timeoutLength) {
			
		if (uri == null) {
			L.stacktrace("Null uri passed?");
			return;
		}
		// Spaces become '+'; VolleyRequestTask quotes the characters a URL cannot hold. For
		// example, "a b&c" is sent as "a+b&c".
		uri = uri.replace(" ", "+");
				
		// Get the base domain
		String API_baseDomain;
		if (isSecure) {
			API_baseDomain = AudiobooksApp.CURRENT_ENVIRONMENT.secureBaseDomain;
		}
		else {
			API_baseDomain = AudiobooksApp.CURRENT_ENVIRONMENT.baseDomain;
		}		
		
		String requestUrl = API_baseDomain + uri;
		
		// The field is always replaced by the process-wide instance, so the instance given to the
		// constructor is not the one used here.
		app = AudiobooksApp.getAppInstance();
		String token = null;
		String customerId = null;
		
		// A non-null list given to this overload is appended to in place; the four-argument
		// overload passes a copy of the caller's list.
		if(entityPairs == null)
			entityPairs = new ArrayList<NameValuePair>();
		
		if (app != null) {
			token = app.getStringPreference("token");
			customerId = app.getStringPreference("customerId");
			entityPairs.add(new BasicNameValuePair("app_version", app.getAppVersion()));
			entityPairs.add(new BasicNameValuePair("device_screen_size", app.getScreenSize() + ""));
			entityPairs.add(new BasicNameValuePair("deviceid", app.getDeviceIdentifier()));
			entityPairs.add(new BasicNameValuePair("device_model", Build.MANUFACTURER + "/" + Build.MODEL));	
			entityPairs.add(new BasicNameValuePair("gcmId", app.getGCMRegistrationId()));
			
		}
		
		// Session parameters are sent only when a token is stored. customerId may still be null in
		// that case.
		if(token != null) {
			entityPairs.add(new BasicNameValuePair("customerId", customerId));
			entityPairs.add(new BasicNameValuePair("token", token));
		}
		
		if(AudiobooksApp.CURRENT_ENVIRONMENT.isDebugable) {
			String params = "";
			for(NameValuePair param : entityPairs) {
				params += "| "+ param.getName() + "=" + param.getValue();
			}
		}
				
		// The task receives the path and the isSecure flag. The tag set by addTag is
		// passed along with them.
		new VolleyRequestTask(uri, flags, isSecure, entityPairs, waiter, tag); 
	}
			
	/**
	 * Convenience overload of doJSONObjectRequest without extra parameters or waiter.
	 * @param uri The API path being requested.
	 * @param secure If true, the secure base domain is used.
	 */
	public void doJSONObjectRequest(String uri, boolean secure) {
		doJSONObjectRequest(uri, null, secure, null);
	}
	
	/**
	 * Convenience overload of doJSONObjectRequest without extra parameters.
	 * @param uri The API path being requested.
	 * @param secure If true, the secure base domain is used.
	 * @param waiter Receives the result; may be null.
	 */
	public void doJSONObjectRequest(String uri, boolean secure, Waiter waiter) {
		doJSONObjectRequest(uri, null, secure, waiter);
	}
	
}
