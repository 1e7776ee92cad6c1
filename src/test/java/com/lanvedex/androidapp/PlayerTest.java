/*
 * Drives the audiobook player on a device run on the host. Each test boots a device, chooses its
 * network, registers each audio source with its length in milliseconds and starts the app. It then
 * opens a book's details through openBook and presses Play. Assertions read MediaPlayerService's
 * static state, the screen, notifications, widgets and the bookmark the backend holds. The
 * player's statics outlive a test, so boot and stopPlaybackAndLeave bracket each one. The helpers
 * below act as a user would (tap, drag, seekBarTo, press, tapDialog), read the screen (find,
 * texts, dialogs) and query the backend over HTTP (get, lastPlayed).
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
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvedex.host.Device;
import com.lanvedex.host.HostRunner;
import com.lanvedex.standin.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(HostRunner.class)
public class PlayerTest {

	/**
	 * The backend.url system property can override it; every stream URL asserted and every API
	 * call in these tests is built on it.
	 */
	static final String ROOT = System.getProperty("backend.url", "http://127.0.0.1:8089");

	private Device device;

	@Before
	public void boot() {
		// The app is only booted here; each test calls start itself, after setting the network and
		// the audio it needs.
		device = Device.boot();
	}

	/** The player's and the app's statics outlive a test: playback stops and the app is left, as its own code does it. */
	@After
	public void stopPlaybackAndLeave() {
		MediaPlayerService.stopPlayer(true, true, true);
		device.close();
	}

	@Test
	public void playOnDetailsStreamsAnOwnedBookFromItsBookmarkAndASampleOfAnotherIntoBarAndPlayer() {
		device.wifi();
		// 33120 seconds is 9 h 12 min, which the player must show as "09:12:00".
		Device.audio(ROOT + "/audio/10001.mp3", 33120 * 1000);
		Device.audio(ROOT + "/audio/sample/10002.mp3", 20000);
		device.start();
		device.login("alice.reader@example.com", "listen123");
		openBook("The Salt Road: A Novel");
		// The bookmark is read from the server before Play, so playback must begin at or after it;
		// at mark 125 the position text must start with "02:".
		int mark = lastPlayed(10001);
		play();
		assertTrue(device.runUntil(() -> MediaPlayerService.getCurrentPositionSeconds() >= mark
				&& text(R.id.txt_current_position).startsWith(String.format("%02d:", mark / 60)), 10000));
		assertFalse(MediaPlayerService.isSample());
		assertTrue(MediaPlayerService.getStreamUrl().endsWith("/10001.mp3"));
		assertEquals("09:12:00", text(R.id.txt_total_duration));
		assertEquals("The Salt Road: A Novel", text(R.id.now_playing_title));
		assertEquals("Mara Ellison", text(R.id.now_playing_author));
		// Both the bar's cover and the details' cover must have loaded a real image, not the
		// placeholder.
		assertTrue(device.runUntil(() -> cover(R.id.now_playing_cover) && cover(R.id.book_cover), 5000));

		openBook("Harbour of Glass");
		play();
		// Harbour of Glass is not owned, so its sample plays; its 20000 ms must show as "00:20".
		assertTrue(device.runUntil(() -> MediaPlayerService.isPlaying() && "00:20".equals(text(R.id.txt_total_duration)), 10000));
		assertTrue(MediaPlayerService.isSample());
		assertEquals(ROOT + "/audio/sample/10002.mp3", MediaPlayerService.getStreamUrl());
		assertEquals("Harbour of Glass", text(R.id.now_playing_title));
		assertTrue(device.runUntil(() -> device.screen().contains("Play Full Audiobook"), 3000));
	}

	@Test
	public void aDownloadedBookPlaysFromItsFileEvenOnMobileData() throws Exception {
		device.start();
		device.login("alice.reader@example.com", "listen123");
		openBook("The Salt Road: A Novel");
		// The book's file where the app keeps its downloads, as a finished download leaves it; the device is on mobile data.
		File file = AudiobookDownloader.getLocalFileForBook(new Book(new JSONObject(get(ROOT + "/api/v2/book/details/10001")), ""));
		try {
			file.getParentFile().mkdirs();
			// An empty file is enough: the audio registered for its path supplies the length, and
			// the device is never switched to Wi-Fi.
			new FileOutputStream(file).close();
			Device.audio(file.getAbsolutePath(), 33120 * 1000);
			int mark = lastPlayed(10001);
			play();
			assertTrue(device.runUntil(() -> MediaPlayerService.getCurrentPositionSeconds() >= mark, 10000));
			assertTrue(MediaPlayerService.isLocalFile());
			assertEquals(file.getAbsolutePath(), MediaPlayerService.getStreamUrl());
		} finally {
			file.delete();
		}
	}

	@Test
	public void controlsPauseResumeSkipSeekAndCoverGesturesOnlyWhenTheSettingAllows() {
		// From here the Harbour of Glass sample, 200 seconds long, is playing on Wi-Fi.
		playHarbourSample();

		device.click(R.id.button_play);
		assertEquals(MediaPlayerService.MediaPlayerState.PAUSED, MediaPlayerService.getState());
		int paused = MediaPlayerService.getCurrentPosition();
		device.run(2000);
		// Two seconds of device time without movement shows the pause really holds the position.
		assertEquals(paused, MediaPlayerService.getCurrentPosition());
		device.click(R.id.button_play);
		assertTrue(MediaPlayerService.isPlaying());

		int before = MediaPlayerService.getCurrentPosition();
		device.click(R.id.button_forward);
		assertTrue(device.runUntil(() -> MediaPlayerService.getCurrentPosition() >= before + 30000, 3000));
		int ahead = MediaPlayerService.getCurrentPosition();
		device.click(R.id.button_back);
		// Back is checked with a second's slack below the 30 seconds, since playback moves on
		// between the two reads.
		assertTrue(device.runUntil(() -> MediaPlayerService.getCurrentPosition() <= ahead - 29000, 3000));

		SeekBar bar = (SeekBar) device.current().findViewById(R.id.seekbar_ctrl);
		// On the 200-second sample, 0.75 of the bar's width is about 150 seconds; the ten-second
		// slack covers the bar's padding.
		drag(bar, 0.1f, 0.75f);
		assertTrue(device.runUntil(() -> Math.abs(MediaPlayerService.getCurrentPositionSeconds() - 150) < 10, 3000));

		View cover = device.current().findViewById(R.id.book_cover);
		tap(cover);
		device.run(500);
		// With gestures off by default, the tap on the cover must leave playback running.
		assertTrue("gestures are off by default", MediaPlayerService.isPlaying());
		device.click(R.id.settings_menu_item);
		device.click(R.id.toggle_gestures);
		tap(cover);
		device.run(500);
		assertEquals(MediaPlayerService.MediaPlayerState.PAUSED, MediaPlayerService.getState());
		int atFling = MediaPlayerService.getCurrentPosition();
		drag(cover, 0.2f, 0.8f);
		// A drag across the cover from 0.2 to 0.8 of its width must skip forward about 30 seconds.
		assertTrue(device.runUntil(() -> MediaPlayerService.getCurrentPosition() >= atFling + 29000, 3000));
	}

	@Test
	public void theNotificationShowsTheBookAndItsButtonsActOnTheService() throws Exception {
		playHarbourSample();
		Notification n = notification();
		assertEquals("Harbour of Glass", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Tobias Wren", n.extras.getString(Notification.EXTRA_SUB_TEXT));
		assertEquals("Rewind", n.actions[0].title);
		assertEquals("Pause", n.actions[1].title);

		// The actions on the first notification are sent even after it is replaced; while paused,
		// the skip and rewind must land exactly 30 seconds apart.
		n.actions[1].actionIntent.send();
		device.run(500);
		assertEquals(MediaPlayerService.MediaPlayerState.PAUSED, MediaPlayerService.getState());
		assertEquals("Resume", notification().actions[1].title);
		int before = MediaPlayerService.getCurrentPosition();
		n.actions[2].actionIntent.send();
		assertTrue(device.runUntil(() -> MediaPlayerService.getCurrentPosition() == before + 30000, 3000));
		n.actions[0].actionIntent.send();
		assertTrue(device.runUntil(() -> MediaPlayerService.getCurrentPosition() == before, 3000));
		notification().actions[1].actionIntent.send();
		device.run(500);
		assertTrue(MediaPlayerService.isPlaying());
	}

	@Test
	public void headsetAndWheelButtonsPlayPauseAndSkipAndFocusLossOrUnpluggingPauses() {
		playHarbourSample();

		// Each press is a key down and a key up, and both receivers must toggle or skip the same
		// way.
		press(new RemoteControlReceiver(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(MediaPlayerService.MediaPlayerState.PAUSED, MediaPlayerService.getState());
		press(new RemoteControlReceiver(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(MediaPlayerService.isPlaying());
		int before = MediaPlayerService.getCurrentPosition();
		press(new BoschWheelIntentReceiver(), KeyEvent.KEYCODE_MEDIA_NEXT);
		assertTrue(device.runUntil(() -> MediaPlayerService.getCurrentPosition() >= before + 30000, 3000));
		press(new BoschWheelIntentReceiver(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(MediaPlayerService.MediaPlayerState.PAUSED, MediaPlayerService.getState());
		press(new BoschWheelIntentReceiver(), KeyEvent.KEYCODE_MEDIA_PLAY);
		assertTrue(MediaPlayerService.isPlaying());

		AudioManager audio = (AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE);
		// The listener of the last audio focus request is called directly, as the system does when
		// another app takes focus.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		device.run(500);
		assertEquals(MediaPlayerService.MediaPlayerState.PAUSED, MediaPlayerService.getState());
		press(new RemoteControlReceiver(), KeyEvent.KEYCODE_MEDIA_PLAY);
		assertTrue(MediaPlayerService.isPlaying());
		// The becoming-noisy broadcast is what the system sends when a headset is unplugged; it
		// must pause as well.
		device.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		device.run(500);
		assertEquals(MediaPlayerService.MediaPlayerState.PAUSED, MediaPlayerService.getState());
	}

	@Test
	public void thePositionIsBookmarkedEveryThirtySecondsAndOnPauseAndTheNextPlayStartsThere() throws Exception {
		device.wifi();
		Device.audio(ROOT + "/audio/10017.mp3", 2100 * 1000);
		Device.audio(ROOT + "/audio/sample/10002.mp3", 200000);
		// A freshly signed-up customer has no earlier bookmark for this book.
		String email = Device.signUp()[0];
		device.start();
		device.login(email, Device.PASSWORD);
		device.click(R.id.featured_menu_item);
		openBook("Ten Poems for a Rainy Morning");
		play();
		assertTrue(device.runUntil(() -> MediaPlayerService.isPlaying() && !MediaPlayerService.isSample(), 10000));
		// 54000 ms on a 2100-second book lands just past 45 seconds, once the bar's padding is
		// counted.
		seekBarTo((SeekBar) device.current().findViewById(R.id.seekbar_ctrl), 54000);
		assertTrue(device.runUntil(() -> MediaPlayerService.getCurrentPositionSeconds() > 45, 3000));
		// The next multiple of 30 seconds above the position: at 47 seconds, (47 / 30 + 1) × 30 =
		// 60, so listen runs (60 − 47 + 2) × 1000 = 15000 ms of real time.
		int next = (MediaPlayerService.getCurrentPositionSeconds() / 30 + 1) * 30;
		listen((next - MediaPlayerService.getCurrentPositionSeconds() + 2) * 1000);
		assertTrue(device.runUntil(() -> lastPlayed(10017) == next, 3000));

		device.click(R.id.button_forward);
		device.click(R.id.button_play);
		int paused = MediaPlayerService.getCurrentPositionSeconds();
		// The forward skip puts the pause at least 30 seconds past the last periodic bookmark, so
		// the pause's own bookmark is told apart from it.
		assertTrue(paused > next + 30);
		assertTrue(device.runUntil(() -> lastPlayed(10017) == paused, 3000));
		// The pause bookmark is also kept locally under "bookmark_10017".
		assertEquals(paused, ((AudiobooksApp) device.app).getIntPreference("bookmark_10017"));

		device.click(R.id.featured_menu_item);
		openBook("Harbour of Glass");
		play();
		assertTrue(device.runUntil(() -> MediaPlayerService.isPlaying() && MediaPlayerService.isSample(), 10000));
		device.click(R.id.your_books_menu_item);
		// Play from the user's books must switch back from the other book's sample to 10017 at the
		// paused position.
		device.click(R.id.play_button);
		assertTrue(device.runUntil(() -> !MediaPlayerService.isSample() && MediaPlayerService.getCurrentPositionSeconds() >= paused, 10000));
		assertEquals(10017, MediaPlayerService.getBook().getBookId());
		// Each book prepared in turn held Wi-Fi; only the playing one still holds it.
		assertEquals(1, shadowOf((WifiManager) device.app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
	}

	@Test
	public void theSleepPickerPausesWhenTheTimerRunsOutAndShowsTheSleepDialogAndOffCancelsIt() throws Exception {
		playHarbourSample();
		AudiobooksApp app = (AudiobooksApp) device.app;

		device.clickText("Sleep:");
		// Item 1 starts a timer whose countdown shows 14:5x after a second, so about fifteen
		// minutes.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(app.isSleepTimerOn());
		listen(1000); // the countdown is redrawn by the player's ticks, which run in real time
		assertTrue(device.runUntil(() -> text(R.id.txt_sleep_timer_countdown).startsWith("14:5"), 3000));
		// The timer runs out: what it runs then, the app's own task.
		new StopPlaybackTask().run();
		device.run(500);
		assertEquals(MediaPlayerService.MediaPlayerState.PAUSED, MediaPlayerService.getState());
		assertTrue(dialogs(), dialogs().contains("Playback was paused by the sleep timer."));
		tapDialog("Resume");
		assertTrue(MediaPlayerService.isPlaying());

		device.clickText("Sleep:");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		// Item 4 sets an expiry more than 59 minutes ahead; item 0 then turns the timer off.
		assertTrue(app.getSleepExpiry() - System.currentTimeMillis() > 59 * 60 * 1000);
		device.clickText("Sleep:");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertFalse(app.isSleepTimerOn());
		listen(1000); // redrawn by the player's next tick, as above
		assertTrue(device.runUntil(() -> "Off".equals(text(R.id.txt_sleep_timer_countdown)), 3000));
	}

	@Test
	public void aFinishedSampleGoesOnThroughLogInOrACreditOrBackToBrowsing() throws Exception {
		device.wifi();
		Device.audio(ROOT + "/audio/sample/10002.mp3", 8000);
		Device.audio(ROOT + "/audio/sample/10003.mp3", 8000);
		Device.audio(ROOT + "/audio/10003.mp3", 50700 * 1000);
		device.start();
		openBook("Harbour of Glass");
		play();
		assertTrue(device.runUntil(() -> dialogs().contains("Enjoying the sample?"), 20000));
		tapDialog("Back to Browsing");
		// Back to Browsing stops the player, not just pauses it.
		assertEquals(MediaPlayerService.MediaPlayerState.STOPPED, MediaPlayerService.getState());
		// Stopped, the player no longer reports its position.
		long reports = informationBroadcasts();
		listen(2000);
		// No new position reports after two seconds of real time shows the stopped player's ticks
		// have ended.
		assertEquals(reports, informationBroadcasts());
		play();
		assertTrue(device.runUntil(() -> dialogs().contains("Enjoying the sample?"), 20000));
		tapDialog("Continue Listening");
		// Without a login, continuing past the sample leads to the login screen.
		assertTrue(device.screen(), device.screen().startsWith("[ParentActivity] Log In"));

		String email = Device.signUp()[0];
		device.login(email, Device.PASSWORD);
		device.click(R.id.featured_menu_item);
		openBook("The Clockmaker's Orbit");
		play();
		assertTrue(device.runUntil(() -> dialogs().contains("Enjoying the sample?"), 20000));
		tapDialog("Continue Listening");
		// A new customer has no credits, so continuing must offer nothing but the no-credits
		// dialog.
		assertTrue(dialogs(), device.runUntil(() -> dialogs().contains("You have no credits left."), 5000));
		tapDialog("Not Now");

		// One credit granted on the server lets the next Continue Listening switch to the full
		// book.
		BackendServer.grantCredits(((AudiobooksApp) device.app).getCustomerId(), 1);
		play();
		assertTrue(device.runUntil(() -> dialogs().contains("Enjoying the sample?"), 20000));
		tapDialog("Continue Listening");
		assertTrue(device.runUntil(() -> !MediaPlayerService.isSample() && MediaPlayerService.getCurrentPositionSeconds() >= 3, 10000));
		assertEquals(ROOT + "/audio/10003.mp3", MediaPlayerService.getStreamUrl());
		// The server must now list the full book's media for this customer's token.
		assertTrue(get(ROOT + "/api/v2/book/mediaurls/10003?token=" + token()).contains("\"success\""));
	}

	@Test
	public void onMobileDataWithStreamingOffThePlayIsRefusedAndTurningItOffPausesAStream() {
		// The device is on mobile data (the host's default network); streaming over it is off by default.
		Device.audio(ROOT + "/audio/sample/10002.mp3", 200000);
		device.start();
		openBook("Harbour of Glass");
		play();
		// Play on mobile data, with streaming over it off, must show this dialog and not start the
		// player.
		assertTrue(dialogs(), dialogs().contains("Streaming over mobile data is turned off in Settings."));
		assertFalse(MediaPlayerService.isPlaying());
		tapDialog("OK");

		device.click(R.id.settings_menu_item);
		// The same toggle is clicked once to allow streaming over mobile data and again, further
		// down, to forbid it, which must pause the stream.
		device.click(R.id.toggle_cell_streaming);
		device.click(R.id.featured_menu_item);
		play();
		assertTrue(device.runUntil(() -> MediaPlayerService.isPlaying(), 10000));

		device.click(R.id.settings_menu_item);
		device.click(R.id.toggle_cell_streaming);
		assertEquals(MediaPlayerService.MediaPlayerState.PAUSED, MediaPlayerService.getState());
		assertEquals("Playback stopped because the settings changed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bothWidgetsShowThePlayingBookDriveTheServiceAndOpenTheApp() throws Exception {
		device.wifi();
		Device.audio(ROOT + "/audio/sample/10002.mp3", 200000);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(device.app));
		// Both widget sizes are created before the app starts, so their providers get the player's
		// first updates.
		int small = widgets.createWidget(WidgetProvider.class, R.layout.widget_player);
		int large = widgets.createWidget(LargeWidgetProvider.class, R.layout.widget_player_large);
		device.start();
		openBook("Harbour of Glass");
		play();
		assertTrue(device.runUntil(() -> MediaPlayerService.isPlaying(), 10000));
		for (int id : new int[] {small, large}) {
			// Each widget's title is polled until it shows the playing book; the author is checked
			// only once the title has arrived.
			assertTrue(device.runUntil(() -> "Harbour of Glass".equals(((TextView) widgets.getViewFor(id).findViewById(R.id.title)).getText().toString()), 3000));
			assertEquals("Tobias Wren", ((TextView) widgets.getViewFor(id).findViewById(R.id.author)).getText().toString());
		}

		widgets.getViewFor(small).findViewById(R.id.play_button).performClick();
		device.run(500);
		assertEquals(MediaPlayerService.MediaPlayerState.PAUSED, MediaPlayerService.getState());
		int before = MediaPlayerService.getCurrentPosition();
		widgets.getViewFor(large).findViewById(R.id.skip_button).performClick();
		// Skip and back on different widgets must move the paused position by exactly 30 seconds
		// each way.
		assertTrue(device.runUntil(() -> MediaPlayerService.getCurrentPosition() == before + 30000, 3000));
		widgets.getViewFor(small).findViewById(R.id.back_button).performClick();
		assertTrue(device.runUntil(() -> MediaPlayerService.getCurrentPosition() == before, 3000));
		widgets.getViewFor(large).findViewById(R.id.play_button).performClick();
		device.run(500);
		assertTrue(MediaPlayerService.isPlaying());
		// Each widget's provider stays registered once for the player's broadcasts, however often they redrew.
		long providers = shadowOf(device.app).getReceiversForIntent(new Intent(MediaPlayerService.MEDIA_BROADCAST_ACTION)).stream()
				.filter(receiver -> receiver instanceof AppWidgetProvider).count();
		assertEquals(2, providers);

		for (int id : new int[] {small, large}) {
			widgets.getViewFor(id).findViewById(R.id.widgetContainer).performClick();
			// A tap on either widget must go through the splash on its way to the app's main
			// screen.
			assertTrue(device.runUntil(() -> device.current() instanceof SplashActivity, 3000));
			assertTrue(device.runUntil(() -> device.current() instanceof ParentActivity, 10000));
		}
	}

	// ---- the host's part and reading the screen

	static String get(String url) throws Exception {
		// Reads the whole response body as UTF-8; an HTTP error status throws from openStream.
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	String token() {
		// The token login stored, which every server call below needs for the customer.
		return ((AudiobooksApp) device.app).getStringPreference("token");
	}

	/** The bookmark the server holds for the logged-in customer. */
	int lastPlayed(int bookId) {
		try {
			// Any failure (no token yet, no such book, no lastPlayed field) becomes an
			// IllegalStateException.
			return new JSONObject(get(ROOT + "/api/v2/book/mediaurls/" + bookId + "?token=" + token())).getJSONObject("data").getInt("lastPlayed");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the app's clock no faster than real time, so that its real-time timers see every second. */
	void listen(long millis) throws InterruptedException {
		// Each 10 ms of looper time is matched by a 10 ms sleep, so a 15000 ms call takes about 15
		// seconds of wall time.
		for (long t = 0; t < millis; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/** Opens the details of the book in the list row that shows that title, as a user taps it. */
	void openBook(String title) {
		device.run(1000);
		// The boolean is ignored on purpose: a row that never appears fails below with the screen
		// dump.
		device.runUntil(() -> find(device.current().getWindow().getDecorView(), title) != null, 10000);
		for (int attempt = 0; attempt < 2; attempt++) {
			View row = find(device.current().getWindow().getDecorView(), title);
			// Climbs from the matching text view to the ancestor whose parent is the list, since
			// that child view is what the list knows as a row.
			while (row != null && !(row.getParent() instanceof AdapterView)) {
				row = row.getParent() instanceof View ? (View) row.getParent() : null;
			}
			if (row == null) {
				throw new AssertionError("no row \"" + title + "\" on\n" + device.screen());
			}
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int position = list.getPositionForView(row);
			// Goes through the adapter's click path with the row's position and id, as a real tap
			// does.
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
			// The details screen's title must be a prefix of the book's title; a second attempt
			// covers a first tap the list missed.
			if (device.runUntil(() -> title.startsWith(device.current().getTitle().toString()), 3000)) {
				return;
			}
		}
		throw new AssertionError("the details did not open on\n" + device.screen());
	}

	/** On Wi-Fi, starts the app and plays the sample of Harbour of Glass from its details. */
	void playHarbourSample() {
		device.wifi();
		Device.audio(ROOT + "/audio/sample/10002.mp3", 200000);
		device.start();
		openBook("Harbour of Glass");
		play();
		assertTrue(device.runUntil(() -> MediaPlayerService.isPlaying(), 10000));
	}

	/** Taps Play on the book details on screen (earlier details stay in the layout, hidden). */
	void play() {
		View shown = null;
		// The last shown play button in the traversal wins, since hidden details from earlier
		// books keep their own buttons in the layout.
		for (View button : device.current().getWindow().getDecorView().getTouchables()) {
			if (button.getId() == R.id.play_button_layout && button.isShown()) {
				shown = button;
			}
		}
		// performClick returns false when the button has no click listener, which fails the
		// assertion too.
		assertTrue(device.screen(), shown != null && shown.performClick());
		device.run(500);
	}

	static View find(View view, String text) {
		// Hidden views and their whole subtrees are skipped, so text on hidden earlier screens is
		// never matched.
		if (!view.isShown()) {
			return null;
		}
		// Texts are compared after trimming, so padding spaces in a label still match.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	String text(int id) {
		return ((TextView) device.current().findViewById(id)).getText().toString();
	}

	/** Whether the image view shows a cover it loaded, no longer its placeholder. */
	boolean cover(int id) {
		ImageView view = (ImageView) device.current().findViewById(id);
		// Comparing constant states tells a loaded bitmap from the placeholder, since drawables
		// from one resource share theirs.
		return view.getDrawable() instanceof BitmapDrawable
				&& view.getDrawable().getConstantState() != device.app.getResources().getDrawable(R.drawable.placeholder).getConstantState();
	}

	/** The texts of the dialogs on the screen in front (screens behind it may show dialogs of their own). */
	String dialogs() {
		StringBuilder out = new StringBuilder();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Dialogs owned by activities behind the current one are left out of the text.
			if (dialog.isShowing() && inFront(dialog)) {
				texts(dialog.getWindow().getDecorView(), out);
			}
		}
		return out.toString();
	}

	private boolean inFront(Dialog dialog) {
		Context context = dialog.getContext();
		// A dialog's context may wrap its activity, so wrappers are peeled off until an Activity
		// or a non-wrapper is reached.
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context == device.current();
	}

	static void texts(View view, StringBuilder out) {
		// A shown TextView's text goes in followed by a newline; hidden views and their children
		// add nothing.
		if (view.isShown() && view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view.isShown() && view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	void tapDialog(String label) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only a visible dialog in front of the current activity may hold the button.
			View button = dialog.isShowing() && inFront(dialog) ? find(dialog.getWindow().getDecorView(), label) : null;
			if (button != null) {
				button.performClick();
				// One second of device time lets the click's effects, such as a new screen, take
				// place before the caller asserts.
				device.run(1000);
				return;
			}
		}
		throw new AssertionError("no \"" + label + "\" in the dialogs:\n" + dialogs());
	}

	/** How many position reports the player has broadcast. */
	long informationBroadcasts() {
		// Counts every position report sent since the app started, so only the difference between
		// two calls means anything.
		return shadowOf(device.app).getBroadcastIntents().stream()
				.filter(intent -> MediaPlayerService.MEDIA_BROADCAST_ACTION_INFORMATION.equals(intent.getAction())).count();
	}

	Notification notification() {
		NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification posted; the player's own notification is assumed to be the only
		// one.
		return shadowOf(manager).getAllNotifications().get(0);
	}

	/** A press of a media button as the system hands it to the app's receiver: key down, then key up. */
	void press(BroadcastReceiver receiver, int keyCode) {
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			// The key event goes to the receiver directly, skipping the system's own dispatch of
			// media buttons.
			receiver.onReceive(device.app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
		}
		device.run(500);
	}

	static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		// A tap at the view's centre, the up 50 ms after the down.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
	}

	/** Drags the seek bar's thumb to the point of that position, as a user does. */
	static void seekBarTo(SeekBar bar, int millis) {
		// Maps the position to the thumb's x inside the padding: with 10 px padding on each side,
		// a width of 420, a max of 200000 and 54000 ms, x is 10 + 400 × 0.27 = 118, a fraction of
		// 118 / 420.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (float) millis / bar.getMax();
		drag(bar, 0, x / bar.getWidth());
	}

	/** A drag across the view from one fraction of its width to another. */
	static void drag(View view, float from, float to) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		// Down, two moves (through the midpoint) and up, 20 ms apart, so the view sees a drag and
		// not a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * from, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, view.getWidth() * (from + to) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, view.getWidth() * to, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, view.getWidth() * to, y, 0));
	}
}
