package com.lanvedex.androidapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Service that turns each incoming "message" extra into a status bar notification.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static int count = 0;

	public GCMIntentService() {
		super(AudiobooksApp.SENDER_ID);    
	}

	@Override
	public void onRegistered(Context context, String registrationId) {
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// count also advances at the notification number, so numbers go 1, 3, 5 for successive
		// messages.
		count++;
		// called when a notification has been received
		String message = intent.getStringExtra("message");
		intent.getLongExtra("timestamp", -1);
		generateNotification(context, message);
		L.debugToast(new StringBuilder("Message: ").append(message).toString());
	}

	@Override
	protected void onError(Context context, String errorId) {
		// error on receiving message from Google Cloud Messaging
	}

	/**
	 * Create a notification to inform the user that server has sent a message.
	 */
	private void generateNotification(Context context, String message) {
		int icon = R.drawable.bn_icon;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(icon, getString(R.string.notification_status_bar_title), when);

		//Add "clear_top" flag to bring the app on top and to clear out other activities above
		Intent notificationIntent = ParentActivity.getYourBooksActivityIntent(null);
		// SINGLE_TOP reuses a top instance through onNewIntent instead of recreating it.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent intent =
				PendingIntent.getActivity(context, 0,
						notificationIntent, 0);

		notification.setLatestEventInfo(context, getString(R.string.notification_status_bar_title),
				message, intent);
		notification.number = count++;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// The id is always 0, so each message replaces the previous notification.
		notificationManager.notify(0, notification);
	}
}
