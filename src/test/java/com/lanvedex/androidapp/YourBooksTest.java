/*
 * Checks Your Books end to end: the gallery of YourBookPanel views, getting free and paid books, a
 * plan's limit, removal, and downloads with pause, resume and background fetching. Tests sign in,
 * get books through getBook from the Featured strips, and read the gallery through panelBooks and
 * panel. They compare it with the server's own library, which library reads from a login reply.
 * Dialogs and toasts are read through ShadowDialog and ShadowToast, and each tap is followed by
 * running the device a while so the app's posted work runs. forgetEarlierDownloads clears
 * AudiobookDownloader's statics before every test.
 */
package com.lanvedex.androidapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvedex.host.Device;
import com.lanvedex.host.HostRunner;
import com.lanvedex.standin.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(HostRunner.class)
public class YourBooksTest {

	/**
	 * The server's base URL: the backend.url system property, or a local default. library and
	 * fetch talk to it directly, outside the app.
	 */
	private static final String ROOT = System.getProperty("backend.url", "http://127.0.0.1:8089");

	/** The downloader's statics outlive a test (its files do not): a new run starts without them. */
	@Before
	public void forgetEarlierDownloads() throws Exception {
		// Reflection reaches the private static localFiles map and currentDownloader field by
		// name, so renaming either in AudiobookDownloader breaks every test here at setup.
		java.lang.reflect.Field files = AudiobookDownloader.class.getDeclaredField("localFiles");
		files.setAccessible(true);
		((java.util.Map<?, ?>) files.get(null)).clear();
		java.lang.reflect.Field current = AudiobookDownloader.class.getDeclaredField("currentDownloader");
		current.setAccessible(true);
		current.set(null, null);
	}

	@Test
	public void yourBooksShowsTheLibraryAsPanelsWithTheHistoryAndSavedTabs() throws Exception {
		Device device = Device.started();
		device.login("alice.reader@example.com", "listen123");
		device.click(R.id.your_books_menu_item);
		// The gallery fills only after the library arrives, so the test waits for the book's id to
		// show among its panels.
		assertTrue(device.runUntil(() -> panelBooks(device).contains(10001), 10000));
		assertTrue(device.screen(), device.screen().contains("The Salt Road: A Novel"));
		ImageView blur = (ImageView) device.current().findViewById(R.id.blur);
		// The blurred background is set once its bitmap is ready, so the wait is for a
		// BitmapDrawable, not for any drawable.
		assertTrue(device.runUntil(() -> blur.getDrawable() instanceof BitmapDrawable, 10000));
		// button2 must list two titles the panels do not hold, and button1 must bring back a list
		// without them.
		device.click(R.id.button2);
		assertTrue(device.screen(), device.runUntil(() -> device.screen().contains("Lanterns Over Veldmoor")
				&& device.screen().contains("Stars Beneath the Ice"), 10000));
		device.click(R.id.button1);
		assertTrue(device.screen(), device.runUntil(() -> device.screen().contains("The Salt Road: A Novel")
				&& !device.screen().contains("Lanterns Over Veldmoor"), 10000));
	}

	@Test
	public void yourBooksSaysSoWhenLoggedOutAndWhenTheLibraryIsEmptyAndFollowsTheCustomer() throws Exception {
		Device device = Device.started();
		device.click(R.id.your_books_menu_item);
		// Logged out, the message shows at once, with no wait.
		assertTrue(device.screen(), device.screen().contains("Log in to see your books."));
		device.login("cara.books@example.com", "story789");
		device.click(R.id.your_books_menu_item);
		assertTrue(device.runUntil(() -> panelBooks(device).contains(10010), 10000));
		logOut(device);
		// A newly signed-up account holds no books. The screen must say so without the log-in
		// text, and both the gallery and YourBookHelper's count must be empty.
		device.login(Device.signUp()[0], Device.PASSWORD);
		device.click(R.id.your_books_menu_item);
		device.run(2000);
		assertTrue(device.screen(), device.screen().contains("You have no books yet. Tap here to browse books."));
		assertFalse(device.screen(), device.screen().contains("Log in to see your books."));
		assertEquals(0, panelBooks(device).size());
		assertEquals(0, YourBookHelper.getBookCount());
		logOut(device);
		device.login("cara.books@example.com", "story789");
		device.click(R.id.your_books_menu_item);
		// Logging the first account back in must give exactly its one book again, with nothing
		// left over from the empty account.
		assertTrue(device.runUntil(() -> panelBooks(device).equals(Arrays.asList(10010)), 10000));
	}

	@Test
	public void gettingAFreeBookAddsItToYourBooksAndTheServersLibrary() throws Exception {
		String[] customer = Device.signUp();
		Device device = Device.started();
		device.login(customer[0], Device.PASSWORD);
		getBook(device, "The Fox Who Counted Clouds");
		// getBook runs the device two more seconds after Get Book, so the toast can be read at
		// once.
		assertEquals("Added The Fox Who Counted Clouds to your books", ShadowToast.getTextOfLatestToast());
		getBook(device, "Ten Poems for a Rainy Morning");
		// Read from the server, so both gets must have reached it, not only the app.
		assertEquals(Arrays.asList(10010, 10017), library(customer[0]));
		// The system refuses an intent that carries file descriptors; the books' broadcasts (10017 too) carry none.
		assertFalse(shadowOf(device.app).getBroadcastIntents().stream().anyMatch(i -> i.hasFileDescriptors()));
		device.click(R.id.your_books_menu_item);
		assertTrue(device.runUntil(() -> panelBooks(device).containsAll(Arrays.asList(10010, 10017)), 10000));

		// The blurred background follows the selected book.
		ZGallery gallery = (ZGallery) device.current().findViewById(R.id.galleryview);
		ImageView blur = (ImageView) device.current().findViewById(R.id.blur);
		assertTrue(device.runUntil(() -> blur.getDrawable() instanceof BitmapDrawable, 10000));
		// The first bitmap is kept and compared by identity: position 1 must set a different
		// bitmap object, and going back to 0 must set that same object again.
		Bitmap first = ((BitmapDrawable) blur.getDrawable()).getBitmap();
		gallery.setSelection(1);
		assertTrue(device.runUntil(() -> ((BitmapDrawable) blur.getDrawable()).getBitmap() != first, 10000));
		gallery.setSelection(0);
		assertTrue(device.runUntil(() -> ((BitmapDrawable) blur.getDrawable()).getBitmap() == first, 10000));
	}

	@Test
	public void gettingAPaidBookRedeemsACreditAndWithoutOneOffersToBuyOne() throws Exception {
		String[] customer = Device.signUp();
		Device device = Device.started();
		device.login(customer[0], Device.PASSWORD);
		getBook(device, "Harbour of Glass");
		// The first OK answers the credit dialog; with no credits, the app then offers to get
		// more.
		tapDialog(device, "OK");
		assertTrue(dialog(), dialog().contains("You have no credits left. Would you like to get more?"));
		tapDialog(device, "Get Credits");
		tapDialog(device, "Turn On");
		assertEquals("Credits cannot be bought at the moment.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, library(customer[0]).size());
		assertEquals(null, YourBookHelper.getBook(10002));

		// With one credit granted on the server, the same Get Book button, still on screen, now
		// asks to use it and the book is added.
		BackendServer.grantCredits(customer[1], 1);
		device.click(R.id.download_button_layout);
		assertTrue(dialog(), dialog().contains("Use one credit to get this book?"));
		tapDialog(device, "OK");
		assertEquals("Added Harbour of Glass to your books", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(10002), library(customer[0]));
		device.click(R.id.your_books_menu_item);
		assertTrue(device.runUntil(() -> panelBooks(device).contains(10002), 10000));
	}

	@Test
	public void anUnlimitedPlanHoldsTwoBooksAtOnce() throws Exception {
		String[] customer = Device.signUp();
		// The plan is set on the server before the app logs in, so it holds from the first book.
		BackendServer.setPlan(customer[1], "unlimited");
		Device device = Device.started();
		device.login(customer[0], Device.PASSWORD);
		getBook(device, "Harbour of Glass");
		tapDialog(device, "OK");
		getBook(device, "The Quiet Tide");
		tapDialog(device, "OK");
		getBook(device, "A Short History of Bridges");
		// The third book is refused with the plan's limit, so only the first two are in the
		// server's library and in YourBookHelper.
		assertTrue(dialog(), dialog().contains("Your plan lets you have only a limited number of books at once."));
		assertEquals(Arrays.asList(10002, 10007), library(customer[0]));
		assertEquals(2, YourBookHelper.getBookCount());
	}

	@Test
	public void removingABookAsksFirstThenDropsItsPanelAndFiles() throws Exception {
		Device device = Device.started();
		device.login(Device.signUp()[0], Device.PASSWORD);
		getBook(device, "The Fox Who Counted Clouds");
		getBook(device, "Ten Poems for a Rainy Morning");
		device.click(R.id.your_books_menu_item);
		assertTrue(device.runUntil(() -> panelBooks(device).size() == 2, 10000));
		YourBookPanel panel = panel(device, 10017);
		File dir = AudiobooksApp.getAppInstance().getDownloadDir(panel.getBook());
		// Three bytes written under the book's file name stand for a downloaded copy, so the
		// removal can be shown to delete it.
		Files.write(new File(dir, "10017.mp3").toPath(), new byte[] {1, 2, 3});
		tap(device, panel.findViewById(R.id.delete_button));
		assertTrue(dialog(), dialog().contains("Remove the downloaded copy of Ten Poems for a Rainy Morning from this device?"));
		// Cancel must leave both panels in place.
		tapDialog(device, "Cancel");
		assertEquals(2, panelBooks(device).size());
		tap(device, panel.findViewById(R.id.delete_button));
		// Yes must drop the panel, the file and the book in YourBookHelper.
		tapDialog(device, "Yes");
		assertEquals(Arrays.asList(10010), panelBooks(device));
		assertFalse(new File(dir, "10017.mp3").exists());
		assertEquals(1, YourBookHelper.getBookCount());
	}

	@Test
	public void downloadFetchesTheBookWithRangeAndPausedGoesOnWhereItStopped() throws Exception {
		Device device = Device.started();
		device.login("alice.reader@example.com", "listen123");
		device.click(R.id.your_books_menu_item);
		assertTrue(device.runUntil(() -> panelBooks(device).contains(10001), 10000));
		YourBookPanel panel = panel(device, 10001);
		tap(device, panel.findViewById(R.id.download_button));
		// Without Wi-Fi and with the mobile data setting off, the first tap only shows this toast.
		assertEquals("Downloading over mobile data is turned off in Settings.", ShadowToast.getTextOfLatestToast());

		device.wifi();
		// The whole book, fetched straight from the server, is what the finished download must
		// equal byte for byte.
		byte[] whole = fetch(ROOT + "/audio/10001.mp3");
		File dir = AudiobooksApp.getAppInstance().getDownloadDir(panel.getBook());
		// The first 100000 bytes saved as the partial file make the download start from byte
		// 100000 rather than from zero.
		try (FileOutputStream out = new FileOutputStream(new File(dir, "10001.partial"))) {
			out.write(whole, 0, 100000); // what an earlier, stopped download left
		}
		tap(device, panel.findViewById(R.id.download_button));
		// A second tap while it runs pauses it, and getBookStatus must report PROGRESS_PAUSED at
		// once.
		tap(device, panel.findViewById(R.id.download_button)); // pause
		assertEquals(AudiobookDownloader.PROGRESS_PAUSED, AudiobookDownloader.getBookStatus(panel.getBook()));
		// Pausing must end the active downloader. Seven more seconds then show that nothing writes
		// to the partial file, which must still hold exactly 100000 bytes.
		assertTrue(device.runUntil(() -> AudiobookDownloader.getActiveDownloader() == null, 15000));
		device.run(7000);
		assertEquals(100000, new File(dir, "10001.partial").length());

		// Resumed, the finished file must equal the whole book and the partial file must be gone,
		// so the kept 100000 bytes and the rest were joined correctly.
		tap(device, panel.findViewById(R.id.download_button)); // resume
		File done = new File(dir, "10001.mp3");
		assertTrue(device.runUntil(done::exists, 20000));
		assertArrayEquals(whole, Files.readAllBytes(done.toPath()));
		assertFalse(new File(dir, "10001.partial").exists());
		assertTrue(device.runUntil(() -> panel.findViewById(R.id.download_complete).getVisibility() == View.VISIBLE, 5000));

		// A download cut off just before its rename left the whole book as the partial: it is renamed and frees the slot.
		assertTrue(done.renameTo(new File(dir, "10001.partial")));
		// With no finished file left, the panel shows its download button again.
		assertTrue(device.runUntil(() -> panel.findViewById(R.id.download_button).isShown(), 10000));
		tap(device, panel.findViewById(R.id.download_button));
		assertTrue(device.runUntil(done::exists, 20000));
		// The downloader must also give up its slot, so getActiveDownloader returns to null.
		assertTrue(device.runUntil(() -> AudiobookDownloader.getActiveDownloader() == null, 5000));
	}

	@Test
	public void backgroundDownloadsFetchYourBooksOneAtATimeWhenTheSettingsAllow() throws Exception {
		Device device = Device.started();
		device.login(Device.signUp()[0], Device.PASSWORD);
		getBook(device, "The Fox Who Counted Clouds");
		getBook(device, "Ten Poems for a Rainy Morning");
		device.click(R.id.settings_menu_item);
		// Turns on background downloads in Settings.
		device.click(R.id.toggle_download_offline);
		device.run(8000); // on mobile data without its setting nothing is fetched
		assertEquals(null, AudiobookDownloader.getActiveDownloader());
		File fox = AudiobookDownloader.getLocalFileForBook(YourBookHelper.getBook(10010));
		File poems = AudiobookDownloader.getLocalFileForBook(YourBookHelper.getBook(10017));
		assertFalse(fox.exists() || poems.exists());

		device.wifi();
		// A one-element array lets the lambda keep, across polls, whether both partial files ever
		// existed at once; the wait itself ends when both finished files exist.
		boolean[] both = new boolean[1];
		assertTrue(device.runUntil(() -> {
			both[0] |= new File(fox.getParent(), "10010.partial").exists() && new File(poems.getParent(), "10017.partial").exists();
			return fox.exists() && poems.exists();
		}, 40000));
		assertFalse("two downloads ran at once", both[0]);
	}

	// ---- helpers

	private static void logOut(Device device) {
		// The current activity is kept so the wait can tell when logging out has replaced it; the
		// wait's result is not checked.
		Activity before = device.current();
		device.click(R.id.menu_logout);
		tapDialog(device, "OK");
		device.runUntil(() -> device.current() != before, 10000);
	}

	private static void tap(Device device, View view) {
		// performClick calls the view's listener directly, without touch dispatch; half a second
		// then lets posted work run.
		view.performClick();
		device.run(500);
	}

	/** Opens the book from the Featured strips, as a user taps it, and taps Get Book. */
	private static void getBook(Device device, String title) {
		device.click(R.id.featured_menu_item);
		// The title's view is looked up through PlayerTest.find in the whole window once it has
		// appeared.
		device.runUntil(() -> PlayerTest.find(device.current().getWindow().getDecorView(), title) != null, 10000);
		View item = PlayerTest.find(device.current().getWindow().getDecorView(), title);
		// Climbs from the text's view to the row that is a direct child of an AdapterView, because
		// only that row has a position in the list.
		while (!(item.getParent() instanceof AdapterView)) {
			item = (View) item.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) item.getParent();
		int position = list.getPositionForView(item);
		// performItemClick with the row's position and id calls the list's item click listener, as
		// a tap would.
		list.performItemClick(item, position, list.getItemIdAtPosition(position));
		// Get Book is clicked only once the details screen shows it; the two seconds after it let
		// the server answer and a dialog or toast appear.
		device.runUntil(() -> device.current().findViewById(R.id.download_button_layout) != null
				&& device.current().findViewById(R.id.download_button_layout).isShown(), 10000);
		device.click(R.id.download_button_layout);
		device.run(2000);
	}

	/**
	 * Gathers all the text of the latest dialog's window, or (no dialog) when none is showing, for
	 * checks and failure messages alike.
	 */
	private static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return "(no dialog)";
		}
		StringBuilder out = new StringBuilder();
		PlayerTest.texts(d.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void tapDialog(Device device, String label) {
		// The label is looked up in the latest dialog even if it has closed; three seconds after
		// the click let the app act on it.
		View button = PlayerTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
		if (button == null) {
			throw new AssertionError("no " + label + " in the dialog:\n" + dialog());
		}
		button.performClick();
		device.run(3000);
	}

	private static List<Integer> panelBooks(Device device) {
		List<Integer> ids = new ArrayList<>();
		ZGallery gallery = (ZGallery) device.current().findViewById(R.id.galleryview);
		// A missing or hidden gallery gives an empty list, not a failure, so this can be polled
		// inside runUntil while the screen loads. Ids come in the gallery's child order.
		for (int i = 0; gallery != null && gallery.isShown() && i < gallery.getChildCount(); i++) {
			ids.add(((YourBookPanel) gallery.getChildAt(i)).getBook().getBookId());
		}
		return ids;
	}

	/**
	 * Unlike panelBooks, a missing gallery here throws, and a missing book fails with its id.
	 */
	private static YourBookPanel panel(Device device, int bookId) {
		ZGallery gallery = (ZGallery) device.current().findViewById(R.id.galleryview);
		for (int i = 0; i < gallery.getChildCount(); i++) {
			if (((YourBookPanel) gallery.getChildAt(i)).getBook().getBookId() == bookId) {
				return (YourBookPanel) gallery.getChildAt(i);
			}
		}
		throw new AssertionError("no panel of " + bookId);
	}

	/** The customer's library as the server holds it (the login's existingBooks). */
	private static List<Integer> library(String email) throws Exception {
		// Logs in over HTTP outside the app and reads data.existingBooks from the JSON reply. Only
		// @ is percent-encoded as %40; every other character is sent as it is.
		HttpURLConnection c = (HttpURLConnection) new URL(ROOT + "/api/v2/authenticate/login").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("emailAddress=" + email.replace("@", "%40") + "&password=" + Device.PASSWORD).getBytes(StandardCharsets.UTF_8));
		}
		JSONObject reply = new JSONObject(new String(read(c.getInputStream()), StandardCharsets.UTF_8));
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < reply.getJSONObject("data").getJSONArray("existingBooks").length(); i++) {
			ids.add(reply.getJSONObject("data").getJSONArray("existingBooks").getInt(i));
		}
		return ids;
	}

	private static byte[] fetch(String url) throws Exception {
		// openStream sends a plain GET and returns the response body.
		return read(new URL(url).openStream());
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads in 8192-byte chunks until read returns -1, which marks the end of the stream.
		for (int n; (n = in.read(buffer)) != -1; ) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}
}
