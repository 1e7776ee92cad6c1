/*
 * Exercises the app's push messages end to end on a device run on the host. Each test starts a
 * device and usually logs in, then pushes messages the backend server knows by id as broadcasts.
 * It waits on the device's clock for notifications and then drives the message centre through row
 * and tapRow. It checks what the app sent back to the server through reported. runUntil returns
 * whether its condition came true in time, and every call is asserted, so a timeout fails the
 * test.
 */
package com.lanvedex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvedex.host.Device;
import com.lanvedex.host.HostRunner;
import com.lanvedex.standin.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The qualifiers fix the screen at 411 by 731 dp, so every run lays out the message list at the
 * same size; row only searches rows the list has as child views.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class MessagesTest {

	/**
	 * Every push intent uses this action; push also pins the app's package on it, so only the
	 * app's own receivers get it.
	 */
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * Returns the device on whatever screen a finished login leaves it.
	 */
	private static Device loggedIn(String email, String password) {
		Device device = Device.started();
		device.login(email, password);
		return device;
	}

	/** The push service's delivery of a broadcast to the manifest's GCMBroadcastReceiver. */
	private static void push(Device device, Intent push) {
		// setPackage changes and returns the caller's own intent, so the intent passed in is now
		// bound to the app's package too.
		device.app.sendBroadcast(push.setPackage(device.app.getPackageName()));
	}

	private static void push(Device device, int messageId) {
		// The backend server's JSON for that message id goes in as the "data" extra, the same
		// payload the message centre later lists.
		push(device, new Intent(RECEIVE).putExtra("data", BackendServer.message(messageId)));
	}

	/**
	 * The pushId comes back in the "statuses" report as "pushId:accepted" or "pushId:rejected",
	 * which is how the tests tell what the app did with a download push.
	 */
	private static Intent downloadPush(String customerId, String bookId, String pushId) {
		return new Intent(RECEIVE).putExtra("action", "download").putExtra("customerId", customerId)
				.putExtra("bookId", bookId).putExtra("pushId", pushId);
	}

	private static ShadowNotificationManager notifications(Device device) {
		// A fresh shadow is fetched on every call, so conditions polled inside runUntil see
		// notifications posted since the last poll.
		return shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** What the stand-in holds under that key of what the app reported for the customer. */
	private static String reported(String customerId, String key) {
		try {
			// Any failure here (nothing reported yet, the key missing, JSON that does not parse)
			// is rethrown as an AssertionError.
			return new JSONObject(BackendServer.reported(customerId)).get(key).toString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The row of the message list with that title. */
	private static View row(Device device, String title) {
		// Only the current activity's list is searched, and only rows it has laid out, so a
		// message scrolled out of view is reported as missing.
		ListView list = (ListView) device.current().findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.message_title)).getText().toString().equals(title)) {
				return list.getChildAt(i);
			}
		}
		// The failure message carries the whole screen dump, so a wrong title shows what was
		// listed instead.
		throw new AssertionError("no row \"" + title + "\" on\n" + device.screen());
	}

	/** Taps that row, as a user does. */
	private static void tapRow(Device device, String title) {
		View row = row(device, title);
		ListView list = (ListView) row.getParent();
		// The click goes through the AdapterView with the row's position and id, the same route a
		// real tap takes, so the list's item listener runs.
		list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list.getPositionForView(row)));
		// One second of device time lets the opened message's screen start before the caller reads
		// it.
		device.run(1000);
	}

	@Test
	public void pushedMessagesAreNotifiedAndATapOpensThatMessageThroughTheSplash() throws Exception {
		Device device = loggedIn("alice.reader@example.com", "listen123");
		device.click(R.id.settings_menu_item);
		device.click(R.id.toggle_promotional);
		push(device, 7002);
		push(device, 7001);
		// Each notification is posted under its message id, so getNotification(7002) on the next
		// line finds the first push.
		assertTrue(device.runUntil(() -> notifications(device).size() == 2, 60000));
		Notification first = notifications(device).getNotification(7002);
		assertEquals("A book picked for you", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// Sending the notification's content intent is what a tap on it does; the splash must come
		// first, then the message's text, and finally the app must report 7002 as read.
		first.contentIntent.send();
		assertTrue(device.runUntil(() -> device.current() instanceof SplashActivity, 5000));
		assertTrue(device.runUntil(() -> device.screen().contains("Listeners who liked The Salt Road"), 60000));
		assertTrue(device.runUntil(() -> reported("20001", "read").contains("7002"), 60000));
	}

	@Test
	public void aDownloadPushAddsTheBookAndDownloadsItAndTheRegistrationIdIsSent() throws Exception {
		Device device = loggedIn("alice.reader@example.com", "listen123");
		device.click(R.id.settings_menu_item);
		device.click(R.id.toggle_download_offline);
		device.click(R.id.toggle_cell_download);
		// The registration broadcast delivers "reg-issue-8", which must later appear as the gcmId
		// in the device report.
		push(device, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-issue-8"));
		push(device, downloadPush("20001", "10001", "dl-8"));

		// Both conditions are polled together, because the accepted status and the notification
		// may arrive in either order.
		assertTrue(device.runUntil(() -> reported("20001", "statuses").contains("dl-8:accepted")
				&& notifications(device).getNotification(GCMBroadcastReceiver.NOTIFICATION_ID) != null, 60000));
		assertEquals("Added The Salt Road: A Novel to your books",
				notifications(device).getNotification(GCMBroadcastReceiver.NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The added book is looked up in YourBookHelper's list by id; get() throws if the download
		// push did not add it.
		Book book = YourBookHelper.getYourBooks().stream().filter(b -> b.getBookId() == 10001).findFirst().get();
		// The download is given up to two minutes, longer than any other wait here.
		assertTrue(device.runUntil(() -> AudiobookDownloader.getBookStatus(book) == AudiobookDownloader.PROGRESS_COMPLETED, 120000));
		assertTrue(reported("20001", "device").contains("\"gcmId\":\"reg-issue-8\""));
		AudiobookDownloader.getLocalFileForBook(book).delete(); // the device's storage outlives the test
	}

	@Test
	public void theOlderPushPathShowsItsNotificationThatOpensTheApp() throws Exception {
		Device device = Device.started();
		// The service is started directly with a plain "message" extra instead of a broadcast, and
		// its notification is posted under id 0.
		device.service(new Intent(RECEIVE).setClass(device.app, GCMIntentService.class).putExtra("message", "Two new books are out"));
		assertTrue(device.runUntil(() -> notifications(device).getNotification(0) != null, 60000));
		Notification notification = notifications(device).getNotification(0);
		assertEquals("Two new books are out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The activity before the tap is kept so the wait below needs a different ParentActivity,
		// not the one already showing.
		Activity before = device.current();
		notification.contentIntent.send();
		assertTrue(device.runUntil(() -> device.current() != before && device.current() instanceof ParentActivity, 60000));
	}

	@Test
	public void pushesForAnotherCustomerOfASwitchedOffCategoryOrAnUnknownActionShowNothing() throws Exception {
		Device device = loggedIn("alice.reader@example.com", "listen123");
		push(device, 7006);
		push(device, 7004);
		push(device, new Intent(RECEIVE).putExtra("data",
				new JSONObject(BackendServer.message(7005)).put("messageId", 7098).put("subCategoryName", "quiz").toString()));
		push(device, downloadPush("20003", "10010", "dl-other-8"));

		// Waiting for both rejections alone is not enough; the extra two seconds let any late
		// notification appear before the count of zero is checked.
		assertTrue(device.runUntil(() -> reported("20001", "statuses").contains("7006:rejected")
				&& reported("20001", "statuses").contains("dl-other-8:rejected"), 60000));
		device.run(2000);
		assertEquals(0, notifications(device).size());
		device.click(R.id.messages_menu_item);
		String screen = device.screen();
		assertTrue(screen, screen.contains("Your account"));
		assertFalse(screen, screen.contains("Sign-up page") || screen.contains("Looking for mysteries?"));
	}

	@Test
	public void theMessageCentreListsAgesAndReadMarksAndTheDrawerCountFollows() throws Exception {
		Device device = loggedIn("alice.reader@example.com", "listen123");
		push(device, 7003);
		push(device, 7004);
		TextView count = (TextView) device.current().findViewById(R.id.unread_messages);
		assertTrue(device.runUntil(() -> count.getVisibility() == View.VISIBLE && count.getText().toString().equals("2"), 5000));

		device.click(R.id.messages_menu_item);
		// Whole days between now in seconds and that fixed value; at 1426286400 seconds,
		// (1426286400 − 1426200000) / 86400 = 1, so the row must read "1d".
		long days = (System.currentTimeMillis() / 1000 - 1426200000) / 86400;
		assertEquals(days + "d", ((TextView) row(device, "Explore Science Fiction").findViewById(R.id.time_received)).getText().toString());
		// Opening "Your account" marks it read, which drops the drawer count from 2 to 1 and
		// switches its row to the open icon.
		tapRow(device, "Your account");
		device.click(R.id.messages_menu_item);
		assertEquals("1", count.getText().toString());
		assertEquals(R.drawable.icon_message_open, icon(row(device, "Your account")));
		assertEquals(R.drawable.icon_message_unopen, icon(row(device, "Explore Science Fiction")));

		JSONObject untitled = new JSONObject(BackendServer.message(7001)).put("messageId", 7097); // a message without a subject
		untitled.remove("subject");
		push(device, new Intent(RECEIVE).putExtra("data", untitled.toString()));
		push(device, 7001);
		// The count was 1 before these two pushes and must reach 2, not 3, so only one of them,
		// either the subject-less message or the repeated 7001, adds to it.
		assertTrue(device.runUntil(() -> count.getText().toString().equals("2"), 5000));
	}

	private static int icon(View row) {
		// The shadow records which drawable resource the icon was created from, so the result
		// compares directly with R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(R.id.mail_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void openingAMessageMarksItReadAndItsActionOpensTheBookListOrOnAFreshStartTheGenreItNames() throws Exception {
		// Genre keeps a static map that earlier tests in the same process may have filled;
		// clearing it makes the genre lookups below start empty.
		java.lang.reflect.Field known = Genre.class.getDeclaredField("map"); // a fresh process knows no genres yet
		known.setAccessible(true);
		((java.util.Map<?, ?>) known.get(null)).clear();
		Device device = loggedIn("alice.reader@example.com", "listen123");
		push(device, 7001);
		push(device, 7002);
		push(device, 7003);
		// Text replacement turns 7003 into message 7903 with genre "999" and a new title, leaving
		// every other field as 7003 has it.
		push(device, new Intent(RECEIVE).putExtra("data", BackendServer.message(7003).replace("7003", "7903")
				.replace("\"102\"", "\"999\"").replace("Explore Science Fiction", "Explore Elsewhere")));
		device.run(1000);
		device.click(R.id.messages_menu_item);
		tapRow(device, "New arrivals are in");
		assertTrue(device.runUntil(() -> reported("20001", "read").contains("7001"), 60000));

		// The message's action link must open the New Arrivals list with its books loaded.
		device.click(R.id.visit_web_link);
		assertTrue(device.screen(), device.runUntil(() -> device.screen().startsWith("[ParentActivity] New Arrivals")
				&& device.screen().contains("The Clockmaker's Orbit"), 60000));

		device.click(R.id.messages_menu_item);
		tapRow(device, "Explore Science Fiction");
		device.click(R.id.visit_web_link);
		assertTrue(device.screen(), device.runUntil(() -> device.screen().contains("Stars Beneath the Ice")
				&& device.screen().contains("The Mapless Sea"), 10000));
		// Biography & Memoir must not be on this genre's screen, so it appearing after the next
		// tap comes from the unknown genre alone.
		assertFalse(device.screen(), device.screen().contains("Biography & Memoir"));
		device.click(R.id.messages_menu_item);
		tapRow(device, "Explore Elsewhere"); // a genre id the server's genres do not hold
		device.click(R.id.visit_web_link);
		assertTrue(device.screen(), device.runUntil(() -> device.screen().contains("Biography & Memoir"), 10000));
	}

	@Test
	public void archivingAMessageMovesItToTheArchivedList() {
		Device device = loggedIn("alice.reader@example.com", "listen123");
		push(device, 7004);
		push(device, 7005);
		device.run(1000);
		device.click(R.id.messages_menu_item);
		tapRow(device, "Looking for mysteries?");
		// Archiving must reach the server and remove the row from the centre, while "Your account"
		// stays.
		device.click(R.id.archive_layout_button);
		assertTrue(device.runUntil(() -> reported("20001", "archived").contains("7005"), 60000));
		String centre = device.screen();
		assertTrue(centre, centre.contains("Your account") && !centre.contains("Looking for mysteries?"));

		device.click(R.id.archived_messages_dock);
		assertTrue(device.screen().startsWith("[ParentActivity] Archived Messages"));
		tapRow(device, "Looking for mysteries?");
		// An already archived message hides its archive button.
		assertFalse(device.current().findViewById(R.id.archive_layout_button).isShown());
	}

	@Test
	public void theShareButtonStartsTheGooglePlusShareOrOffersTheStoreWithoutThatApp() {
		Device device = loggedIn("alice.reader@example.com", "listen123");
		push(device, 7002);
		device.run(1000);
		device.click(R.id.messages_menu_item);
		tapRow(device, "A book picked for you");
		device.current().findViewById(R.id.google_plus_button).performClick();
		// With no check on activities, the share intent is recorded as started even though nothing
		// resolves it.
		Intent share = shadowOf(device.app).getNextStartedActivity();
		assertEquals("com.google.android.apps.plus", share.getPackage());
		assertEquals("Lanterns Over Veldmoor is my next listen.", share.getStringExtra(Intent.EXTRA_TEXT));

		// From here, starting an activity that nothing resolves throws, so the second press finds
		// no share app and takes the path that offers the store instead.
		shadowOf(device.app).checkActivities(true);
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.plus"));
		ResolveInfo storeApp = new ResolveInfo();
		storeApp.activityInfo = new ActivityInfo();
		storeApp.activityInfo.packageName = "com.android.vending";
		storeApp.activityInfo.name = "Store";
		// Only the store intent is given a resolving activity, so accepting the offer can start
		// it.
		shadowOf(device.app.getPackageManager()).addResolveInfoForIntent(store, storeApp);
		device.current().findViewById(R.id.google_plus_button).performClick();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) offer.findViewById(R.id.dialog_message)).getText().toString().contains("Play Store"));
		// button_1 accepts the offer; the started intent must carry the same store address as the
		// registered one.
		offer.findViewById(R.id.button_1).performClick();
		assertEquals(store.getData(), shadowOf(device.app).getNextStartedActivity().getData());
	}
}
