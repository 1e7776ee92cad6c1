/*
 * Sends user feedback to the server and reports the outcome in dialogs. Tapping the Submit menu
 * item reads the name, email and feedback text from three views and posts them through
 * NetworkBridge. The activity receives the reply through its Waiter callbacks. As DialogResponder
 * it closes itself when the success dialog is confirmed or dismissed.
 */
package com.lanvedex.androidapp;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends ParentActivity implements Waiter, DialogResponder {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // The toolbar of ParentActivity's layout left with it; this layout's own carries Submit.
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        final MenuItem submit = menu.add("Submit");
        MenuItem itemSubmit = submit.setTitle("Submit");

        itemSubmit.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                setProgressBarIndeterminateVisibility(true);
                NetworkBridge bridge = new NetworkBridge(FeedbackActivity.this);
                ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("os", "Android"));
                // Each field is read when the item is tapped, so an empty view is sent as an empty
                // string rather than left out.
                params.add(new BasicNameValuePair("name", ((CustomFontTextView)findViewById(R.id.txt_name)).getText().toString()));
                params.add(new BasicNameValuePair("email", ((CustomFontTextView)findViewById(R.id.txt_email)).getText().toString()));
                params.add(new BasicNameValuePair("feedback", ((CustomFontTextView)findViewById(R.id.txt_feedback)).getText().toString()));
                bridge.doJSONObjectRequest("/ios_feedback/submit/", params, true, FeedbackActivity.this);
                // Returning false leaves the click unconsumed, so the framework still passes it on
                // to onOptionsItemSelected.
                return false;
            }
        });
        itemSubmit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public void executionCompleted(String url, JSONObject json) {
        setProgressBarIndeterminateVisibility(false);
        try {
            // Both keys are read before the status is checked, so a reply without "message" goes
            // to the catch below even when its status is "success".
            String status = json.getString("status");
            String message = json.getString("message");
            if (status.equals("success")) {
                // The dialog gets this activity as responder with the tag feedback_submitted. Its
                // OK button or its dismissal then reaches onPositiveEvent or onDismiss, and either
                // one closes the screen.
                DialogCreator.createDismissableDialog(this, R.string.feedback_submitted_title, R.string.feedback_submitted_dialog, R.string.ok, this, "feedback_submitted");
            } else {
                // Any status other than success shows the server's own message text under the
                // error title.
                DialogCreator.createDismissableDialog(this, getString(R.string.error_submitting_review), message);
            }
        } catch (JSONException e) {
            DialogCreator.createDismissableDialog(this, "", getString(R.string.error_submitting_review_try));
        }
    }

    @Override
    public void executionError(String url, int errorCode) {
        // The network error code is appended in brackets: code 500 gives the retry text followed
        // by " [500]".
        DialogCreator.createDismissableDialog(this, "", new StringBuilder(getString(R.string.error_submitting_review_try)).append(" [").append(errorCode).append("]").toString());
    }

    @Override
    public void onDismiss(String dialogTag) {
        // Every dialog dismissal ends the activity, whatever tag the dialog carries.
        finish();
    }

    @Override
    public void onPositiveEvent(String dialogTag) {
        finish();
    }

    @Override
    public void onNegativeEvent(String dialogTag) {
        if (dialogTag.equals("feedbackSubmitted")) {
            overridePendingTransition(R.anim.animation_enter_l2r, R.anim.animation_exit_l2r);
            finish();
        }
    }

    @Override
    public void onNeutralEvent(String dialogTag) {
    }

}
