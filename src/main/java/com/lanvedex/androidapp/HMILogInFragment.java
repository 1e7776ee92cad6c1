/*
 * Shows a sign-in screen with two buttons that both go to the main menu, one of them also saving a
 * preference that the screen should not be shown again. login posts a username and password to the
 * authenticate endpoint while a spinner dialog is open, and hides the dialog in both the success
 * and error callbacks. On a "success" status it reads the account fields from "data", stops any
 * playing book and shows the main menu; otherwise it shows the server's message.
 */
package com.lanvedex.androidapp;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.jdt.annotation.NonNull;
import org.json.JSONObject;

public class HMILogInFragment extends HMIAudiobooksFragment{

	private View mView = null;
	Button hmi_button_continue;
	Button hmi_button_never_show;

	public static HMILogInFragment newInstance() {
		HMILogInFragment frag = new HMILogInFragment();
		return frag;
	}

	void init(View view)
	{
		// Buttons are looked up in mView, which onCreateView assigns before calling init; without
		// it there is nothing to wire.
		if(mView == null)
			return;
		hmi_button_continue = (Button)mView.findViewById(R.id.hmi_button_continue);
		hmi_button_never_show = (Button)mView.findViewById(R.id.hmi_button_never_show);

		hmi_button_continue.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//to the main menu we go.
				HMIParentActivity.getCurrentInstance().addFirstFragment(HMIMainMenu.newInstance(),"tag");
			}
		});

		hmi_button_never_show.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//remember not to show this screen again
				AudiobooksApp.getAppInstance().setBooleanPreference("neverShowBoschLoginScreen", true);
				HMIParentActivity.getCurrentInstance().addFirstFragment(HMIMainMenu.newInstance(),"tag");
			}
		});


	}

	/**
	 * Both arguments must be non-null; an empty value returns without sending a request or showing
	 * the dialog.
	 */
	public void login(final String storedUsername,final String storedPassword)
	{
		if(storedUsername.isEmpty() || storedPassword.isEmpty())
		   return;
		// All spaces are removed from both values before they are sent, not only those at the
		// ends.
		String username = storedUsername.replaceAll(" ", "");
		String password = storedPassword.replaceAll(" ", "");
		NetworkBridge bridge = new NetworkBridge();
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    nameValuePairs.add(new BasicNameValuePair("username", username));
	    nameValuePairs.add(new BasicNameValuePair("password", password));

	    // The dialog is captured so that whichever callback runs can hide it.
	    final AlertDialog dialogToCancel = HMIParentActivity.getCurrentInstance().showSpinnerDialog("","Logging In...");
	    APIRequest.connect("/mobile/authenticate/")
	    .withPostParameters(nameValuePairs)
	    .fire(new APIWaiter(){
			@Override
			public void executionCompleted(@NonNull String url, @NonNull JSONObject json, boolean isCached, String info){
			HMIParentActivity.getCurrentInstance().hideSpinnerDialog(dialogToCancel);          
				try{
					if(json!=null)
					{
						JSONObject jsonObject = json;						
						// Each getString or getInt below throws if its key is missing, which sends
						// the flow to the catch block and its generic error instead of the main
						// menu.
						if(jsonObject.getString("status").equals("success")) //This result has 8 data points
						{							
							JSONObject data = jsonObject.getJSONObject("data");
							String token = data.getString("token"); 
							String customerId = data.getString("customerId");
							String accountStatusString = data.getString("accountStatusString");
							String nextBillingDate = data.getString("nextBillingDate");
							int numCredits = data.getInt("numCredits");
							String subscriptionType = data.getString("subscriptionType");
							String firstName = data.getString("firstName");
							String lastName = data.getString("lastName");							
														
							//continue over to the Main Menu if we are successful
							if(MediaPlayerService.getBook()!=null)
								MediaPlayerService.stopPlayer(true,false,true);
							
							getAudiobooksActivity().showMainMenu();
							
						}
						else //login failed, show the server's message
						{
							// A response without "message" also throws and ends in the generic
							// login error.
							String message = jsonObject.getString("message");
							HMIParentActivity.getCurrentInstance().showError("", message);
						}
					}
				}
				catch(Exception e) {
					HMIParentActivity.getCurrentInstance().showError("",getString(R.string.error_logging_in_try_2));
				}
			}
			@Override
			public void executionError(@NonNull String url, int errorCode){
				// Network or server failures only hide the dialog and show an error, leaving the
				// user on this screen.
				HMIParentActivity.getCurrentInstance().hideSpinnerDialog(dialogToCancel);
				HMIParentActivity.getCurrentInstance().showError("",AudiobooksApp.getStringFromIdentifier("error_server_problem"));
			}
		});	
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
	}

	 @Override
	 public View onCreateView(final LayoutInflater inflater,final ViewGroup container, Bundle savedInstanceState) {
		 mView = inflater.inflate(R.layout.hmi_signin, container, false);
		 init(mView);
		 return mView;
	 }

	@Override
	public void onPause() {
	    super.onPause();
	}

	@Override
	 public void onResume() {
	    super.onResume();
	    // Runs on every resume, so the back button and title stay cleared whenever this screen
	    // comes back.
	    getAudiobooksActivity().hideBackButton();
	    getAudiobooksActivity().setTitle("");
	 }


}
