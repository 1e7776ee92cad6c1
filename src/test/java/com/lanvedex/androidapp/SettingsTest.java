/*
 * Robolectric tests, run by HostRunner, that drive the app through a booted Device the way a user
 * would and check settings, the tutorial, customer service, feedback, search-box commands, a
 * dialog activity and the offline drawer. Most tests first call start, which clears the app's
 * launch statics and dismisses the tutorial; some then sign a customer up through BackendServer.
 * The helpers pick views on device.current(), wait with run or runUntil, and read results from
 * views, toasts, dialogs, notifications and the preferences of the shared AudiobooksApp instance.
 */
package com.lanvedex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.lanvedex.host.Device;
import com.lanvedex.host.HostRunner;
import com.lanvedex.standin.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

@RunWith(HostRunner.class)
public class SettingsTest {

	/**
	 * JUnit makes a new instance for each test method, so each test boots its own Device here.
	 */
	private final Device device = Device.boot();
	/**
	 * Taken once per test instance and used to read and write preferences directly, bypassing the
	 * screens.
	 */
	private final AudiobooksApp app = AudiobooksApp.getAppInstance();

	/** Launches the app as a new process would (statics of an earlier test's run cleared), so the splash hands over once. */
	private void launch() {
		AudiobooksApp.splashShown = false;
		AudiobooksApp.V2_STARTUP_COMPLETED = false;
		MediaPlayerService.splashShown = false;
		device.start();
		// runUntil's result is ignored, so a launch that never shows the tutorial text within 5000
		// ms is not caught here; the first assertion that follows fails instead.
		device.runUntil(() -> device.screen().contains("Start Tutorial"), 5000);
	}

	/** Launches the app and closes the first-launch tutorial, as a user does. */
	private void start() {
		launch();
		device.clickText("Close");
	}

	/** Signs a new customer up on the stand-in's sign-up page and logs in as them; returns the customer id. */
	private String signUpAndLogIn() throws Exception {
		// Index 0 is the login name and index 1 the customer id that BackendServer's plan, credit
		// and message calls take.
		String[] customer = Device.signUp();
		device.login(customer[0], Device.PASSWORD);
		return customer[1];
	}

	/** Opens the toolbar's search field, types the words and presses the keyboard's search key. */
	private void search(String words) {
		// The cast fails unless the screen in front is a ParentActivity, which owns the toolbar's
		// search item.
		ParentActivity activity = (ParentActivity) device.current();
		activity.mSearchMenuItem.expandActionView();
		// Gives the expanded action view 300 ms to lay out before its text field is looked up.
		device.run(300);
		TextView field = (TextView) activity.findViewById(R.id.txt_search_action_bar);
		field.requestFocus();
		shadowOf(activity).setCurrentFocus(field); // the window's focus, which Robolectric does not track
		field.setText(words);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// One simulated second for the search or command to act, so callers can assert on toasts,
		// logs or the new screen straight after.
		device.run(1000);
	}

	private String text(int id) {
		return ((TextView) device.current().findViewById(id)).getText().toString();
	}

	/**
	 * Joins title and message with " / ", which is the form the tests' expected strings are
	 * written in.
	 */
	private static String dialogText(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.dialog_title)).getText() + " / "
				+ ((TextView) dialog.findViewById(R.id.dialog_message)).getText();
	}

	/** Taps a dialog's button as a user does; the dialog is then gone. */
	private void tap(Dialog dialog, int buttonId) {
		dialog.findViewById(buttonId).performClick();
		device.run(500);
	}

	/**
	 * A null previous accepts any showing dialog; passing the last dialog makes the wait skip it.
	 * After 15000 ms it returns whatever dialog is latest, so a missing dialog shows up as a
	 * failed text check.
	 */
	private Dialog nextDialog(final Dialog previous) {
		device.runUntil(() -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			return latest != null && latest != previous && latest.isShowing();
		}, 15000);
		return ShadowDialog.getLatestDialog();
	}

	/** A push of the stand-in's message, addressed to the customer, through the manifest's receiver. */
	private void push(int messageId, String customerId) {
		// Every quoted 20001 in the message is swapped for the quoted customer id before the
		// intent is sent with no receiver permission.
		device.app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("data", BackendServer.message(messageId).replace("\"20001\"", "\"" + customerId + "\"")), null);
		device.run(500);
	}

	@Test
	public void settingsKeepEachToggleLetTheNotificationsThroughAndShowTheSubscription() throws Exception {
		// Set before start, so the device reports telephony from the first screen on.
		shadowOf(device.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		start();
		String customerId = signUpAndLogIn();
		BackendServer.setPlan(customerId, "credit");
		BackendServer.grantCredits(customerId, 3);
		device.click(R.id.settings_menu_item);
		// The screen dump is the failure message, showing what was on screen if the credits panel
		// never appeared.
		assertTrue(device.screen(), device.runUntil(() -> device.current().findViewById(R.id.credits_layout).isShown(), 15000));
		assertEquals("Active", text(R.id.txt_account_status));
		assertEquals("3", text(R.id.txt_credits_available));
		// Only the date's shape is checked, for example 05/14/2031, since its value depends on
		// today's date.
		assertTrue(text(R.id.txt_next_credit), text(R.id.txt_next_credit).matches("\\d\\d/\\d\\d/\\d{4}"));
		assertEquals("Version 1.0", text(R.id.txt_version));

		// Each of the eight toggles is clicked once and all are expected checked afterwards, so
		// the test relies on every one starting off after a fresh launch.
		int[] toggles = {R.id.toggle_download_offline, R.id.toggle_cell_download, R.id.toggle_cell_streaming,
				R.id.toggle_gestures, R.id.toggle_promotional, R.id.toggle_account, R.id.toggle_emergency,
				R.id.toggle_instacredit};
		for (int toggle : toggles) {
			device.click(toggle);
		}
		// Reopening settings makes the toggles show what was stored rather than their in-memory
		// state.
		device.click(R.id.settings_menu_item);
		for (int toggle : toggles) {
			assertTrue(device.app.getResources().getResourceEntryName(toggle),
					((CustomToggleButton) device.current().findViewById(toggle)).isChecked());
		}
		// The same order as the toggles array: the preference key each toggle writes.
		for (String key : new String[] {"downloadOffline", "downloadCellular", "streamCellular", "gestures_enabled",
				"promotional_notifications_enabled", "account_notifications_enabled", "emergency_notifications_enabled",
				"instacredit_enabled"}) {
			assertTrue(key, app.getBooleanPreference(key));
		}

		// The push receiver reads the notification toggles: a promotion shows while they allow it, and not after.
		NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		push(7001, customerId);
		// Message 7001 must produce exactly one notification while promotional notifications are
		// on.
		assertTrue(device.runUntil(() -> shadowOf(notifications).size() == 1, 15000));
		device.click(R.id.toggle_promotional);
		push(7002, customerId);
		// Two seconds give message 7002 time to appear if the receiver wrongly let it through; the
		// count must stay at 1.
		device.run(2000);
		assertEquals(1, shadowOf(notifications).size());

		// A subscription request the server refuses says why and leaves the loading state for the details kept.
		app.setStringPreference("token", "");
		device.click(R.id.featured_menu_item);
		// Leaving and reopening settings forces a fresh subscription request, now refused.
		device.click(R.id.settings_menu_item);
		assertTrue(device.runUntil(() -> "Please log in first.".equals(ShadowToast.getTextOfLatestToast()), 15000));
		assertTrue(device.screen(), device.runUntil(() -> device.current().findViewById(R.id.subscription_main_layout).isShown()
				&& !device.current().findViewById(R.id.loading_subscription_details_layout).isShown(), 5000));
		// The 3 credits loaded earlier remain on screen after the refusal.
		assertEquals("3", text(R.id.txt_credits_available));
	}

	@Test
	public void tutorialShowsOnTheFirstLaunchClosesOnItsLastPageAndSettingsShowsItAgain() {
		launch();
		// The same view object is checked after the tutorial is reopened from settings.
		View tutorial = device.current().findViewById(R.id.tutorial_container);
		assertTrue(tutorial.isShown());
		walkThroughTutorial();
		assertFalse(tutorial.isShown());

		device.click(R.id.settings_menu_item);
		device.click(R.id.tutorial_layout);
		assertTrue(tutorial.isShown());
		walkThroughTutorial();
		assertFalse(tutorial.isShown());
	}

	/** Taps Next on the page in view until the pager has gone; Robolectric draws no frames, so each one's scroll step is run here. */
	private void walkThroughTutorial() {
		ViewPager pager = (ViewPager) device.current().findViewById(R.id.tutorial_viewPager);
		// Stops after one tap per page or as soon as the pager is hidden, so a four-page tutorial
		// takes at most four taps, the last page's Next closing it.
		for (int pages = 0; pages < pager.getAdapter().getCount() && pager.isShown(); pages++) {
			for (int i = 0; i < pager.getChildCount(); i++) {
				// The page whose left edge equals the pager's scroll offset is the one in view;
				// only its Next button is tapped.
				if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
					pager.getChildAt(i).findViewById(R.id.next_button).performClick();
					break;
				}
			}
			// 60 frames of 16 ms each give 960 ms of simulated time per page, enough for the
			// scroll to settle before the next page is looked for.
			for (int frame = 0; frame < 60; frame++) {
				device.run(16);
				pager.computeScroll();
			}
		}
	}

	@Test
	public void customerServiceDialsWhereTheDeviceCanCallAndMailsTheDetails() throws Exception {
		start();
		String customerId = signUpAndLogIn();
		device.click(R.id.customer_service_menu_item);
		assertTrue(device.screen(), device.screen().contains("Mon-Fri 8am-8pm, Sat-Sun 10am-6pm"));

		device.current().findViewById(R.id.cs_call_layout).performClick();
		// Without the telephony feature the call row must only show a toast.
		device.run(100);
		assertEquals("This device cannot make phone calls.", ShadowToast.getTextOfLatestToast());
		shadowOf(device.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		device.current().findViewById(R.id.cs_call_layout).performClick();
		Intent dial = shadowOf(device.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:18005550100", dial.getDataString());

		device.current().findViewById(R.id.cs_email_layout).performClick();
		// The started intent wraps the mail intent in its EXTRA_INTENT, as a chooser does.
		Intent mail = shadowOf(device.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString().startsWith("mailto:"));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("App Version: " + app.getAppVersion()) && body.contains("OS Version: 35")
				&& body.contains("Customer Id: " + customerId) && body.contains("Device Model: "));
	}

	@Test
	public void feedbackFromTheSearchBoxIsSentAndTheSubmittedDialogClosesIt() {
		start();
		search("displayfeedback");
		Activity form = device.current();
		assertTrue(form instanceof FeedbackActivity);
		device.type(R.id.txt_name, "Sam Setter");
		device.type(R.id.txt_email, "sam@example.com");
		device.clickText("Submit");
		// Name and e-mail are filled but the feedback text is not, so the first submit must fail.
		Dialog error = nextDialog(null);
		assertEquals("There was a problem submitting your feedback. / Please fill in your name, e-mail address and feedback.",
				dialogText(error));
		tap(error, R.id.button_1);
		// Dismissing the error leaves the form open for correction.
		assertFalse(form.isFinishing());

		device.type(R.id.txt_feedback, "The narrators are lovely.");
		device.clickText("Submit");
		// Waiting for a dialog other than the error keeps the old one from passing as the result.
		Dialog submitted = nextDialog(error);
		assertEquals("Thank You / Your feedback has been submitted.", dialogText(submitted));
		tap(submitted, R.id.button_1);
		assertTrue(form.isFinishing());
	}

	@Test
	public void searchBoxCommandsAreRunByTheAppInsteadOfSearched() throws Exception {
		start();
		File books = app.getExternalDirectory("books");
		new File(books, "10001").mkdirs();
		// A 100-byte file at books/10001/10001.mp3 gives showfiles a known line to report and
		// Clear-Downloads something to delete.
		Files.write(new File(books, "10001/10001.mp3").toPath(), new byte[100]);

		search("  ");
		assertEquals("Please enter a search term", ShadowToast.getTextOfLatestToast());
		search("showfiles");
		assertEquals("Files: 10001/10001.mp3 (100)\n", ShadowToast.getTextOfLatestToast());
		search("Clear-Downloads");
		assertFalse(new File(books, "10001/10001.mp3").exists());
		search("shortsleep");
		long left = app.getSleepExpiry() - System.currentTimeMillis();
		// A remaining time between 50000 and 60000 ms shows a one-minute timer started just before
		// this check.
		assertTrue(left > 50000 && left <= 60000);
		assertEquals(1, app.getIntPreference("sleepTimerDelay"));
		app.cancelSleepTimer(); // its timer thread would otherwise stop the player of a later test
		search("screensize");
		assertTrue(ShadowToast.getTextOfLatestToast().matches("Screen Resolution: \\d+:\\d+"));
		search("memoryState");
		assertFalse(ShadowLog.getLogsForTag("TJMEMORY").isEmpty());
		search("showstrings");
		assertFalse(ShadowLog.getLogsForTag("TJSETTINGS").isEmpty());
		search("systemGC");
		// The title stays on Featured Books, so systemGC leaves the current screen as it was.
		assertEquals("Featured Books", device.current().getTitle().toString());

		device.click(R.id.settings_menu_item);
		search("showfeatured");
		assertTrue(device.screen(), device.runUntil(() -> device.screen().contains("Staff Picks"), 15000));
		search("sampleDialog");
		Dialog sample = nextDialog(null);
		assertTrue(dialogText(sample), dialogText(sample).startsWith("Enjoying the sample?"));
		tap(sample, R.id.button_2);
	}

	@Test
	public void twostepreviewCountsTowardsTheReviewPromptWhoseNotReallyOpensTheFeedbackForm() {
		start();
		// Searches at most ten times and stops as soon as any dialog exists, so a count of 10 with
		// a dialog shown means the prompt came on the tenth search.
		for (int i = 0; i < 10 && ShadowDialog.getLatestDialog() == null; i++) {
			search("twostepreview");
		}
		Dialog review = ShadowDialog.getLatestDialog();
		assertEquals(10, app.getIntPreference("review_resume_count"));
		assertEquals("Audiobooks / Are you enjoying the app?", dialogText(review));
		// The second button, not the first, leads to the feedback form.
		tap(review, R.id.button_2);
		assertTrue(device.current() instanceof FeedbackActivity);
	}

	@Test
	public void dialogActivityShowsTheTitleAndMessageOfItsExtrasAndOkClosesIt() {
		// device.start returns the launched activity so its finishing state can be checked after
		// OK.
		Activity activity = device.start(new Intent(device.app, DialogActivity.class)
				.putExtra("title", "Storage").putExtra("message", "The card is full."));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Storage / The card is full.", dialogText(dialog));
		tap(dialog, R.id.button_1);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aLostConnectionLeavesTheOfflineDrawerAndYourBooksAndItsReturnTheFullDrawer() {
		start();
		ConnectivityManager connectivity = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		int[] online = {R.id.featured_menu_item, R.id.browse_menu_item, R.id.menu_login, R.id.menu_signup};

		// A disconnected Wi-Fi network is set first and the connectivity broadcast sent, as the
		// system would on a lost connection.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		device.run(1000);
		assertEquals("Your Books", device.current().getTitle().toString());
		for (int id : online) {
			assertEquals(View.GONE, device.current().findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, device.current().findViewById(R.id.your_books_menu_item).getVisibility());

		// The same broadcast with a connected network must bring the online items back.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		device.run(1000);
		for (int id : online) {
			assertEquals(View.VISIBLE, device.current().findViewById(id).getVisibility());
		}
	}
}
