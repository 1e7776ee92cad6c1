/*
 * Wraps an APIRequest as a Volley string request. The constructor picks GET or POST, adds the
 * token, API key and version or device fields to the parameter list, and sets a retry policy. It
 * may deliver a cached response on the UI thread, and then enqueues itself on the one shared
 * RequestQueue that getRequestQueue creates lazily. getUrlFromUri builds the full address; for a
 * new-API GET it puts the same token and key into the query string. POST parameters leave as a
 * form body through getBody and getParams. parseNetworkResponse uses either the server's cache
 * headers or the request's own TTL.
 */
package com.lanvedex.androidapp;

import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ClearCacheRequest;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class APIVolleyRequest extends StringRequest {
	APIRequest mRequest;
	ArrayList<NameValuePair> postParams;
	protected boolean IS_DEBUGGING = true;
	int errorCode = 0;

	private static RequestQueue requestQueue = null;

	public APIVolleyRequest(APIRequest request) {
		// The response and error listeners come from the APIRequest, so Volley's results go
		// straight back to it.
		super(request.isGetRequest() ? Request.Method.GET
				: Request.Method.POST, request.getURL(),
				request.getNewListener(), request.getErrorListener());
		mRequest = request;
		L.d("Requesting url : + " + getUrl());
		
		postParams = request.getPostParameters();
		AudiobooksApp appInstance = AudiobooksApp.getAppInstance();

		// A null parameter list becomes an empty one, so the adds below and getParams never
		// iterate null.
		if (postParams == null)
			postParams = new ArrayList<NameValuePair>();

		String authToken = appInstance
				.getStringPreference("token");
		appInstance.getStringPreference("customerId");

		// The new API adds the token only when one is stored. The old API always adds it, but a
		// null value is later skipped by encodeParameters and never reaches the body.
		if (request.isNewApi()) {
			if (authToken != null) {
				postParams.add(new BasicNameValuePair("token", authToken));
			}
			if (request.getIsForJLR()) {
				postParams
						.add(new BasicNameValuePair("apiKey",
								"YOUR_JLR_API_KEY"));
			} else {
				postParams
						.add(new BasicNameValuePair("apiKey",
								"YOUR_API_KEY"));
			}
			postParams.add(new BasicNameValuePair("version", appInstance.getAppVersion()));
		} else {
			postParams.add(new BasicNameValuePair("app_version", appInstance
					.getAppVersion()));
			postParams.add(new BasicNameValuePair("device_screen_size",
					"" + appInstance.getScreenSize() + ""));
			postParams.add(new BasicNameValuePair("deviceid", appInstance
					.getDeviceIdentifier()));
			postParams.add(new BasicNameValuePair("device_model", Build.MANUFACTURER
							+ "/" + Build.MODEL));
			postParams.add(new BasicNameValuePair("gcmId", appInstance
					.getGCMRegistrationId()));
			postParams.add(new BasicNameValuePair("osVersion", ""
					+ Build.VERSION.SDK_INT));
			postParams.add(new BasicNameValuePair("token", authToken));
		}

		L.d("New request: " + request + ":"
				+ AudiobooksApp.CURRENT_ENVIRONMENT + ":" + "isGet? "
				+ request.isGetRequest());

		
		// Startup calls use short timeouts with one retry: 5000 ms, or 6000 ms for the
		// external-device variant. Every other call gets 15000 ms and two retries.
		if (mRequest.uri.equals(APIRequests.V2_STARTUP.uri)) {
			setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
		} else if (mRequest.uri.equals(APIRequests.V2_STARTUP_EXTERNAL_DEVICE.uri)) {
			setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1.0f));
		} else {
			setRetryPolicy(new DefaultRetryPolicy(15000, 2, 1.0f));
		}

		this.setTag(request.getTag());
		// Only requests with a positive TTL are written to the Volley cache, and
		// parseNetworkResponse then builds their entry from that TTL.
		this.setShouldCache(request.getTTL() > 0);

		if (request.getCacheBehaviour() == APIRequest.CacheBehaviour.FAVOUR_CACHE
				|| request.getCacheBehaviour() == APIRequest.CacheBehaviour.SOFT_CACHE) {
			// The lookup uses this request's cache key, so the cached entry must come from the
			// same request shape.
			Cache.Entry entry = getRequestQueue().getCache().get(this.getCacheKey());

			if (entry != null) {
				final String response = new String(entry.data);

				// Cached data is delivered only when a ParentActivity exists; otherwise even
				// FAVOUR_CACHE falls through to the network. The second argument true marks the
				// data as cached. FAVOUR_CACHE then returns without enqueuing, while SOFT_CACHE
				// goes on so a fresh network result follows the cached one.
				if (ParentActivity.getCurrentInstance() != null) {
					// Deliver the cached response on the UI thread
					ParentActivity.getCurrentInstance().runOnUiThread(
							new Runnable() {

								@Override
								public void run() {
									try {
										request.onResponse(new JSONObject(response), true);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});

					if (request.getCacheBehaviour() == APIRequest.CacheBehaviour.FAVOUR_CACHE)
						return;
				}
			}
		}
		
		getRequestQueue().add(this);
	}

	/**
	 * Cancels every queued request whose tag equals obj; the constructor copies the tag from the
	 * APIRequest.
	 */
	public static void cancel(final Object obj){
		getRequestQueue().cancelAll(obj);
	}
	
	public static void cancelAll(){
		// The filter accepts every request, so all pending work on the shared queue is cancelled.
		getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
			
		});
	}
	
	public static void clearCache(){
		getRequestQueue().getCache().clear();
		// The cache is cleared directly and a ClearCacheRequest is also queued; its completion
		// callback does nothing.
		getRequestQueue().add(new ClearCacheRequest(getRequestQueue().getCache(), new Runnable(){
			@Override
			public void run() {
			}}));
	}

	/**
	 * Builds "key=value&" for each entry, URL-encoded in the given charset, and skips entries
	 * whose key or value is null. For example, {q: "a b"} gives "q=a+b&", always with a trailing
	 * '&'. An empty map gives an empty array, and an unknown charset becomes a RuntimeException.
	 */
	private static byte[] encodeParameters(Map<String, String> params,
			String paramsEncoding) {
		StringBuilder encodedParams = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getKey() == null || entry.getValue() == null)
					continue;
				encodedParams
						.append(URLEncoder.encode(entry.getKey(),
								paramsEncoding));
				encodedParams.append('=');
				encodedParams.append(URLEncoder.encode(entry.getValue(),
						paramsEncoding));
				encodedParams.append('&');
			}
			return encodedParams.toString().getBytes(paramsEncoding);
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
			throw new RuntimeException("Encoding not supported: "
					+ paramsEncoding, uee);
		}
	}

	/**
	 * Copies the pairs into a HashMap: a repeated name keeps its last value, and the original
	 * order is lost.
	 */
	protected static Map<String, String> getParams(
			ArrayList<NameValuePair> params) throws AuthFailureError {
		HashMap<String, String> map = new HashMap<String, String>();

		for (NameValuePair nvp : params) {
			map.put(nvp.getName(), nvp.getValue());
		}

		return map;
	}

	/**
	 * Created once on first use from the application context and then shared by every request and
	 * by the static cancel and cache helpers.
	 */
	public static RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(AudiobooksApp.getAppInstance()
					.getApplicationContext());
			requestQueue.start();
		}

		requestQueue.getCache();

		return requestQueue;
	}

	public static String getUrlFromUri(APIRequest request) {
		String url;

		// The old API joins a secure or plain base domain with the uri. The new API joins baseApi,
		// uri and uriPart and adds the token and apiKey parameters.
		if (!request.isNewApi()) {
			if (request.getIsSecure()) {
				url = AudiobooksApp.CURRENT_ENVIRONMENT.secureBaseDomain
						+ request.getUri();
			} else {
				url = AudiobooksApp.CURRENT_ENVIRONMENT.baseDomain
						+ request.getUri();
			}
		} else {
			url = AudiobooksApp.CURRENT_ENVIRONMENT.baseApi
					+ request.getUri() + request.getUriPart();

			AudiobooksApp appInstance = AudiobooksApp.getAppInstance();
			ArrayList<NameValuePair> postParams = request.getPostParameters();

			if (postParams == null)
				postParams = new ArrayList<NameValuePair>();

			String authToken = appInstance
					.getStringPreference("token");

			if (authToken != null) {
				postParams.add(new BasicNameValuePair("token", authToken));
			}
			if (request.getIsForJLR()) {
				postParams.add(new BasicNameValuePair("apiKey", "YOUR_JLR_API_KEY"));
			}else if(request.getIsForAUTO()){
				postParams.add(new BasicNameValuePair("apiKey", "YOUR_AUTO_API_KEY"));
			} else {
				postParams.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));
			}

			// For GET the encoded parameters and then the raw appendVariables form the query. Only
			// the part before '?' is logged, so the token and key stay out of the log.
			if (request.isGetRequest()) {
				try {
					url = url + "?" + new String(encodeParameters(getParams(postParams),"UTF-8"))+request.getAPIRequest().appendVariables;
					L.w("api url: " + url.substring(0, url.indexOf('?')));
				} catch (AuthFailureError e) {
					e.printStackTrace();
				}
			}
		}

		// Rebuilding through URI percent-encodes the path, and the query for non-GET requests.
		URL urlFinal;
		try {
			urlFinal = new URL(url);
			// A GET query is already percent-encoded above, so it is added after the quoting,
			// which would encode its '%' signs once more.
			URI uri = new URI(urlFinal.getProtocol(), urlFinal.getUserInfo(),
					urlFinal.getHost(), urlFinal.getPort(), urlFinal.getPath(),
					request.isGetRequest() ? null : urlFinal.getQuery(), urlFinal.getRef());
			 url = uri.toURL().toString() + (request.isGetRequest() ? "?" + urlFinal.getQuery() : "");
		} catch (MalformedURLException e) {
			// A malformed address reports error code 16 to the request and returns null, so
			// callers must check for null before using the result.
			request.onErrorResponse(16);
			return null;
		} catch (URISyntaxException e) {
			request.onErrorResponse(16);
			return null;
		}

		// Turns escaped ampersands back into separators, for example "a=1&amp;b=2" into "a=1&b=2".
		return url.replace("&amp;", "&");
	}

	/**
	 * Ignores the server's Cache-Control and expires the entry a TTL in seconds after now. With a
	 * TTL of 60, softTtl and ttl are both now + 60000 ms, so no stale-but-usable window exists.
	 * The Date header is stored when present, otherwise 0, and the ETag is kept for revalidation.
	 */
	public static Cache.Entry parseIgnoreCacheHeaders(APIRequest request,
			NetworkResponse response) {
		long now = System.currentTimeMillis();

		Map<String, String> headers = response.headers;
		long serverDate = 0;
		String serverEtag = null;
		String headerValue;

		headerValue = headers.get("Date");
		if (headerValue != null) {
			serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
		}

		serverEtag = headers.get("ETag");

		final long cacheHitButRefreshed = request.getTTL() * 1000;
		final long cacheExpired = request.getTTL() * 1000;
		// in this current implementation cacheExpired = cacheHitButRefreshed
		long softExpire = now + cacheHitButRefreshed;
		long ttl = now + cacheExpired;

		Cache.Entry entry = new Cache.Entry();
		entry.data = response.data;
		entry.etag = serverEtag;
		entry.softTtl = softExpire;
		entry.ttl = ttl;
		entry.serverDate = serverDate;
		entry.responseHeaders = headers;

		return entry;
	}

	@Override
	protected void deliverResponse(String response) {
		super.deliverResponse(response);
	}

	/**
	 * GET requests have no body because their parameters are already in the URL. An empty
	 * parameter map also yields no body.
	 */
	@Override
	public byte[] getBody() {
		if (mRequest.isGetRequest()) {
			return null;
		}

		Map<String, String> params;
		String paramsEncoding;
		try {
			paramsEncoding = getParamsEncoding();

			params = getParams();
		} catch (AuthFailureError e) {
			e.printStackTrace();
			return null;
		}

		if (params != null && params.size() > 0) {
			return encodeParameters(params, paramsEncoding);
		}
		return null;
	}

	/**
	 * Replaces Volley's default headers, so only the User-agent is sent.
	 */
	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>();

		headers.put("User-agent", "Audiobooks.com Android App");

		return headers;
	}

	/**
	 * Backs getBody for POST. A repeated name keeps its last value, and null values survive here
	 * but are dropped by encodeParameters.
	 */
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Main implementation to pass the required the parameters
		HashMap<String, String> map = new HashMap<String, String>();
		for (NameValuePair nvp : postParams) {
			map.put(nvp.getName(), nvp.getValue());
		}

		return map;
	}

	/**
	 * Any header whose name contains "set-cookie" in any case is URL-decoded and stored under
	 * "cookie". A later match overwrites an earlier one, and a decode failure leaves the
	 * preference unchanged.
	 */
	protected void handleCookies(NetworkResponse response) {
		for (Map.Entry<String, String> header : response.headers.entrySet()) {
			if (header.getKey().toLowerCase().contains("set-cookie")) {
				try {
					AudiobooksApp app = AudiobooksApp.getAppInstance();

					app.setStringPreference("cookie",
							URLDecoder.decode(header.getValue(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;

		try {
			// The charset comes from the response headers; if it is unsupported, the platform
			// default is used.
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		}

		if (mRequest.getTTL() > 0)
			return Response.success(parsed, parseIgnoreCacheHeaders(mRequest,response));

		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	public String toString() {
		return "APIVolleyRequest: " + mRequest.toString();
	}
}
