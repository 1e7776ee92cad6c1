/*
 * A Volley JsonObjectRequest that sends its name/value pairs as a form-encoded body in place of a
 * JSON body, while the superclass still parses replies as JSON objects. getBody gets a map from
 * getParams, which copies postParams, and encodes it with encodeParameters. getBodyContentType
 * declares the matching form type.
 */
package com.lanvedex.androidapp;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class VolleyJSONObjectRequest extends JsonObjectRequest{

    ArrayList<NameValuePair> postParams;
    Response.ErrorListener errorListener = null;
    String uri = null;


    public VolleyJSONObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, ArrayList<NameValuePair> postParams) {
        super(method, url, jsonRequest, listener, errorListener);

        // A null list becomes an empty one, so getParams can iterate without a check. getBody then
        // returns null, meaning the request has no body.
        if (postParams == null) postParams = new ArrayList<NameValuePair>();
        this.postParams = postParams;
        this.errorListener = errorListener;
        this.uri = url;
    }

    private byte[] encodeParameters(Map<String, String> fields, String encoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                // Each key and value is URL-encoded and every pair ends with '&', including the
                // last. For example, a=1 and b="x y" encode as "a=1&b=x+y&", with pair order
                // following the HashMap.
                encodedParams.append(URLEncoder.encode(entry.getKey(), encoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), encoding));
                encodedParams.append('&');
            }

            return encodedParams.toString().getBytes(encoding);
        } catch (UnsupportedEncodingException uee) {
            // Rethrown unchecked because getBody cannot declare a checked exception.
            throw new RuntimeException("Encoding not supported: " + encoding, uee);
        }
    }

    @Override
    public  byte[] getBody(){
        Map<String, String> params = null;
        byte[] body = null;
        // If getParams throws while an error listener is set, the failure goes to that listener
        // and there is no body. Without a listener, params stays null and the body is null as
        // well.
        try {
            params = getParams();
        } catch (AuthFailureError e) {
            e.printStackTrace();

            if (errorListener != null){
                errorListener.onErrorResponse(e);
                return null;
            }
        }
        // An empty map also produces a null body rather than an empty byte array.
        if ((params != null) && (params.size() > 0)){
            body = encodeParameters(params, getParamsEncoding());
        }
        return body;
    }

    @Override
    public String getBodyContentType() {
        // The body is form-encoded, not the JSON that JsonObjectRequest declares.
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        // When names repeat, the last pair's value replaces earlier ones.
        for(NameValuePair pair:postParams){
            params.put(pair.getName(), pair.getValue());
        }
        return params;
    }

}
