/*
 * Builds one API call through a chain of setters that each return the same object, and fire passes
 * it to APIVolleyRequest. The address is either an APIRequests path plus an optional suffix or a
 * full string given as is. APIVolleyRequest reads settings such as TTL, cache behaviour, priority,
 * POST parameters, tag and the secure flag through getters. The listeners from getNewListener and
 * getErrorListener turn a text reply or a Volley error into a call to onResponse or
 * onErrorResponse. Both of those end in requestCompleted, which closes any dialog, drops the
 * waiter and owner, and marks the request complete.
 */
package com.lanvedex.androidapp;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage:
 * APIRequest.connect(APIRequests.V2_LOGIN)
 *    .setWaiter(waiter)
 *    .withPostParameters(parameters)
 *    .cacheForAnHour()
 * .fire();
 */
public class APIRequest {

	//Is Debugging parameter
	public static boolean IS_DEBUGING = false;
	/**
	 * Set once in a constructor: for an enum entry it is the entry's path plus the clip, otherwise
	 * the full string passed in.
	 */
	final String uri;
	public boolean mUseUriOnly = false;
	/**
	 * Maps each level to the matching Volley Request.Priority, kept in volleyPriority.
	 */
	public enum RequestPriority {
		LOW(Request.Priority.LOW), NORMAL(Request.Priority.NORMAL), HIGH(Request.Priority.HIGH), IMMEDIATE(Request.Priority.IMMEDIATE);
		final Request.Priority volleyPriority;
		RequestPriority (Request.Priority priority) {
			volleyPriority = priority;
		}
	}
	public enum CacheBehaviour {
		DONT_USE_CACHE, USE_CACHE_ON_ERROR, SOFT_CACHE, FAVOUR_CACHE
	}


	//user specified constraints.
	private int mTTL = 0;
	/**
	 * Chosen with setCacheBehaviour and only read back through getCacheBehaviour in this class.
	 */
	private CacheBehaviour mCacheBehaviour = CacheBehaviour.DONT_USE_CACHE;
	private boolean mShowSpinnerDialog = false;
	private String mProgressMessage = "", mProgressTitle = "";
	private RequestPriority mPriority = RequestPriority.NORMAL;
	private ArrayList<NameValuePair> mPostParameters = null;
	private APIWaiter mWaiter = null;
	private String mUrl;
	ProgressDialog progressDialog = null;
	/**
	 * Soft references let the activity be collected while a request is still pending; after that,
	 * no dialog is shown and no progress bar is reset.
	 */
	private SoftReference<ParentActivity> mActivityReference = null;
	/**
	 * Shared by every instance, so each call to displaySpinnerDialog or showSpinner on any request
	 * replaces it.
	 */
	private static SoftReference<ParentActivity> mActivityReferenceStatic = null;
	private String mTag = "";
	private String uriPart = "";
	private APIRequests mApiRequest;
	private boolean mIsSecure = false;

	/**
	 * Cleared and set to null in requestCompleted, so getOwner returns null after a reply.
	 */
	private SoftReference<Object> mOwnerReference = null;
	private boolean isForJLR = false;
	private boolean isForAUTO = false;
	/**
	 * Becomes true only in requestCompleted and is never reset, so an object reports completion at
	 * most once.
	 */
	private boolean isRequestComplete = false;
	private boolean mPromptAPIError = false;
	private boolean mIsDebugging = false;
	/**
	 * True only for requests built from an APIRequests entry; isGetRequest depends on it.
	 */
	private boolean mIsNewApi = false;
	/*
	 * Link the actual APIRequests enum.
	 */
	public APIRequest (APIRequests ar, String uriClip) {
		mApiRequest = ar;

		// A null clip becomes empty so that "null" is not appended; for example, connect(V2_LOGIN)
		// gives the uri "authenticate/login".
		uriClip = uriClip != null ? uriClip : "";
		uri = mApiRequest.uri + uriClip;
		mIsNewApi = true;
	}

	/**
	 * Leaves mApiRequest null and mIsNewApi false, so isGetRequest returns false for these
	 * requests.
	 */
	public APIRequest (String fullUri) {
		uri = fullUri;
				
	}

	public static APIRequest connect(APIRequests ar) {
		return new APIRequest( ar,  null);
	}
	public static APIRequest connect(APIRequests ar, String uriClip) {
		return new APIRequest(ar, uriClip);
	}
	public static APIRequest connect(String uri) {
		return new APIRequest(uri);
	}
	
	public String getUri() {
		return uri;
	}
	
	/**
	 * TTL is in seconds, as cacheForAnHour and cacheForADay show; the default of 0 stays unless
	 * one of these is called.
	 */
	public APIRequest setTTL(int ttl) {
		mTTL = ttl;
		return this;
	}
	public APIRequest cacheForADay() {
		// DAY_IN_SECONDS = 86400, one day counted in seconds; cacheForAnHour uses 3600.
		mTTL = TimeConstants.DAY_IN_SECONDS;
		return this;
	}
	public APIRequest cacheForAnHour() {
		mTTL = 60*60;
		return this;
	}
	
	public APIRequest setCacheBehaviour(CacheBehaviour cb) {
		mCacheBehaviour = cb;
		return this;
	}
	
	
	public APIRequest setTag(String tag) {
		mTag = tag;
		return this;
	}
	
	public APIRequest setPriority(RequestPriority priority) {
		mPriority = priority;
		return this;
	}
	
	/**
	 * Copies the caller's list, so a later addParameter adds to the request's own list only.
	 */
	public APIRequest withPostParameters(List<? extends NameValuePair> params) {
		mPostParameters = params != null ? new ArrayList<NameValuePair>(params) : null;
		return this;
	}
	/**
	 * Creates the list on first use; names are not checked, so a repeated name adds a second pair
	 * in call order.
	 */
	public APIRequest addParameter(String name, String value) {
		if (mPostParameters == null) 
			mPostParameters = new ArrayList<NameValuePair>();
		
		mPostParameters.add(new BasicNameValuePair(name, value));
		return this;
	}
	
	/**
	 * Only stores the activity and texts; fire builds the dialog later, and only if the activity
	 * is still reachable then.
	 */
	public APIRequest displaySpinnerDialog(ParentActivity parent, String title, String message) {
		mActivityReference = new SoftReference <ParentActivity> (parent);
		mActivityReferenceStatic = new SoftReference <ParentActivity> (parent);
		mShowSpinnerDialog = true;
		mProgressTitle = title;
		mProgressMessage = message;
		
		return this;
	}
	
	/**
	 * Does not set mShowSpinnerDialog, so fire shows no dialog, but requestCompleted still calls
	 * addProgressBarIndetermineStatus(false) on this activity.
	 */
	public APIRequest showSpinner(ParentActivity parent) {
		mActivityReference = new SoftReference <ParentActivity> (parent);
		mActivityReferenceStatic = new SoftReference <ParentActivity> (parent);
		return this;
	}

	public APIRequest setOwner(Object owner) {
		this.mOwnerReference = new SoftReference<Object>(owner);
		return this;
	}

	public APIRequest setWaiter(APIWaiter waiter) {
		mWaiter = waiter;
		return this;
	}

	public APIWaiter getWaiter() {
		return mWaiter;
	}

	APIRequest debugRequest() {
		mIsDebugging = true;
		return this;
	}
	/**
	 * Sends the book id as the POST parameter "bookId" to V2_ADD_CREDIT as a secure, uncached
	 * request, with a dialog over the current activity.
	 */
	public static void addCredits(int credits, Book book, APIWaiter waiter)
	{
		ArrayList<NameValuePair> postNVPs= new ArrayList<NameValuePair>();
		postNVPs.add(new BasicNameValuePair("bookId", new StringBuilder().append(book.getBookId()).toString()));
		connect(APIRequests.V2_ADD_CREDIT).withPostParameters(postNVPs).displaySpinnerDialog(ParentActivity.getCurrentInstance(),"Buying Credit","Please wait...").setCacheBehaviour(APIRequest.CacheBehaviour.DONT_USE_CACHE).setWaiter(waiter).setIsSecure(true).setTag("/mobile/addCredit").fire();
	}
	public static void cancelRequests(String url) {
		APIVolleyRequest.cancel(url);
	}

	/*
	 *
	 * The public fire method to send the query.
	 */
	public void fire() {

		// The static flag turns on debug logging for every request fired while it is set.
		if (IS_DEBUGING) {
			mIsDebugging = true;
		}
		// Needs all three: an activity that was stored, that is still reachable, and that asked
		// for a spinner.
		if (mActivityReference != null && mActivityReference.get() != null && mShowSpinnerDialog) {
			progressDialog = new ProgressDialog(mActivityReference.get());
			progressDialog.setTitle(mProgressTitle);
			progressDialog.setMessage(mProgressMessage);
			progressDialog.setCanceledOnTouchOutside(false);
			Drawable loadingImage = AudiobooksApp.getAppInstance()
					.getResources().getDrawable(R.drawable.indeterminate_drawable);
			progressDialog.setIndeterminateDrawable(loadingImage);
			progressDialog.show();
			DialogBuilder.setDividerColor(progressDialog,AudiobooksApp.getAppInstance().getResources().getColor(R.color.NEWMainOrange));
	        DialogBuilder.setTitleColor(progressDialog,AudiobooksApp.getAppInstance().getResources().getColor(R.color.NEWMainOrange));
		}
		if (mIsDebugging) {
			L.d("Requesting: " + uri + ": " + mTTL + ": " + mCacheBehaviour + ":" + mPostParameters);
		}
		// The new APIVolleyRequest gets this object and is not kept here; replies come back
		// through the listener methods below.
		new APIVolleyRequest(this);
	}

	public void fire(APIWaiter waiter) {
		setWaiter(waiter);
		fire();
	}
	


	

	/*
	 * Called by the volley response success method
	 */
	public void onResponse(JSONObject responseJson, boolean cached) {
			L.iT("TJAPIREQ", "Response for request \n" + getURL() + " = \n" + responseJson.toString());
			// The alert is shown only after promptOnAPIError; the waiter still receives the reply
			// afterwards.
			if ("failure".equals(responseJson.optString("status")) && mPromptAPIError && responseJson.optString("message") != null) {
				Alerts.displayError(responseJson.optString("message"));
			}
			// The waiter gets the base uri, not getURL, together with the tag, so one waiter can
			// tell several requests apart.
			if (mWaiter != null) mWaiter.executionCompleted(uri, responseJson, cached, mTag);
			else
				L.d("No waiter to report to");
			requestCompleted();
	}
	
	/**
	 * Codes come from the listeners: 32 for a null reply, ERROR_BAD_JSON for unparsable text,
	 * ERROR_IO for any Volley error.
	 */
	public void onErrorResponse(int errorType) {
		L.iT("TJAPIREQ", "Error Response for request \n" + getURL() + " , \nerrorCode = " + errorType);
		if (mWaiter != null) mWaiter.executionError(uri, errorType);
		requestCompleted();
	}



	private void requestCompleted() {
		if (progressDialog != null  && progressDialog.isShowing()) {
			// If cancel throws, dismiss is tried and the dialog reference is dropped; after a
			// normal cancel the reference is kept.
			try {
				progressDialog.cancel();
			} catch (Exception e) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		if (mActivityReference != null && mActivityReference.get() != null) mActivityReference.get().addProgressBarIndetermineStatus(false);
		// With the waiter null, any later reply to this object goes through the early return in
		// getNewListener.
		mWaiter = null;
		if (mOwnerReference != null) {
			mOwnerReference.clear();
			mOwnerReference = null;
		}
		isRequestComplete = true;
	}
	
	public String getUriPart() {
		return uriPart;
	}
	public APIRequests getAPIRequest() {
		return mApiRequest;
	}
	/*
	 * Returns the FINAL url for the query as built by APIVolleyRequest
	 */
	public String getURL()
	{
		return APIVolleyRequest.getUrlFromUri(this);


	}

	public String getTag() {
		return mTag;
	}
	
	int getTTL() {
		return mTTL;
	}

	public ArrayList<NameValuePair> getPostParameters() {
		return mPostParameters;
	}
	
	public CacheBehaviour getCacheBehaviour() {
		return mCacheBehaviour;
	}
	
	public RequestPriority getPriority() {
		return mPriority;
	}

	/**
	 * Stores the clip apart from uri, which is final and not changed; each call replaces the last
	 * clip.
	 */
	public APIRequest addToUri(String clip) {
		uriPart = clip;
		return this;
	}
	
	public boolean hasReceivedResponse() {
		return isRequestComplete;
	}
	
	@Override
	public String toString() {
		return uri;
	}

	public APIRequest useUriOnly() {
		mUseUriOnly = true;
		return this;
	}
	
	public APIRequest setIsSecure(boolean isSecure) {
		mIsSecure = isSecure;
		return this;
	}
	public boolean isSecure() {
		return mIsSecure;
	}


	public Object getOwner() {
		// Null if no owner was set, after completion, or once the soft reference has been cleared.
		if (mOwnerReference != null)
			return mOwnerReference.get();
		else
			return null;
	}
	public boolean getIsForJLR() {
		return isForJLR;
	}

	public APIRequest setIsForJLR(boolean isForJLR) {
		this.isForJLR = isForJLR;
		return this;
	}
	public APIRequest setIsForAUTO(boolean isForAUTO) {
		this.isForAUTO = isForAUTO;
		return this;
	}
	public boolean getIsSecure() {
		return mIsSecure;
	}
	public boolean getIsForAUTO() {
		return isForAUTO;
	}

	public APIRequest promptOnAPIError() {
		mPromptAPIError = true;
		return this;
	}

	public boolean isNewApi() {
		return mIsNewApi;
	}

	/**
	 * Only enum-based requests can be GET; full-string requests always report false.
	 */
	public boolean isGetRequest() {
		if (mIsNewApi && mApiRequest != null) {
			return mApiRequest.isGet;
		} else {
			return false;
		}
	}

    public Response.Listener<String> getNewListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Without a waiter the response is dropped here. requestCompleted still runs if it
                // has not yet (a cached reply may have run it), so any dialog is closed.
                if (getWaiter() == null) {if (!hasReceivedResponse()) requestCompleted();return;}
                // 32 is the code reported for a null reply.
                if (response == null) {onErrorResponse(32);return;}
                try {
                    JSONObject json = new JSONObject(response);
					// getString throws when "status" is missing, so a reply without it ends as
					// ERROR_BAD_JSON; on "login" the waiter gets nothing and requestCompleted is
					// not called here.
					if(json.getString("status").equals("login")) {
						AudiobooksApp.getAppInstance().forceLogout();
						return;
					}
					// Replaces the message with its HTML-stripped text, so "a &amp; b" becomes "a
					// & b"; a missing message becomes "".
					json.put("message", Html.fromHtml(json.optString("message", "")).toString());
                    APIRequest.this.onResponse(json, false);
                } catch (JSONException e) {onErrorResponse(NetworkAction.ERROR_BAD_JSON);}
                return;
            }};
		}

	public Response.ErrorListener getErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The stack trace is printed only in debuggable environments; every kind of Volley
				// error reaches the waiter as ERROR_IO.
				if (AudiobooksApp.CURRENT_ENVIRONMENT.isDebugable) {
					error.printStackTrace();
				}
				APIRequest.this.onErrorResponse(NetworkAction.ERROR_IO);
			}
		};
	}

}
