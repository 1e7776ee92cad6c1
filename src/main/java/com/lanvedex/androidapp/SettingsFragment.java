/*
 * Builds the settings screen from a brand-specific layout: binds toggles to stored boolean
 * preferences and shows account details for a logged-in user. onCreateView calls init, which loads
 * each preference into its toggle. It also wires click listeners that flip a toggle and write the
 * new value back, passing the network-related keys on to the downloader or the media player
 * service. When logged in, init calls getAccountSettings, which starts a spinner and fires an
 * uncached request. Every outcome of that request ends in displayAccountDetails, which stops the
 * spinner and fills the account fields from values held by the app object.
 */
package com.lanvedex.androidapp;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.json.JSONObject;

public class SettingsFragment extends AudiobooksFragment {
	
	/**
	 * Each call returns a new fragment with no arguments bundle; all setup happens later in
	 * onCreateView.
	 */
	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}
	
	/**
	 * Each toggle maps to one preference key in init, which both sets its starting state from that
	 * key and saves it back on click.
	 */
	CustomToggleButton tglDownloadOffline, tglDownloadCellular, tglStreamCellular, tglGestures, tglPromotionalNotifications, tglAccountNotifications, tglEmergencyNotifications, tglInstaCredit ;
	/**
	 * Each explain button pairs with the explain text of the same prefix; its checked state only
	 * drives that text's visibility and is never saved.
	 */
	CustomToggleButton automatic_download_explain_button, mobile_download_explain_button, mobile_stream_explain_button, play_gestures_explain_button, instacredit_explain_button, notification_promotional_explain_button, notification_account_explain_button, notification_new_explain_button ;
	CustomFontTextView automatic_download_explain_text, mobile_download_explain_text, mobile_stream_explain_text, play_gestures_explain_text, instacredit_explain_text, notification_promotional_explain_text, notification_account_explain_text, notification_new_explain_text, tutorial_title ;
	RelativeLayout tutorial_layout ;
	boolean ignoreSpinnerSelection = true;
	/**
	 * Assigned at the start of init and read by the click listeners and by displayAccountDetails,
	 * so init must run before any of them.
	 */
	AudiobooksApp app;
	/**
	 * Built once on first use and reused by later calls to getAccountSettings;
	 * displayAccountDetails ends it when the account request finishes.
	 */
	AnimatorSet spinnerRotationSet ;
	
	/**
	 * Every lookup here goes through v, so this must run on the freshly inflated view before it is
	 * returned from onCreateView.
	 */
	private void init(View v) {
		setTitle(getString(R.string.settings));
		app = getApplication();
		app.debugSettings();

		tglDownloadOffline = (CustomToggleButton) v.findViewById(R.id.toggle_download_offline);
		tglDownloadCellular = (CustomToggleButton) v.findViewById(R.id.toggle_cell_download);
		tglStreamCellular = (CustomToggleButton) v.findViewById(R.id.toggle_cell_streaming);
		tglGestures = (CustomToggleButton) v.findViewById(R.id.toggle_gestures);
		tglPromotionalNotifications = (CustomToggleButton) v.findViewById(R.id.toggle_promotional);
		tglAccountNotifications = (CustomToggleButton) v.findViewById(R.id.toggle_account);
		tglEmergencyNotifications = (CustomToggleButton) v.findViewById(R.id.toggle_emergency);
		tglInstaCredit = (CustomToggleButton) v.findViewById(R.id.toggle_instacredit);
		
		// For a logged-in user the subscription body stays hidden until displayAccountDetails
		// makes it visible after the request. The loading layout is not touched here, so it keeps
		// its layout visibility until that method hides it.
		if (app.isLoggedIn()) {
			v.findViewById(R.id.subscription_title).setVisibility(View.VISIBLE);
			v.findViewById(R.id.subscription_main_layout).setVisibility(View.GONE);			
			v.findViewById(R.id.instacredit_title).setVisibility(View.VISIBLE);
			v.findViewById(R.id.instacredit_main_layout).setVisibility(View.VISIBLE);
			// The instacredit explanation starts hidden and is shown only through its explain
			// button.
			v.findViewById(R.id.instacredit_explain_text).setVisibility(View.GONE);
			getAccountSettings(v);
		} else {
			// No account request is made when logged out, so every account section is hidden,
			// including the loading layout that displayAccountDetails would otherwise hide.
			v.findViewById(R.id.subscription_title).setVisibility(View.GONE);
			v.findViewById(R.id.subscription_main_layout).setVisibility(View.GONE);			
			v.findViewById(R.id.instacredit_title).setVisibility(View.GONE);
			v.findViewById(R.id.instacredit_main_layout).setVisibility(View.GONE);
			v.findViewById(R.id.instacredit_explain_text).setVisibility(View.GONE);
			v.findViewById(R.id.loading_subscription_details_layout).setVisibility(View.GONE);
		}
		
		automatic_download_explain_button = (CustomToggleButton) v.findViewById(R.id.automatic_download_explain_button);
		mobile_download_explain_button = (CustomToggleButton) v.findViewById(R.id.mobile_download_explain_button);
		mobile_stream_explain_button = (CustomToggleButton) v.findViewById(R.id.mobile_stream_explain_button);
		play_gestures_explain_button = (CustomToggleButton) v.findViewById(R.id.play_gestures_explain_button);
		instacredit_explain_button = (CustomToggleButton) v.findViewById(R.id.instacredit_explain_button);
		notification_promotional_explain_button = (CustomToggleButton) v.findViewById(R.id.notification_promotional_explain_button);
		notification_account_explain_button = (CustomToggleButton) v.findViewById(R.id.notification_account_explain_button);
		notification_new_explain_button = (CustomToggleButton) v.findViewById(R.id.notification_new_explain_button);

		automatic_download_explain_text = (CustomFontTextView) v.findViewById(R.id.automatic_download_explain_text);
		mobile_download_explain_text = (CustomFontTextView) v.findViewById(R.id.mobile_download_explain_text);
		mobile_stream_explain_text = (CustomFontTextView) v.findViewById(R.id.mobile_stream_explain_text);
		play_gestures_explain_text = (CustomFontTextView) v.findViewById(R.id.play_gestures_explain_text);
		instacredit_explain_text = (CustomFontTextView) v.findViewById(R.id.instacredit_explain_text);
		notification_promotional_explain_text = (CustomFontTextView) v.findViewById(R.id.notification_promotional_explain_text);
		notification_account_explain_text = (CustomFontTextView) v.findViewById(R.id.notification_account_explain_text);
		notification_new_explain_text = (CustomFontTextView) v.findViewById(R.id.notification_new_explain_text);
		
		tutorial_title = (CustomFontTextView) v.findViewById(R.id.tutorial_title);
		tutorial_layout = (RelativeLayout) v.findViewById(R.id.tutorial_layout);
		tutorial_layout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			// There may be no current activity instance when the click arrives, so the tutorial is
			// shown only when one exists.
			if (ParentActivity.getCurrentInstance() != null ) {
				ParentActivity.getCurrentInstance().showTutorial() ;
			}
		}});
		// The tutorial heading and its row are both hidden when the app reports the tutorial
		// should not be offered.
		if ( AudiobooksApp.getAppInstance().getShowTutorial() == false ) {
			tutorial_title.setVisibility(View.GONE);
			tutorial_layout.setVisibility(View.GONE);
		}
		
		// These key strings must match the ones the listeners below write, or the screen would
		// show one preference and save another.
		tglDownloadOffline.setChecked(app.getBooleanPreference("downloadOffline"));
		tglDownloadCellular.setChecked(app.getBooleanPreference("downloadCellular"));
		tglStreamCellular.setChecked(app.getBooleanPreference("streamCellular"));
		tglGestures.setChecked(app.getBooleanPreference("gestures_enabled"));
		tglPromotionalNotifications.setChecked(app.getBooleanPreference("promotional_notifications_enabled"));
		tglAccountNotifications.setChecked(app.getBooleanPreference("account_notifications_enabled"));
		tglEmergencyNotifications.setChecked(app.getBooleanPreference("emergency_notifications_enabled"));
		tglInstaCredit.setChecked(app.getBooleanPreference("instacredit_enabled"));
		
		final CustomFontTextView phoneText = (CustomFontTextView) v.findViewById(R.id.txt_our_phone_number);
		// The support text passes through Html.fromHtml, so markup in the string resource is
		// rendered. When server hours are available they are appended after ", from ".
		if ( AudiobooksApp.getAppInstance().isServerCustomerServiceTimesAvailable() == false ) {
			phoneText.setText(Html.fromHtml(AudiobooksApp.getStringFromIdentifier("support_info")));
		} else {
			phoneText.setText(Html.fromHtml(AudiobooksApp.getStringFromIdentifier("support_info") + ", from " + AudiobooksApp.getAppInstance().getCustomerServiceTimes()));
		}
		phoneText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	// Only devices with telephony get the dialer; ACTION_DIAL opens it with the number
		    	// filled in and leaves placing the call to the user. Other devices get an error
		    	// toast instead.
		    	if (AudiobooksApp.isFeatureAvailable(AudiobooksApp.getAppInstance().getApplicationContext(), PackageManager.FEATURE_TELEPHONY)) {
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
			        callIntent.setData(Uri.parse(AudiobooksApp.getStringFromIdentifier("support_phone_number_uri")));
					startActivity(callIntent);
				} else {
					L.toast(getString(R.string.error_no_outgoing_calls));		    		
				}
			}
		});
		
		final CustomFontTextView versionText = (CustomFontTextView) v.findViewById(R.id.txt_version);
		versionText.setLongClickable(true);
		versionText.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// The debug toast appears only in a debuggable environment, but every long press
				// flips the disableBG preference in all environments. For example, two long
				// presses leave it at its starting value.
				if ( AudiobooksApp.CURRENT_ENVIRONMENT.isDebugable == true ) {
					L.toast(app.getBuildDate() 
						+ ( AudiobooksApp.CURRENT_ENVIRONMENT.isDebugable ? "CustomerId: " + app.getCustomerId() : "" )
						+ " Build: " + AudiobooksApp.CURRENT_ENVIRONMENT);
				}
				AudiobooksApp.getAppInstance().setBooleanPreference("disableBG", !AudiobooksApp.getAppInstance().getBooleanPreference("disableBG"));
				// Returning false reports the long click as not consumed.
				return false;
			}
		});
		versionText.setText(getString(R.string.version) + " " + AudiobooksApp.getAppInstance().getVersion());
		
		tglGestures.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each preference listener calls toggle() first and only then reads isChecked(),
				// so the saved value is the state after the flip.
				tglGestures.toggle();
				app.setBooleanPreference("gestures_enabled", tglGestures.isChecked());
			}
		});
		
		tglDownloadOffline.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tglDownloadOffline.toggle();
				app.setBooleanPreference("downloadOffline", tglDownloadOffline.isChecked());
				// The downloader gets the same key and new value so it can react to the change at
				// once.
				AudiobookDownloader.settingsChanged("downloadOffline", tglDownloadOffline.isChecked());
			}
		});
		
		tglDownloadCellular.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tglDownloadCellular.toggle();
				app.setBooleanPreference("downloadCellular", tglDownloadCellular.isChecked());
				// Same pattern as the offline toggle: the cellular-download key and its new value
				// go to the downloader.
				AudiobookDownloader.settingsChanged("downloadCellular", tglDownloadCellular.isChecked());
			}
		});
		
		tglStreamCellular.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tglStreamCellular.toggle();
				app.setBooleanPreference("streamCellular", tglStreamCellular.isChecked());
				// settingsChanged returns true when the change affected playback; only then does
				// the long toast about the stopped book appear.
				if (MediaPlayerService.settingsChanged("streamCellular", tglStreamCellular.isChecked())) {
					L.toast(getActivity(), getString(R.string.player_book_stopped_settings_changed),
							Toast.LENGTH_LONG);					
				}
			}
		});
		
		tglPromotionalNotifications.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tglPromotionalNotifications.toggle();
				app.setBooleanPreference("promotional_notifications_enabled", tglPromotionalNotifications.isChecked());
			}
		});
		
		tglAccountNotifications.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tglAccountNotifications.toggle();
				app.setBooleanPreference("account_notifications_enabled", tglAccountNotifications.isChecked());
			}
		});
		
		tglEmergencyNotifications.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tglEmergencyNotifications.toggle();
				app.setBooleanPreference("emergency_notifications_enabled", tglEmergencyNotifications.isChecked());
			}
		});
		
		tglInstaCredit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tglInstaCredit.toggle();
				app.setBooleanPreference("instacredit_enabled", tglInstaCredit.isChecked());
			}
		});
		
		// Each explain listener flips its own button, then shows the paired text when checked and
		// removes it from the layout (GONE) when unchecked. Repeated clicks alternate the two
		// states.
		automatic_download_explain_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				automatic_download_explain_button.toggle();
				if ( automatic_download_explain_button.isChecked() ) {
					automatic_download_explain_text.setVisibility(View.VISIBLE);
				} else {
					automatic_download_explain_text.setVisibility(View.GONE);
				}
			}
		});
		
		mobile_download_explain_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mobile_download_explain_button.toggle();
				if ( mobile_download_explain_button.isChecked() ) {
					mobile_download_explain_text.setVisibility(View.VISIBLE);
				} else {
					mobile_download_explain_text.setVisibility(View.GONE);
				}
			}
		});
		
		mobile_stream_explain_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mobile_stream_explain_button.toggle();
				if ( mobile_stream_explain_button.isChecked() ) {
					mobile_stream_explain_text.setVisibility(View.VISIBLE);
				} else {
					mobile_stream_explain_text.setVisibility(View.GONE);
				}
			}
		});
		
		play_gestures_explain_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				play_gestures_explain_button.toggle();
				if ( play_gestures_explain_button.isChecked() ) {
					play_gestures_explain_text.setVisibility(View.VISIBLE);
				} else {
					play_gestures_explain_text.setVisibility(View.GONE);
				}
			}
		});
		
		instacredit_explain_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				instacredit_explain_button.toggle();
				if ( instacredit_explain_button.isChecked() ) {
					instacredit_explain_text.setVisibility(View.VISIBLE);
				} else {
					instacredit_explain_text.setVisibility(View.GONE);
				}
			}
		});
		
		notification_promotional_explain_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				notification_promotional_explain_button.toggle();
				if ( notification_promotional_explain_button.isChecked() ) {
					notification_promotional_explain_text.setVisibility(View.VISIBLE);
				} else {
					notification_promotional_explain_text.setVisibility(View.GONE);
				}
			}
		});
		
		notification_account_explain_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				notification_account_explain_button.toggle();
				if ( notification_account_explain_button.isChecked() ) {
					notification_account_explain_text.setVisibility(View.VISIBLE);
				} else {
					notification_account_explain_text.setVisibility(View.GONE);
				}
			}
		});
		
		notification_new_explain_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				notification_new_explain_button.toggle();
				if ( notification_new_explain_button.isChecked() ) {
					notification_new_explain_text.setVisibility(View.VISIBLE);
				} else {
					notification_new_explain_text.setVisibility(View.GONE);
				}
			}
		});
		
		// Without telephony the cellular download and streaming rows and their explanations are
		// hidden, since those settings do not apply.
		if (AudiobooksApp.isFeatureAvailable(AudiobooksApp.getAppInstance().getApplicationContext(), PackageManager.FEATURE_TELEPHONY) == false) {
			v.findViewById(R.id.mobile_download_main_layout).setVisibility(View.GONE);
			v.findViewById(R.id.mobile_download_explain_text).setVisibility(View.GONE);
			v.findViewById(R.id.mobile_stream_main_layout).setVisibility(View.GONE);
			v.findViewById(R.id.mobile_stream_explain_text).setVisibility(View.GONE);
		}		
	}

	/**
	 * Shows the spinner, fetches subscription info without the cache and stores it in the app.
	 * Only called for a logged-in user. Every path ends in displayAccountDetails(), which stops
	 * the spinner.
	 */
	public void getAccountSettings(final View v) {
		L.iT("TJSETTINGS","getAccountSettings");
		// display the loading layout
		final ImageView loadingSpinner = (ImageView) v.findViewById(R.id.img_loading_animation);
		// The spinner image comes from the current brand, so each brand can supply its own
		// graphic.
		loadingSpinner.setImageResource( AudiobooksApp.CURRENT_BRAND.smallSpinnerImage ) ;
		// The animator set is inflated and given its target only the first time; later calls
		// restart the same set on that target.
		if ( spinnerRotationSet == null ) {
			spinnerRotationSet = (AnimatorSet) AnimatorInflater.loadAnimator(AudiobooksApp.getAppInstance(),
				R.animator.spinner_rotational);
			spinnerRotationSet.setTarget(loadingSpinner);
		}
		spinnerRotationSet.start();
		// The cache is bypassed so the account data always comes from the server, and the request
		// is marked secure.
		APIRequest.connect(APIRequests.V2_GET_SUBSCRIPTION_INFO)
		.setCacheBehaviour(APIRequest.CacheBehaviour.DONT_USE_CACHE)
		.setIsSecure(true)
		.showSpinner(this.getAudiobooksActivity())
		.fire(new APIWaiter() {
			@Override
			public void executionCompleted(String url, JSONObject jsonResult, boolean resultWasCache, String tag) {
				// Any exception, such as a missing key or a wrong type, falls to the catch block.
				// That block still calls displayAccountDetails, so the spinner stops and values
				// stored earlier are shown.
				try {
					L.iT("TJSETTINGS","executionCompleted jsonResponse = " + jsonResult.toString());
					String status = jsonResult.getString("status");

					L.iT("TJACCOUNT",jsonResult.toString());
					// Only the exact status "success" is parsed; any other status goes to the
					// message branch.
					if (status.equals("success")) {
						// Get the data object
						JSONObject data = jsonResult.getJSONObject("data");
						JSONObject subInfo = data.getJSONObject("subInfo");
						String firstName = subInfo.getString("firstName");
						String lastName = subInfo.getString("lastName");
						// The email value is not kept, but getString throws when the key is
						// absent, so a response without it goes to the catch block.
						subInfo.getString("emailAddress");
						String subStatus = subInfo.getString("subStatus");
						String subscriptionType = subInfo.getString("accountType");
						String accountStatusDisplay = subInfo.getString("displayStatus");
						String nextBillingDate = subInfo.getString("nextBillingDate");
						// getInt throws if numCredits is missing or not numeric, which also ends
						// in the catch block.
						int numCredits = subInfo.getInt("numCredits");
						L.iT("TJACCOUNT","setting account settings");
						// The parsed values are stored in the app rather than passed on;
						// displayAccountDetails reads them back from there.
						AudiobooksApp.getAppInstance().setAccountSettings(subStatus, accountStatusDisplay,
								nextBillingDate, numCredits, subscriptionType, firstName, lastName);
						displayAccountDetails();
					} else {
						// The server message is used when it is non-empty; a missing or empty
						// message falls back to the string resource.
						String errorMsg = jsonResult.optString("message", "").length() > 0 ? jsonResult.optString("message") 
								: getString(R.string.error_retrieving_current_account);
						L.toast(errorMsg);
						displayAccountDetails();
					}
				} catch (Exception e) {
					L.iT("TJACCOUNT","json error " +e.toString() );
					displayAccountDetails();
				}
			}

			@Override
			public void executionError(String url, int errorCode) {
				L.iT("TJSETTINGS","executionError");
				// A transport failure still reaches displayAccountDetails, so the spinner never
				// keeps spinning.
				displayAccountDetails();
			}
		});
	}

	/**
	 * Fills the account section only from values stored in the app, so it shows whatever
	 * setAccountSettings last saved, or earlier values when the request failed.
	 */
	private void displayAccountDetails() {
		L.iT("TJSETTINGS","displayAccountDetails");
		// display the details for the user
		View v = getView();
		// The response can arrive after the fragment's view is gone; then getView returns null and
		// nothing is updated, not even the spinner.
		if ( v == null ) {
			return ;
		}
		if ( spinnerRotationSet != null ) {
			// end() moves the animation to its final state and stops it.
			spinnerRotationSet.end();
		}
		v.findViewById(R.id.subscription_title).setVisibility(View.VISIBLE);
		v.findViewById(R.id.loading_subscription_details_layout).setVisibility(View.GONE);
		v.findViewById(R.id.subscription_main_layout).setVisibility(View.VISIBLE);

		CustomFontTextView accountId = (CustomFontTextView)v.findViewById(R.id.txt_id);
		CustomFontTextView accountStatus = (CustomFontTextView)v.findViewById(R.id.txt_account_status);
		CustomFontTextView creditsAvailable = (CustomFontTextView)v.findViewById(R.id.txt_credits_available);
		CustomFontTextView nextCredit = (CustomFontTextView)v.findViewById(R.id.txt_next_credit);

		accountId.setText(Html.fromHtml(app.getCustomerId()));
		accountStatus.setText(Html.fromHtml(app.getAccountStatus()));
		
		L.iT("TJACCOUNT", "app.getSubscriptionType() + "+ app.getSubscriptionType());
		L.iT("TJACCOUNT", "-app.getAccountStatus() + "+ app.getAccountStatus());
		L.iT("TJACCOUNT", "app.getAccountStatusDisplay() + "+ app.getAccountStatusDisplay());

		// A "1 Credit/month" subscription is handled by account status. "Active" fills credits and
		// next billing date and shows both rows unless the customer is unlimited. "On Trial" fills
		// the same texts but leaves row visibility as the layout set it. Any other status shows
		// credits and hides the next-credit row. Every other subscription type hides both rows.
		if ("1 Credit/month".equals(app.getSubscriptionType())) {
			L.iT("TJACCOUNT","1");
			if ("Active".equalsIgnoreCase(app.getAccountStatus())) {
				L.iT("TJACCOUNT","2");
				// Appending an empty string turns the int into text, for example 3 becomes "3".
				creditsAvailable.setText(Html.fromHtml(app.getNumCredits() + ""));

				nextCredit.setText(Html.fromHtml(app.getNextBillingDate()));

				if (AudiobooksApp.getAppInstance().isUnlimitedCustomer() == false) {
					v.findViewById(R.id.credits_layout).setVisibility(View.VISIBLE);
					v.findViewById(R.id.next_credit_layout).setVisibility(View.VISIBLE);
				} else {
					v.findViewById(R.id.credits_layout).setVisibility(View.GONE);
					v.findViewById(R.id.next_credit_layout).setVisibility(View.GONE);					
				}
			} else if ("On Trial".equalsIgnoreCase(app.getAccountStatus())) {
				creditsAvailable.setText(Html.fromHtml(app.getNumCredits() + ""));

				nextCredit.setText(Html.fromHtml(app.getNextBillingDate()));
				} else {
				L.iT("TJACCOUNT","3");
				creditsAvailable.setText(Html.fromHtml(app.getNumCredits() + ""));
				v.findViewById(R.id.next_credit_layout).setVisibility(View.GONE);
			}
		} else {
			L.iT("TJACCOUNT","4");
			v.findViewById(R.id.credits_layout).setVisibility(View.GONE);
			v.findViewById(R.id.next_credit_layout).setVisibility(View.GONE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
		// The layout resource comes from the current brand, so each brand can supply its own
		// settings layout.
		View v = inflater.inflate(AudiobooksApp.CURRENT_BRAND.activitySettingsLayout, container, false);

		init(v);
		// menuId is set after init has bound the view; it names the settings menu item for this
		// fragment.
		menuId = R.id.settings_menu_item ;
		
		menuId = R.id.settings_menu_item ;
		super.menuId = R.id.settings_menu_item;

		return v;
	}
}
