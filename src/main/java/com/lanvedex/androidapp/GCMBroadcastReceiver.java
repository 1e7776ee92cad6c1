/*
 * Handles incoming Google Cloud Messaging broadcasts and turns them into stored messages,
 * status-bar notifications or a server-driven book download. onReceive first stores any
 * registration id. For data messages it parses the "data" extra into a Message, keeps only known
 * actions, saves the message and tells the drawer to refresh its unread count. Nothing more
 * happens unless the push's customer id matches the signed-in customer. A "download" action then
 * fetches book details, adds the book to My Books, starts the download and reports a status back
 * to the server; other valid messages become notifications. Notification images load
 * asynchronously, and each notification is posted from the image callback.
 */
package com.lanvedex.androidapp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.eclipse.jdt.annotation.NonNull;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Download notifications share this id, so a newer one replaces the one before it; customer
	 * messages are posted under their own ids instead.
	 */
	public final static int NOTIFICATION_ID = 5;

	public static final String EXTRA_REGISTRATION_KEY = "registration_id";

	private static final String HTTP = "http://";
	private static final String HTTPS = "https://";
	static final String TAG = "GCMDemo";
	static final String PUSH_ACTION_BOOK_DETAIL_PAGE = "bookdetailspage";
	static final String PUSH_ACTION_BOOK_LIST = "booklist";
	static final String PUSH_ACTION_EXTERNAL_URL = "externalurl";
	static final String PUSH_ACTION_GENRE_LIST = "genrelist";
	static final String PUSH_ACTION_SEARCH = "search";

	static final String PUSH_ACTION_DOWNLOAD = "download";

	/**
	 * GCM notification builder
	 */
	NotificationCompat.Builder builder;

	private NotificationManager mNotificationManager;

	/**
	 * Starts as the "pushId" extra and is replaced by the message id when a valid message is
	 * parsed. The download callbacks read this field when they report status.
	 */
	private String pushId = "";

	/**
	 * Loads the book's cover and posts the download notification from the image callback. The text
	 * joins the two localized parts around the book title. On a load error the locally cached
	 * bitmap is used, and the notification overload swaps in the loading placeholder if that is
	 * null.
	 */
	private void sendDownloadNotification(final Book book, final Context context) {
		final String url = book.getCoverUrl();
		final String msg = new StringBuilder(AudiobooksApp.getStringFromIdentifier("book_added_part_1")).append(book.getTitle()).append(AudiobooksApp.getStringFromIdentifier("book_added_part_2")).toString();
		ImageHelper.getClassicImageLoader().get(url, new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				sendNotification(AudiobooksApp.getStringFromIdentifier("downloading"), msg, ImageHelper.getLocalBitmap(url), context);
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
				// Volley's ImageLoader can call onResponse at once with no bitmap. Skipping that
				// call means the notification is posted only when a bitmap has actually arrived.
				if (container.getBitmap() != null) {
					sendNotification(AudiobooksApp.getStringFromIdentifier("downloading"), msg, container.getBitmap(), context);
				}
			}
		});
	}

	private void sendMessageNotification(final Message message,final Context context) {
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final String iconUrl;
		// The secondary image is preferred as the large icon; the main image URL is used only when
		// there is no secondary URL.
		if (message.getSafeSecondaryImageUrl() == null) {
			iconUrl = message.getSafeImageUrl();
		} else {
			iconUrl = message.getSafeSecondaryImageUrl();
		}

		final Intent notificationIntent = ParentActivity.getMessagesActivityIntent(null, message);
		// The message id is the request code, so each message's notification keeps its own extras.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, message.getId(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		final String msg = message.getShortMessage();
		final String title = message.getMessageTitle();
		final int msgId = message.getId();
		ImageHelper.getClassicImageLoader().get(iconUrl, new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				L.d(new StringBuilder("Message: ").append(message).append(": ").append(message.getId()).toString());
				sendNotification(title, msg, ImageHelper.getLocalBitmap(iconUrl), context, contentIntent, msgId);
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {

				if (container.getBitmap() != null) {
					sendNotification(title, msg, container.getBitmap(), context, contentIntent, msgId);
				}
			}
		});
	}

	private void sendNotification(String msg, Context context) {
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = ParentActivity.getFeaturedBooksActivityIntent(null);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setSmallIcon(AudiobooksApp.CURRENT_BRAND.icon)
		.setContentTitle("GCM Notification")
		.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
		.setDefaults(Notification.DEFAULT_SOUND)
		.setContentText(msg);
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * Download notification: tapping it opens the featured books screen, and a null bitmap is
	 * replaced by the loading placeholder before building.
	 */
	private void sendNotification(String title, String msg, Bitmap bmp,Context context) {
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = ParentActivity.getFeaturedBooksActivityIntent(null);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,notificationIntent, 0);
		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder_loading);
		}
		L.toast(msg);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setLargeIcon(bmp)
		.setContentTitle(title)
		.setSmallIcon(AudiobooksApp.CURRENT_BRAND.icon)
		.setDefaults(Notification.DEFAULT_SOUND)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
		.setContentText(msg)
		.setOngoing(false)
		.setAutoCancel(true);
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * Push message for new customer message
	 */
	private void sendNotification(String title, String msg, Bitmap bmp,Context context, PendingIntent contentIntent, int msgId) {
		// Posting under msgId keeps one notification per message, so different messages stack
		// instead of replacing each other. The caller supplies the tap intent.
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder_loading);
		}
		L.toast(new StringBuilder(AudiobooksApp.getStringFromIdentifier("new_message")).append(": ").append(title).toString());

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setLargeIcon(bmp)
		.setContentTitle(title)
		.setSmallIcon(AudiobooksApp.CURRENT_BRAND.icon)
		.setDefaults(Notification.DEFAULT_SOUND)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
		.setContentText(msg)
		.setOngoing(false)
		.setAutoCancel(true);
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(msgId, mBuilder.build());
	}

	/**
	 * Reports the outcome of a download push to the server. The request is fired without a
	 * callback, so a failed report is not retried here. The statuses sent are accepted, failure,
	 * error and rejected.
	 */
	private void updateActionableNotificationStatus(String pushId, String status) {
		APIRequest.connect("/mobile/setDirectDownloadStatus/")
		.addParameter("status", status)
		.addParameter("pushId", pushId)
		.fire();
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		L.i(">>>>>>>>>>>>>>>>A PUSH NOTIFICATION HAS ARRIVED!<<<<<<<<<<<<<<<<<<");

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String messageType = gcm.getMessageType(intent);

		// The registration branch does not return, so a registration intent also goes on to the
		// message-type checks below.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			if (intent.getExtras() != null) {
				if(intent.getExtras().getString(EXTRA_REGISTRATION_KEY) != null) {
					AudiobooksApp.getAppInstance().setRegistrationId(
							intent.getExtras().getString(EXTRA_REGISTRATION_KEY),
							false);
				}
			}
		}

		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			//Failure on sending message to Google Cloud Messaging
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			//Deletion of the message from Google Cloud Messaging
		} else {
			if (intent.getExtras() != null) {
				// Missing extras default to empty strings. Absent data skips parsing, and an
				// absent customerId matches only when the stored customer id is also an empty
				// string.
				String data = intent.getExtras().getString("data", "");
				Message message = null;
				JSONObject jsonObject = null;
				String action = intent.getExtras().getString("action", "");
				String customerId = intent.getExtras().getString("customerId", "");
				pushId = intent.getExtras().getString("pushId", "");
				L.d(new StringBuilder("The incoming action: ").append(action).toString());
				// Unparseable JSON is only logged. jsonObject and message stay null, so the push
				// goes on to the customer check with the values from the extras.
				if(!data.isEmpty()) {
					try {
						jsonObject = new JSONObject(data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				//Check if the message is a valid message for this app
				if (jsonObject != null) {
					message = new Message(jsonObject);
					// A message with any other action ends handling here. It is never saved, and
					// no result code is set.
					if (!(message.getAction().equals(PUSH_ACTION_BOOK_DETAIL_PAGE) ||
							message.getAction().equals(PUSH_ACTION_BOOK_LIST) ||
							message.getAction().equals(PUSH_ACTION_EXTERNAL_URL) ||
							message.getAction().equals(PUSH_ACTION_GENRE_LIST) ||
							message.getAction().equals("text") ||
							message.getAction().equals(PUSH_ACTION_SEARCH))) {
						return;
					} else {
						pushId = new StringBuilder().append(message.getId()).toString();
						customerId = message.getCustomerId();
						// Saving happens before the customer check, so a valid message is stored
						// even if the push is later rejected for belonging to another customer.
						DatabaseHandler.saveMessage(customerId, data, true);
						LocalBroadcastManager.getInstance(AudiobooksApp.getAppInstance()).sendBroadcast(new Intent("DRAWER_UPDATE_UNREAD_MESSAGES"));
					}
				}
				//Make sure the message is being sent to the correct user
				if (customerId.equals(AudiobooksApp.getAppInstance().getCustomerId())) {
					if (action.equals(PUSH_ACTION_DOWNLOAD)) {
						L.i(new StringBuilder("------------------- downloading").append(intent.getExtras().toString()).toString());
						// A missing bookId becomes 0; a non-numeric value throws
						// NumberFormatException out of onReceive.
						int bookId = Integer.parseInt(intent.getExtras().getString("bookId", "0"));
						new NetworkBridge();
						// Requests the book details path with the id appended: bookId 42 adds
						// "/42" to the URI.
						APIRequest.connect(APIRequests.V2_BOOK_DETAILS).addToUri(new StringBuilder("/").append(bookId).toString()).fire(new APIWaiter(){

							@Override
							public void executionCompleted(@NonNull String uri, @NonNull JSONObject json, boolean fromCache, String tag) {
								//Process the version 2 response, save it to My Books
								L.iT("TJGCM", new StringBuilder("book details worked result = ").append(json.toString()).toString());
								JSONObject result = null;
								try {
									// If the reply has no "data" object it is dropped, and no
									// status is reported to the server.
									result = json.getJSONObject("data");
								} catch (JSONException e) {
									e.printStackTrace();
									return;
								}
								final Book book = new Book(result, AudiobooksApp.getAppInstance().getImageBaseUrl());
								//If the book was added successfully, give user an update on their notification bar and update push notification status
								if (YourBookHelper.addBook(book, true)) {
									AudiobooksApp.getAppInstance().addToMyBooks(book);
									Intent intent = new Intent(AudiobooksApp.getAppInstance(), ParentActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									// NEW_TASK is required here because the activity is started
									// from the application context, not from an activity.
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									AudiobooksApp.getAppInstance().startActivity(intent);
									sendDownloadNotification(book, context);
									updateActionableNotificationStatus(pushId, "accepted");
									AudiobookDownloader.startDownload(book, true);
								} else {
									updateActionableNotificationStatus(pushId, "failure");
								}
							}

							@Override
							public void executionError(@NonNull String uri, int errorCode) {
								L.iT("TJGCM", "book details error");
								//Tell the server that the status is 'error'
								updateActionableNotificationStatus(pushId, "error");
							}});

					}//End if statement for push action
					else if (message != null && message.getAction() != null) {
						// Each of the three categories is suppressed when its preference flag is
						// off; any other category always produces a notification.
						if	((message.getCategory().equals("promotional") && !AudiobooksApp.getAppInstance().getBooleanPreference("promotional_notifications_enabled"))
								|| (message.getCategory().equals("account") && !AudiobooksApp.getAppInstance().getBooleanPreference("account_notifications_enabled"))
								|| (message.getCategory().equals("news") && !AudiobooksApp.getAppInstance().getBooleanPreference("emergency_notifications_enabled"))) {
							return;
						}
						sendMessageNotification(message, context);
					}
					// The OK result is set only for the matching customer, and not after an early
					// return from the category filter.
					setResultCode(Activity.RESULT_OK);
				} else {
					//Tell the server that it was rejected
					updateActionableNotificationStatus(pushId, "rejected");
				}//End if statement for checking correct customerId
			}//End if statement for checking non-null extras
		}//End if statement for checking messageType
	}
}
