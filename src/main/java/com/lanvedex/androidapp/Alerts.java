/*
 * Lets any code ask for a dialog without holding an Activity. It sends an ordered broadcast
 * limited to the app's own package, and an AlertReceiver registered by a ParentActivity shows the
 * dialog. The receiver aborts the broadcast, so each request is handled once. The receiver shows
 * either the too-many-books dialog for a parcelled Book or a dismissable dialog with the text.
 * register and unregister must be paired per activity, or the receiver stays registered with it.
 */
package com.lanvedex.androidapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.HashMap;

/**
 * Class with methods that allow an alert dialog to be used from almost anywhere, even from outside
 * an Activity.
 */

public class Alerts {

	/**
	 * The same action is used to send and to filter, so sender and receiver must share this exact
	 * string.
	 */
	static final String INTENT_DISPLAY_DIALOG = "com.lanvedex.androidapp.display_dialog";

	/**
	 * Static public functions
	 */
	public static void displayError(Context context, String text) {
		Intent intent = new Intent(INTENT_DISPLAY_DIALOG);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setPackage(context.getPackageName());
		context.sendOrderedBroadcast(intent, null);
	}

	/**
	 * Uses the application instance as the context, so it works from code with no Activity at
	 * hand.
	 */
	public static void displayError(String msgString) {
		Intent intent = new Intent(INTENT_DISPLAY_DIALOG);
		intent.putExtra(Intent.EXTRA_TEXT, msgString);
		intent.setPackage(AudiobooksApp.getAppInstance().getPackageName());
		AudiobooksApp.getAppInstance().sendOrderedBroadcast(intent, null);
	}

	private static void displayErrorInternal(Activity context, String text) {
		DialogCreator.createDismissableDialog(context, "", text);
	}

	public static void displayTooManyBooksDialog(Book book) {
		Intent intent = new Intent(INTENT_DISPLAY_DIALOG);
		intent.putExtra("book", book);
		intent.putExtra("tooManyBooks", true);
		intent.setPackage(AudiobooksApp.getAppInstance().getPackageName());
		AudiobooksApp.getAppInstance().sendOrderedBroadcast(intent, null);
	}

	public static void register(ParentActivity context) {
		AlertReceiver.register(context);
	}

	public static void unregister(ParentActivity context) {
		AlertReceiver.unregister(context);
	}

	private static class AlertReceiver extends BroadcastReceiver {
		private ParentActivity activity;
		private Context activityContext;
		/**
		 * The map is keyed by activity so unregister can find the receiver it made. A second
		 * register for the same activity replaces the stored receiver.
		 */
		private static HashMap<Activity, AlertReceiver> registrations = new HashMap<Activity, AlertReceiver>();

		private AlertReceiver(ParentActivity context) {
			activityContext = context;
			activity = context;
		}

		static void register(ParentActivity context) {
			AlertReceiver alertReceiver = new AlertReceiver(context);
			// From API 33 the receiver is marked not exported, so it only gets broadcasts from
			// this app.
			if (Build.VERSION.SDK_INT >= 33) {
				context.registerReceiver(alertReceiver, new IntentFilter(INTENT_DISPLAY_DIALOG), Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(alertReceiver, new IntentFilter(INTENT_DISPLAY_DIALOG));
			}
			registrations.put(context, alertReceiver);
		}

		static void unregister(ParentActivity context) {
			AlertReceiver alertReceiver = registrations.get(context);
			// Unregistering an activity that never registered does nothing.
			if (alertReceiver == null) return;

			context.unregisterReceiver(alertReceiver);
			registrations.remove(context);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Aborting stops the ordered broadcast here, so with several activities registered
			// only one shows the dialog.
			abortBroadcast();

			String msgString = intent.getStringExtra(Intent.EXTRA_TEXT);

			// The flag set by displayTooManyBooksDialog selects the book dialog; any other intent
			// shows its text as a plain error.
			if (intent.getBooleanExtra("tooManyBooks", false)) {
				Book loadedBook = intent.getParcelableExtra("book");

				activity.displayTooManyBooksDialog(loadedBook, false);
			} else {
				displayErrorInternal(activity, msgString);
			}
		}
	}
}
