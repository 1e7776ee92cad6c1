/*
 * Shows a dismissable dialog over the splash layout, filled from the launching intent's "title"
 * and "message" extras, and finishes the activity when the dialog reports a positive event.
 */
package com.lanvedex.androidapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DialogActivity extends Activity implements DialogResponder{
	public void btnClick(View v) {
		
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		Intent intent=getIntent();
		// getExtras must be non-null here; "tryagain" is the dialog type handed back to the
		// callbacks below.
		DialogCreator.createDismissableDialog(this, intent.getExtras().getString("title"), intent.getExtras().getString("message"), this.getString(R.string.ok), this, "tryagain");
	}

	@Override
	public void onNeutralEvent(String dialogType) {
		
		
	}

	@Override
	public void onPositiveEvent(String dialogType) {
		this.finish();		
	}

	@Override
	public void onNegativeEvent(String dialogType) {
	
		
	}

	@Override
	public void onDismiss(String dialogType) {
		
		
	}
}
