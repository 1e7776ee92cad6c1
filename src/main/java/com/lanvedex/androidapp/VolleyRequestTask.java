/*
 * Sends a form POST to the current environment's base domain, secure or plain, and reports JSON
 * object replies or numeric error codes to a Waiter. All the work happens in the constructor. It
 * builds and normalizes the URL, then creates a StringRequest with its own headers, body and cache
 * key. It then either answers from a fresh cache entry or adds the request to the shared static
 * queue. Static helpers create that queue lazily, clear its cache, or cancel every queued request.
 */
package com.lanvedex.androidapp;

import android.text.Html;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ClearCacheRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class VolleyRequestTask {
	private static final boolean IS_DEBUGGING = true;
    /**
     * Created once and shared, including by VolleyImageWrapper's image loader.
     */
    static RequestQueue requestQueue = null;

    ArrayList<NameValuePair> postParams;
    /**
     * Set to 16 when the URL cannot be built, then passed to the waiter.
     */
    int errorCode = 0;

    public VolleyRequestTask (final String uri, int maxCacheTTLInSeconds, boolean needsHttps, final ArrayList<NameValuePair> postParams, final Waiter waiter, String tag){
        // check for https
        String urlDomain = needsHttps ? AudiobooksApp.CURRENT_ENVIRONMENT.secureBaseDomain : AudiobooksApp.CURRENT_ENVIRONMENT.baseDomain;
        String url = urlDomain+uri;

        try {
            // Rebuilding through the multi-argument URI constructor quotes characters that are
            // illegal in a URL, so a space in the path or query becomes "%20". A malformed URL
            // throws MalformedURLException, which is an IOException.
            URL normalized_url = new URL(url);
            url = new URI(normalized_url.getProtocol(), normalized_url.getUserInfo(),
                    normalized_url.getHost(), normalized_url.getPort(), normalized_url.getPath(),
                    normalized_url.getQuery(), normalized_url.getRef()).toURL().toString();
        } catch (IOException e) {
        	// The waiter gets the caller's relative uri, not the full URL. The constructor returns
        	// without queuing anything.
        	errorCode = 16;
            if (waiter != null) waiter.executionError(uri, errorCode);
            e.printStackTrace();
            return;
        } catch (URISyntaxException e) {
        	errorCode = 16;
            if (waiter != null) waiter.executionError(uri, errorCode);
            e.printStackTrace();
            return;
        }
        // Fix the &amp; thing
        url = url.replace("&amp;","&");

        // This local variable holds the same shared queue as the static field.
        RequestQueue requestQueue = getRequestQueue();

        // Stored on the instance because the request's getParams reads it through
        // VolleyRequestTask.this when the body is built.
        this.postParams = postParams;

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Without a waiter the reply is ignored, so even the login check below is skipped.
                if (waiter == null) return;

                if (response == null){
                	// A null reply is reported as error code 32.
                	waiter.executionError(uri, 32);
					return;
                }

            	JSONObject object = null;
                try {
					// A reply that is not a JSON object, or has no "status" field, throws
					// JSONException because getString needs the key, and is reported as
					// ERROR_BAD_JSON.
					object =  new JSONObject(response);

                    // the server asks for a new login: log out and drop all pending requests
                    if ("login".equals(object.getString("status"))){
                        // On a login status the app is logged out, every queued request is
                        // cancelled, and this waiter gets no callback.
                        AudiobooksApp.getAppInstance().forceLogout();
                        VolleyRequestTask.cancelAll();
                        return;
                    }

                    // Decodes the HTML in "message" to plain text. A missing message is added as
                    // an empty string.
                    object.put("message", Html.fromHtml(object.optString("message", "")).toString());

					waiter.executionCompleted(uri, object);

				} catch (JSONException e) {
					waiter.executionError(uri, NetworkAction.ERROR_BAD_JSON);
					return;
				}
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (waiter == null) return;

                // Every Volley failure, such as a timeout or an HTTP error status, is reported as
                // code 1.
                waiter.executionError(uri, 1);
            }
        };

        StringRequest volleyRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<String, String>();
                // This map replaces the default headers entirely, so User-agent is the only header
                // set here.
                params.put("User-agent", "Audiobooks.com Android App");
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                for(NameValuePair pair:VolleyRequestTask.this.postParams){
                    params.put(pair.getName(), pair.getValue());
                }
                return params;
            }

            private byte[] encodeParameters(Map<String, String> fields, String encoding) {
                StringBuilder encodedParams = new StringBuilder();
                try {
                    for (Map.Entry<String, String> entry : fields.entrySet()) {
                        // Entries with a null key or value are skipped. Every other pair ends with
                        // '&', including the last.
                        if (entry.getKey() == null || entry.getValue() == null) continue;
                        encodedParams.append(URLEncoder.encode(entry.getKey(), encoding));
                        encodedParams.append('=');
                        encodedParams.append(URLEncoder.encode(entry.getValue(), encoding));
                        encodedParams.append('&');
                    }

                    return encodedParams.toString().getBytes(encoding);
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    throw new RuntimeException("Encoding not supported: " + encoding, uee);
                }
            }

            @Override
            public  byte[] getBody(){
                Map<String, String> params = null;
                byte[] body = null;
                try {
                    params = getParams();
                } catch (AuthFailureError e) {
                    e.printStackTrace();
                    // A failure to read the parameters sends the request with no body.
                    return null;
                }
                if ((params != null) && (params.size() > 0)){
                    body = encodeParameters(params, getParamsEncoding());
                }
                return body;
            }

            @Override
            public String getCacheKey() {
                // The body is part of the key, so a reply is reused only for the same parameters.
                byte[] body = getBody();
                return super.getCacheKey() + (body != null ? new String(body) : "");
            }
        };

        // Sets a 15-second initial timeout, up to 2 retries, and a backoff multiplier of 1.0
        // applied to the timeout on each retry.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 2, 1.0f));
        // A tag lets callers cancel this group of requests through the queue.
        if (tag != null) volleyRequest.setTag(tag);

        // The TTL only switches caching on or off. Expiry is judged by the stored entry's own
        // isExpired.
        volleyRequest.setShouldCache(maxCacheTTLInSeconds > 0);

        if (maxCacheTTLInSeconds > 0){
            // A stored entry for the same URL and parameters is used until it expires. The waiter
            // is then called synchronously inside this constructor, skipping the login check and
            // message decoding.
            Cache.Entry entry = requestQueue.getCache().get(volleyRequest.getCacheKey());
            if (entry != null && !entry.isExpired()){
                // The cached bytes are decoded with the platform default charset.
                String data = new String(entry.data);
                try {
                    JSONObject object = new JSONObject(data);
                    if (waiter != null) waiter.executionCompleted(uri, object);
                    return; // successfully retrieved cached data
                } catch (JSONException e){
                    // cached data is unusable, fall through to a network request
                }
            }
        }
        // This is the network path, so results arrive later through the listeners above.
        requestQueue.add(volleyRequest);
    }

    public static RequestQueue getRequestQueue(){
        if (requestQueue == null){
            // Built from the application context so the queue is not tied to any one activity.
            requestQueue = Volley.newRequestQueue(AudiobooksApp.getAppInstance().getApplicationContext());
        }
        requestQueue.getCache();
        return requestQueue;
    }

    public static void clearCache(){
        // Clears the cache at once and also queues a ClearCacheRequest with an empty callback.
        VolleyRequestTask.getRequestQueue().getCache().clear();
        VolleyRequestTask.getRequestQueue().add(new ClearCacheRequest(VolleyRequestTask.getRequestQueue().getCache(), new Runnable(){
            @Override
            public void run() {}
        }));
    }

    public static void cancelAll(){
        VolleyRequestTask.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Accepting every request cancels all queued work regardless of its tag.
                return true;
            }
        });
    }
}
