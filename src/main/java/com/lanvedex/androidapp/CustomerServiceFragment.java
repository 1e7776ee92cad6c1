/*
 * Builds the customer service screen: shows server-supplied support hours when available, and
 * wires two rows to intents. The call row opens the dialer only on devices with telephony; the
 * email row opens a chooser for a pre-addressed email whose body carries app, OS and device
 * details.
 */
package com.lanvedex.androidapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Provides a way to email or call customers service. Uses app settings from the server to display more accurate
 * customer service hours.
 * 
 */
public class CustomerServiceFragment extends AudiobooksFragment {

	private View mView = null;
	private CustomFontTextView cs_time;
	private LinearLayout cs_email_layout;
	private LinearLayout cs_call_layout;
	private LinearLayout hours_layout;
	
	private void init(View view) {
		cs_time = (CustomFontTextView) view.findViewById(R.id.cs_time);
		// The hours text is set always, but the hours row is hidden when the server has not
		// supplied times.
		cs_time.setText(AudiobooksApp.getAppInstance().getCustomerServiceTimes());
		cs_call_layout = (LinearLayout) view.findViewById(R.id.cs_call_layout);
		hours_layout = (LinearLayout) view.findViewById(R.id.hours_layout);
		if(!AudiobooksApp.getAppInstance().isServerCustomerServiceTimesAvailable()) {
			hours_layout.setVisibility(View.GONE);
		}
		cs_email_layout = (LinearLayout) view.findViewById(R.id.cs_email_layout);
		
		cs_call_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// open the dialer with the support number if the device can make calls
				if(AudiobooksApp.isFeatureAvailable(AudiobooksApp.getAppInstance().getApplicationContext(), PackageManager.FEATURE_TELEPHONY)) {
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					// The number comes from a string resource looked up by name.
					callIntent.setData(Uri.parse(AudiobooksApp.getStringFromIdentifier("support_phone_number_uri")));
					startActivity(callIntent);
				} else {
					L.toast(getString(R.string.error_no_outgoing_calls));
				}			
			}
		});
		
		cs_email_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* Create the Intent */
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto",
					    "customerservice@listenshop.example", null));
				String subject = "Android Customer Support";
				
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						subject);
				
				// Leading blank lines leave room for the user's message above the diagnostic
				// lines; SDK_INT is the numeric API level.
				String body = "\n\nApp Version: " + AudiobooksApp.getAppInstance().getAppVersion()
							+ "\n" + "OS Version: " + android.os.Build.VERSION.SDK_INT;
				
				// The customer id is added only when logged in.
				if(AudiobooksApp.getAppInstance().isLoggedIn()) {
					body += "\nCustomer Id: " + AudiobooksApp.getAppInstance().getCustomerId();
				}
				
				body += "\nDevice Manufacturer: " + Build.MANUFACTURER;
				body += "\nDevice Model: " + Build.MODEL;
			
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

				/* Fire it off */
				startActivity(Intent.createChooser(emailIntent, "Send E-Mail"));
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView  = inflater.inflate(R.layout.customer_service, container, false);
		init(mView);
		return mView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume so the title is restored when returning to this screen.
		ParentActivity.getCurrentInstance().setTitle("Customer Service");
	}
}
