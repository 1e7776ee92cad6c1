/*
 * Shows the login screen and signs the user in against the server API. A button click checks that
 * email and password are filled, then login posts them with device and app details behind a
 * spinner dialog. On success it stores the token, the list of books already owned and the
 * authentication data, stops any loaded book, then getSplashCategories saves splash category data
 * and opens the featured screen. Server refusals, parse failures and network errors are reported
 * to the user through dialogs or a toast.
 */
package com.lanvedex.androidapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.jdt.annotation.NonNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends AudiobooksFragment {	
	/**
	 * Set in init; login and getSplashCategories use their own local references.
	 */
	AudiobooksApp app;
	ProgressDialog progressDialog = null;
	
	private void init(View view) {
		app = getApplication();
		Button loginButton = (Button) view.findViewById(R.id.btnLogin);
		setTitle(getString(R.string.login));
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the soft keyboard before the request is sent.
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				
				String email = ((EditText)getView().findViewById(R.id.txtUser)).getText().toString();
		        String password = ((EditText)getView().findViewById(R.id.txtPassword)).getText().toString();
		        // Only emptiness is checked; a whitespace-only entry passes and is left for the
		        // server to reject.
		        if(!email.isEmpty() && !password.isEmpty()) {
		        	login(email, password);
		        } else {
		        	// The activity may be gone by the time of the click, so the alert is skipped
		        	// instead of failing.
		        	if(getActivity() != null)
		        		ImprovedStyleDialog.createAlertDialog(getActivity(), "", getString(R.string.text_valid_email_password));
		        }
			}
		});
		
		ImageView img = (ImageView) view.findViewById(R.id.imgLogo);
		img.setImageResource(AudiobooksApp.CURRENT_BRAND.loginLogo);
	}
	
	/**
	 * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters.
	 */
	public static String md5(String s) {
	  try {
	    // Create MD5 Hash
	    MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	    byte[] array = digest.digest(s.getBytes("UTF-8"));
	    StringBuilder sb = new StringBuilder(array.length * 2);
	    for(byte b : array) {
	       // Masking with 0xFF turns a negative byte such as -1 into 255 and "ff"; bytes below 16
	       // get a leading zero, so 0x0a becomes "0a" rather than "a".
	       if((b & 0xFF) < 0x10) sb.append("0");
	       sb.append(Integer.toHexString(b & 0xFF));
	    }
	    return sb.toString();
	  } catch(NoSuchAlgorithmException e) {
	    // Checked exceptions are rethrown unchecked so callers need no try block.
	    throw new RuntimeException("Huh, MD5 should be supported?", e);
	  } catch(UnsupportedEncodingException e) {
	    throw new RuntimeException("Huh, UTF-8 should be supported?", e);
	  }
	}
	
	public static LoginFragment newInstance(boolean wasLoggedOut) {
		LoginFragment fragment = new LoginFragment();
		Bundle args = new Bundle();
		// Stored in the fragment arguments so the flag survives the fragment being recreated.
		args.putBoolean("wasLoggedOut", wasLoggedOut);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public void btnFreeTrial_click(View v){
		ParentActivity.showSignupPage();
	}
	
	/**
	 * Posts an empty parameter list; on success the category count and the categories JSON are
	 * saved as preferences before the featured screen is opened, so that screen can read them. A
	 * non-success status or bad JSON leaves the user on the login screen, and request errors are
	 * ignored.
	 */
	void getSplashCategories(String token) {
		AudiobooksApp app = AudiobooksApp.getAppInstance();
        
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        
        APIRequest.connect(APIRequests.V2_GET_SPLASH_CATEGORIES).withPostParameters(postParameters).fire(new APIWaiter() {			
			@Override
			public void executionCompleted(@NonNull final String path,
					@NonNull JSONObject jsonResponse,
					final boolean isOfflineResponse, String requestTag) {
				if(jsonResponse != null) {
					L.iT("TJLOGIN", "jsonResponse = " + jsonResponse);
					
					try {
						String status = jsonResponse.getString("status");
						JSONObject data = jsonResponse.getJSONObject("data");

						if(status.equals("success")) {
							AudiobooksApp.getAppInstance().setIntPreference("INTEGER_numSplashCategories", data.getInt("numCategories"));
							
							JSONObject splashCategoriesJSONObject = data.getJSONObject("categories");
							L.iT("TJLOGIN", "splashCategories = " + splashCategoriesJSONObject.toString());
							AudiobooksApp.getAppInstance().setStringPreference("STRING_splashCategories", splashCategoriesJSONObject.toString());
							
							if(ParentActivity.getCurrentInstance() != null) {
								// An existing ParentActivity is reused; otherwise a new task is
								// started that clears the old one, with "featured" passed as the
								// fragment to show.
								ParentActivity.getCurrentInstance().startNewInstance("featured");
							} else {
								Intent intent = new Intent(AudiobooksApp.getAppInstance(), ParentActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("fragment", "featured");
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								AudiobooksApp.getAppInstance().startActivity(intent);
							}
							
						} else {
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
			
			@Override
			public void executionError(@NonNull String path, int statusCode) {}
		});
	}
	
	/**
	 * Sends credentials plus device id, manufacturer/model, app version and SDK level; all
	 * handling happens in the callbacks below.
	 */
	public void login(String email, String password) {
		final AudiobooksApp app = AudiobooksApp.getAppInstance();
        
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("emailAddress", email));
        postParameters.add(new BasicNameValuePair("password", password));
        postParameters.add(new BasicNameValuePair("deviceId", app.getDeviceIdentifier()));
        postParameters.add(new BasicNameValuePair("deviceType", Build.MANUFACTURER + "/" + Build.MODEL));
        postParameters.add(new BasicNameValuePair("appVersion", app.getAppVersion()));
        postParameters.add(new BasicNameValuePair("OSVersion", Build.VERSION.SDK_INT + ""));
        
        APIRequest.connect(APIRequests.V2_LOGIN)
	        .withPostParameters(postParameters)
	        .displaySpinnerDialog((ParentActivity) getActivity(), getString(R.string.logging_in), getString(R.string.please_wait))
	        .fire(new APIWaiter() {			
				@Override
				public void executionCompleted(@NonNull final String path,
						@NonNull JSONObject jsonResponse,
						final boolean isOfflineResponse, String requestTag) {
					if(jsonResponse != null) {
						L.iT("TJLOGIN", "jsonResponse received");
						
						try {
							String status = jsonResponse.getString("status");
							JSONObject data = jsonResponse.getJSONObject("data");

							if(status.equals("success")) {
								String customerId = data.getString("customerId");
								
								JSONObject tokenInformationJSON = data.getJSONObject("tokenInformation");
								// optString with a "null" default treats a missing value and the
								// text "null" alike.
								String tokenStatus = tokenInformationJSON.optString("status", "null");
								L.iT("TJLOGIN", "token status -> " + tokenStatus);
								
								String token = tokenInformationJSON.optString("token", "null");
								
								// With no token in the response, the token already stored in
								// preferences is kept and passed on.
								if(!token.equals("null")) {
									L.iT("TJLOGIN", "got token from server and updating it");
									app.setStringPreference("token", token);
								} else {
									L.iT("TJLOGIN", "no token from server");
									token = app.getStringPreference("token");
								}
								
								//Get existing books array and save it in preferences in form where we can quickly search string to check which books are already in library
								JSONArray existingBooksJSONArray = data.getJSONArray("existingBooks");
								// Ids are joined with a trailing comma each, e.g. ["12","34"]
								// becomes "12,34,"; an empty array stores an empty string.
								StringBuilder existingBooksBuilder = new StringBuilder("");
								L.iT("TJLOGIN", "existingBooks.length() = " + existingBooksJSONArray.length());
								for(int i = 0; i < existingBooksJSONArray.length(); i++) {
									L.iT("TJLOGIN", "existingBooks.getString(i) = " + existingBooksJSONArray.getString(i));
									existingBooksBuilder.append(existingBooksJSONArray.getString(i)).append(",");
								}
								L.iT("TJLOGIN", "existingBookList = " + existingBooksBuilder.toString());
								app.setStringPreference("EXISTING_BOOKS", existingBooksBuilder.toString());
								
								
								// getInt and getString throw when the key is missing, which lands
								// in the catch below and shows the error toast.
								int credit = data.getInt("creditCustomer");								
								
								String loginMessage = data.getString("loginMessage");
								
								// Any loaded book is stopped before the new account's data is
								// stored.
								if(MediaPlayerService.getBook() != null) {
									MediaPlayerService.stopPlayer(true, true, true);
								}
								
								// Authentication is stored before the book data is re-read and
								// before categories are requested, so both see the new account.
								app.setAuthenticationToken(customerId, token, credit, loginMessage);
								YourBookHelper.forceRead();
								
								getSplashCategories(token);
							} else {
								// A refused login shows the server's own message, unless the
								// fragment is no longer attached to an activity.
								String message = data.getString("message");
								
								if(getParentActivity() == null) 
					        		return;
					        	
					        	ImprovedStyleDialog.createAlertDialog(getParentActivity(), "", message);
							}
						} catch (Exception e) {
							// The toast itself is wrapped because the fragment may already be
							// detached; any failure there is dropped.
							try {
								L.toast(getParentActivity(), AudiobooksApp.getStringFromIdentifier("error_logging_in_try_2"));
								L.e("Error parsing data " + e.getMessage());
							} catch(Exception e2){}
						}
					}
				}
				
				@Override
				public void executionError(@NonNull String path, int statusCode) {
					// Network or HTTP failures show a generic retry message if the activity is
					// still present.
					if(getActivity() != null)
	        			ImprovedStyleDialog.createAlertDialog(getActivity(), "", getString(R.string.error_logging_in_try));
				}
			});
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.activity_login, container, false); 
        // The menu id is set before init runs, alongside the title set there.
        super.menuId = R.id.menu_login;
        init(rootView);
 
        return rootView;
    }
}
