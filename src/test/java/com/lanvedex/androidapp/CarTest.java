/*
 * Car-screen tests: a simulated car connection switches the app to HMIParentActivity, and each
 * test drives its menus against the backend at backend.url, which defaults to a local port. Tests
 * either boot straight into the car with startInCar or first log in and play on the phone with
 * playOnPhone. The After hook disconnects the car, waits for the phone UI to come back and stops
 * the player, so each test starts with no car and no running book. Helpers fetch backend JSON,
 * type through the car keyboard's input box, tap list rows and read the message of the alert that
 * is showing.
 */
package com.lanvedex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.lanvedex.host.Device;
import com.lanvedex.host.HostRunner;
import com.lanvedex.standin.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The in-car screens (mySpin): HMIParentActivity and its fragments, run from the start with a car connected. */
@RunWith(HostRunner.class)
public class CarTest {

	/**
	 * Used by get for backend reads made outside the app.
	 */
	private static final String ROOT = System.getProperty("backend.url", "http://127.0.0.1:8089");
	/**
	 * Set by each test through startInCar, playOnPhone or Device.boot; the After hook reads it and
	 * skips the wait when it is still null.
	 */
	private Device device;

	@After
	public void disconnectTheCar() {
		MySpinServerSDK.sharedInstance().setConnected(false);
		if (device != null) {
			// Waits until the phone activity is back before the player is stopped and the next
			// test boots.
			device.runUntil(() -> !(device.current() instanceof HMIParentActivity), 10000);
		}
		if (MediaPlayerService.getBook() != null) {
			MediaPlayerService.stopPlayer(true, true, true);
		}
	}

	@Test
	public void connectingTheCarPutsThePlayingBookOnTopAndDisconnectingPausesItAndBringsThePhoneBack() throws Exception {
		playOnPhone(Device.signUp()[0]);
		// Connecting while a book plays must open the car screens on Now Playing with that book.
		MySpinServerSDK.sharedInstance().setConnected(true);
		assertTrue(device.runUntil(() -> device.current() instanceof HMIParentActivity
				&& device.screen().contains("The Fox Who Counted Clouds"), 20000));
		assertTrue(device.screen().contains("Now Playing"));
		device.click(R.id.hmi_icon_play);
		assertTrue(device.runUntil(MediaPlayerService::isPlaying, 10000));

		MySpinServerSDK.sharedInstance().setConnected(false);
		assertTrue(device.runUntil(() -> device.current() instanceof ParentActivity, 10000));
		// Disconnecting must pause playback rather than leave the book running on the phone.
		assertFalse(MediaPlayerService.isPlaying());
	}

	@Test
	public void featuredListsOpenTheirBooksAndABookOpensNowPlaying() {
		startInCar();
		// The first car screen is the disclaimer with its opt-out; Continue leads to the main
		// menu, which is limited for a logged-out user.
		assertTrue(device.screen(), device.screen().contains("Don't show this again"));
		device.click(R.id.hmi_button_continue);
		assertTrue(device.screen().contains("Limited Access"));
		// The car's lists are not fetched yet: the screen asks for them and fills in once they are stored.
		AudiobooksApp.getAppInstance().removePreference("STRING_splashCategoriesJLR");
		device.clickText("Featured");
		assertTrue(device.runUntil(() -> device.screen().contains("Road Trip Picks")
				&& device.screen().contains("Short Drives") && device.screen().contains("Best Sellers"), 20000));

		device.touchText("Road Trip Picks");
		assertTrue(device.runUntil(() -> device.screen().contains("Midnight at Copper Station"), 20000));
		assertTrue(device.screen().contains("Page 1 of 1"));
		// A one-page list: Next must leave the page counter unchanged.
		device.click(R.id.hmi_next_button);
		assertTrue(device.screen().contains("Page 1 of 1"));
		device.touchText("Midnight at Copper Station");
		assertTrue(device.runUntil(() -> device.screen().contains("Dorian Hale"), 10000));
		assertTrue(device.screen().contains("Now Playing"));
	}

	@Test
	public void browseListsTheGenresAndAGenreItsBooksPageByPage() {
		startInCar();
		device.click(R.id.hmi_button_continue);
		device.clickText("Browse");
		assertTrue(device.runUntil(() -> device.screen().contains("Biography & Memoir"), 20000));
		assertTrue(device.screen().contains("Non-Fiction") && device.screen().contains("Page 1 of 1"));

		device.touchText("Fiction");
		assertTrue(device.runUntil(() -> device.screen().contains("Page 1 of 2"), 20000));
		assertTrue(device.screen().contains("The Salt Road: A Novel"));
		// Fiction has two pages; Back on page 1 must stay on page 1 rather than leave the list.
		device.click(R.id.hmi_back_button);
		assertTrue(device.screen().contains("Page 1 of 2"));
		device.click(R.id.hmi_next_button);
		assertTrue(device.runUntil(() -> device.screen().contains("Page 2 of 2"), 20000));
		assertTrue(device.screen().contains("The Seventh Bell"));
		device.click(R.id.hmi_back_button);
		assertTrue(device.screen().contains("Page 1 of 2") && device.screen().contains("The Salt Road: A Novel"));
	}

	@Test
	public void genresThatALeaveOfTheAppStoppedLoadingLoadOnReturn() {
		startInCar();
		device.click(R.id.hmi_button_continue);
		// Browse is tapped (not cached yet) and the app is left before the genres come.
		APIVolleyRequest.clearCache();
		((HMIParentActivity) device.current()).hmi_browse_layout_clicked(null);
		// executePendingTransactions adds the fragment now, so its genre request is under way
		// before the app is left.
		device.current().getFragmentManager().executePendingTransactions();
		// leaveUntil with a condition that is never true keeps the app away for the full two
		// seconds while the request is in flight.
		device.leaveUntil(() -> false, 2000);
		assertTrue(device.screen(), device.runUntil(() -> device.screen().contains("Biography & Memoir"), 20000));
	}

	@Test
	public void searchTakesTheCarKeyboardsInputAndOpensTheResultsPageByPage() {
		startInCar();
		device.click(R.id.hmi_button_continue);
		device.clickText("Search");
		device.click(R.id.hmi_search_button);
		// An empty search is refused locally with an alert, before any request is made.
		assertEquals("Please enter a search term to proceed", dialog());
		device.clickText("OK");

		// type returns the phone-side box so later steps can fire its editor action and watch its
		// visibility.
		TextView keyboardInput = type("zzqx");
		assertTrue(device.screen().contains("zzqx"));
		device.click(R.id.hmi_search_button);
		assertTrue(device.runUntil(() -> "No results found".equals(dialog()), 20000));
		device.clickText("OK");

		type("the");
		// Searching with the keyboard's action key, passed as its IME action id, must work like
		// the search button.
		keyboardInput.onEditorAction(keyboardInput.getImeOptions());
		assertTrue(device.runUntil(() -> device.screen().contains("Page 1 of 2"), 20000));
		assertTrue(device.screen().contains("Search Results"));
		// The car hides its keyboard: the phone-side input box goes too.
		device.app.sendBroadcast(new Intent("com.bosch.myspin.intent.event.KEYBOARD_VISIBILITY_CHANGED")
				.putExtra("com.bosch.myspin.EXTRA_KEYBOARD_VISIBILITY", false));
		device.run(500);
		assertEquals(View.GONE, keyboardInput.getVisibility());
		// Next is tapped and the app is left before page 2 comes: back in the app, page 1 shows as it was.
		String firstPage = device.screen();
		// Clearing the cache forces page 2 over the network, so the request is still pending when
		// the app is left.
		APIVolleyRequest.clearCache();
		device.current().findViewById(R.id.hmi_next_button).performClick();
		device.leaveUntil(() -> false, 2000);
		// Leaving must neither clear nor half-update the list, so the whole screen text is
		// compared.
		assertEquals(firstPage, device.screen());
		device.click(R.id.hmi_next_button);
		assertTrue(device.runUntil(() -> device.screen().contains("Page 2 of 2"), 20000));
	}

	@Test
	public void myBooksPlaysATappedBookAfterTheCellularStreamingCheck() throws Exception {
		playOnPhone(Device.signUp()[0]);
		// Paused on the phone, so connecting shows Now Playing without playing.
		MediaPlayerService.pauseStatic();
		MySpinServerSDK.sharedInstance().setConnected(true);
		assertTrue(device.runUntil(() -> device.current() instanceof HMIParentActivity
				&& device.screen().contains("Now Playing"), 20000));
		device.click(R.id.back_button_layout);
		device.clickText("My Books");
		device.touchText("The Fox Who Counted Clouds");
		// A tap on a book in My Books first asks to turn cellular streaming on; Cancel must leave
		// the player stopped.
		assertEquals("Cellular streaming disabled, turn it on and continue?", dialog());
		device.clickText("Cancel");
		assertFalse(MediaPlayerService.isPlaying());

		device.touchText("The Fox Who Counted Clouds");
		// Yes turns the setting on and plays the book, and Now Playing then shows its author.
		device.clickText("Yes");
		assertTrue(device.runUntil(MediaPlayerService::isPlaying, 10000));
		assertTrue(device.screen().contains("Now Playing") && device.screen().contains("Rosa Lindqvist"));
	}

	@Test
	public void nowPlayingShowsTheBookAndItsControlsActOnTheSample() throws Exception {
		Device.audio(60000, 600000);
		startInCar();
		device.click(R.id.hmi_button_continue);
		device.clickText("Browse");
		assertTrue(device.runUntil(() -> device.screen().contains("Fiction"), 20000));
		device.touchText("Fiction");
		assertTrue(device.runUntil(() -> device.screen().contains("Page 1 of 2"), 20000));
		tapRow(3); // the abridged edition of The Clockmaker's Orbit
		String screen = device.screen();
		assertTrue(screen, screen.contains("The Clockmaker's Orbit") && screen.contains("Ines Calloway")
				&& screen.contains("Abridged"));
		// The panel is compared with the server's rating after rounding both, so a rating of 3.6
		// must show as 4.
		double rating = get("/api/v2/book/details/10004").getJSONObject("data").getDouble("rating");
		StarRatingPanel stars = (StarRatingPanel) device.current().findViewById(R.id.starRatingPanel1);
		assertEquals(Math.round(rating), Math.round(stars.getRating()));

		device.click(R.id.hmi_icon_play);
		device.clickText("Yes");
		assertTrue(device.runUntil(() -> MediaPlayerService.isPlaying() && device.screen().contains("00:01:00"), 10000));
		ViewGroup controls = (ViewGroup) device.current().findViewById(R.id.hmi_controls);
		// Child 2 of hmi_controls is expected to jump forward and child 0 to jump back, each by 30
		// seconds in these checks.
		controls.getChildAt(2).performClick();
		assertTrue(device.runUntil(() -> MediaPlayerService.getCurrentPosition() >= 30000, 5000));
		controls.getChildAt(0).performClick();
		assertTrue(device.runUntil(() -> MediaPlayerService.getCurrentPosition() < 30000, 5000));
		// The play icon toggles: the first tap pauses and the second resumes, both checked without
		// waiting.
		device.click(R.id.hmi_icon_play);
		assertFalse(MediaPlayerService.isPlaying());
		device.click(R.id.hmi_icon_play);
		assertTrue(MediaPlayerService.isPlaying());

		// Polled long enough for the sample to finish; the car then tells a logged-out user to log
		// in on the phone.
		assertTrue(state(), device.runUntil(() -> dialog() != null, 70000));
		assertEquals("You must disconnect your phone and log in to claim this title", dialog());
	}

	@Test
	public void playFullBookRedeemsACreditAndAFinishedSampleOffersOneTooWhileTheServerHasCredits() throws Exception {
		Device.audio(20000, 600000);
		String email = Device.signUp()[0];
		device = Device.boot();
		device.start();
		device.login(email, Device.PASSWORD);
		// One credit on the server, so the first redemption succeeds and a later one finds none.
		BackendServer.grantCredits(AudiobooksApp.getAppInstance().getCustomerId(), 1);
		String token = AudiobooksApp.getAppInstance().getStringPreference("token");
		MySpinServerSDK.sharedInstance().setConnected(true);
		assertTrue(device.runUntil(() -> device.current() instanceof HMIParentActivity
				&& device.screen().contains("Welcome to Audiobooks.com"), 20000));
		device.clickText("Browse");
		assertTrue(device.runUntil(() -> device.screen().contains("Fiction"), 20000));
		device.touchText("Fiction");
		assertTrue(device.runUntil(() -> device.screen().contains("Harbour of Glass"), 20000));
		device.touchText("Harbour of Glass");
		device.click(R.id.hmi_icon_play);
		device.clickText("Yes");
		assertTrue(state(), device.runUntil(() -> device.screen().contains("Play Full Book"), 10000));

		device.click(R.id.hmi_skip_sample_button);
		assertEquals("Use 1 Credit to listen to the whole book?", dialog());
		// OK is tapped and the app is left before the reply comes: the book is still redeemed and plays.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the click's queued work, so the redeem request is sent
		// before the app is left.
		shadowOf(Looper.getMainLooper()).idle();
		// leaveUntil keeps the app in the background until the Redeeming Credit progress dialog is
		// gone.
		assertTrue(device.leaveUntil(() -> !"Redeeming Credit...".equals(dialog()), 20000));
		assertTrue(device.runUntil(() -> MediaPlayerService.isPlaying() && !MediaPlayerService.isSample(), 20000));
		// The server's library confirms the redemption regardless of what the app shows.
		assertTrue(get("/api/v2/booklist/library?token=" + token).toString().contains("Harbour of Glass"));

		device.click(R.id.back_button_layout);
		// A second book, not owned, so it plays as a sample.
		device.touchText("The Salt Road: A Novel");
		device.click(R.id.hmi_icon_play);
		assertTrue(device.runUntil(() -> MediaPlayerService.isPlaying() && MediaPlayerService.isSample(), 20000));
		// When the sample ends the app offers the full book; Yes then OK try to redeem, and the
		// server, now out of credits, refuses.
		assertTrue(state(), device.runUntil(() -> dialog() != null, 30000));
		device.clickText("Yes");
		device.clickText("OK");
		assertTrue(device.runUntil(() -> "You have no credits left to get this book.".equals(dialog()), 20000));
	}

	@Test
	public void logOutFromTheMainMenuEndsTheSessionAndShowsTheSignInPrompt() throws Exception {
		String email = Device.signUp()[0];
		device = Device.boot();
		device.start();
		device.login(email, Device.PASSWORD);
		String token = AudiobooksApp.getAppInstance().getStringPreference("token");
		MySpinServerSDK.sharedInstance().setConnected(true);
		assertTrue(device.runUntil(() -> device.current() instanceof HMIParentActivity
				&& device.screen().contains("Welcome to Audiobooks.com"), 20000));
		device.clickText("Log Out");
		assertEquals("Are you sure you want to log out?", dialog());
		device.clickText("Cancel");
		assertTrue(AudiobooksApp.getAppInstance().isLoggedIn());

		device.clickText("Log Out");
		device.clickText("Yes");
		assertTrue(device.runUntil(() -> device.screen().contains("Don't show this again"), 10000));
		assertFalse(AudiobooksApp.getAppInstance().isLoggedIn());
		// The server is polled until the saved token gets a login status; request or parse errors
		// count as not yet.
		assertTrue(device.runUntil(() -> {
			try {
				return "login".equals(get("/api/v2/customer/info?token=" + token).getString("status"));
			} catch (Exception e) {
				return false;
			}
		}, 10000));
	}

	/** Launches the app with the car connected and waits for the car's first screen. */
	private void startInCar() {
		device = Device.boot();
		// The car is connected before launch so the app opens straight into the car activity.
		MySpinServerSDK.sharedInstance().setConnected(true);
		device.launch();
		// Waits until the fragment container exists and Continue shows, since the first screen
		// fills in after the activity starts.
		assertTrue(device.runUntil(() -> device.current() instanceof HMIParentActivity
				&& device.current().findViewById(R.id.hmi_main_fragment_container) != null
				&& device.screen().contains("Continue"), 20000));
	}

	/** Logs in on the phone (on Wi-Fi) and plays the customer's book there, as the driver did before connecting. */
	private void playOnPhone(String email) throws Exception {
		Device.audio(30000, 600000);
		device = Device.boot();
		device.wifi();
		device.start();
		device.login(email, Device.PASSWORD);
		device.own(10010);
		String token = AudiobooksApp.getAppInstance().getStringPreference("token");
		// Starts the player directly with the book's details from the server, without going
		// through the phone UI.
		MediaPlayerService.startMediaPlayerService(new Book(get("/api/v2/book/details/10010?token=" + token),
				AudiobooksApp.getAppInstance().getImageBaseUrl()));
		assertTrue(device.runUntil(MediaPlayerService::isPlaying, 20000));
	}

	private static JSONObject get(String path) throws Exception {
		try (InputStream in = new URL(ROOT + path).openStream()) {
			// Reads the whole body as UTF-8 JSON; any network or parse error is thrown to the
			// test.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Touches the search field, which hands the car keyboard's input to the phone-side box, and types. */
	private TextView type(String text) {
		View field = device.current().findViewById(R.id.hmi_search_edittext);
		long now = android.os.SystemClock.uptimeMillis();
		// A touch-down on the car's search field is what shows the phone-side input box, which the
		// next assert checks.
		field.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
		TextView input = (TextView) device.current().findViewById(R.id.hmi_parent_search_edittext);
		assertEquals(View.VISIBLE, input.getVisibility());
		// Text is set directly rather than sent as key events.
		input.setText(text);
		return input;
	}

	/** Taps the row at that position of the list on screen. */
	private void tapRow(int position) {
		ListView list = (ListView) device.current().findViewById(R.id.hmi_listview_book_list);
		// performItemClick calls the list's item click listener with the row's view; the pause
		// gives the opened screen time to load.
		list.performItemClick(list.getChildAt(position), position, 0);
		device.run(1500);
	}

	private String state() {
		// Diagnostic text for failed asserts: screen, player state, position and duration, sample
		// flag, stream URL and dialog.
		return device.screen() + " player " + MediaPlayerService.getMediaPlayerState() + " at " + MediaPlayerService.getCurrentPosition()
				+ " of " + MediaPlayerService.getDuration() + " sample " + MediaPlayerService.isSample() + " " + MediaPlayerService.getStreamUrl()
				+ " dialog " + dialog();
	}

	/** The message of the dialog on screen, null when none shows. */
	private static String dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing AlertDialog counts, so one dismissed earlier reads as null.
		if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
			return null;
		}
		// The message comes from Robolectric's ShadowAlertDialog; String.valueOf turns a null
		// message into the text null.
		return String.valueOf(((ShadowAlertDialog) Shadow.extract(dialog)).getMessage());
	}
}
