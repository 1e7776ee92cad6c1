/*
 * Tests the app's media browser service as a car head unit sees it, through an AutoHost connected
 * to a Device. They cover the browse tree for logged-in and logged-out users, and the media
 * session's transport controls acting on MediaPlayerService. The After hook stops any book left
 * playing, so player state does not leak into the next test.
 */
package com.lanvedex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadata;
import android.media.browse.MediaBrowser.MediaItem;
import android.media.session.PlaybackState;

import com.lanvedex.host.AutoHost;
import com.lanvedex.host.Device;
import com.lanvedex.host.HostRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** Android Auto (its media browser part, AutoHost) browsing and playing through AudiobooksBrowserService. */
@RunWith(HostRunner.class)
public class AndroidAutoTest {

	/**
	 * Booted per test instance; a test that needs a logged-in user calls start and login itself,
	 * and the others connect while logged out.
	 */
	private final Device device = Device.boot();

	@After
	public void stopThePlayer() {
		if (MediaPlayerService.getBook() != null) {
			MediaPlayerService.stopPlayer(true, true, true);
		}
	}

	@Test
	public void rootListsBooksOnDevicePurchasedBooksAndTheServersCategoriesWithTheirSubcategories() throws Exception {
		device.start();
		device.login(Device.signUp()[0], Device.PASSWORD);
		device.own(10010);
		AutoHost auto = new AutoHost(device);
		// connect returns the root media id, and children walks the tree from there.
		String root = auto.connect();

		List<MediaItem> top = auto.children(root);
		assertEquals("[Books on Device, Purchased Books, Featured, Fiction, Listen Together]", titles(top).toString());
		// Books on Device (index 0) and Featured (index 2) must open as folders.
		assertTrue(top.get(0).isBrowsable() && top.get(2).isBrowsable());
		List<MediaItem> featured = auto.children(top.get(2).getMediaId());
		assertEquals("[New Arrivals, Best Sellers, Free Listens]", titles(featured).toString());
		assertTrue(featured.get(1).isBrowsable());
		List<MediaItem> purchased = auto.children(top.get(1).getMediaId());
		assertEquals("[The Fox Who Counted Clouds]", titles(purchased).toString());
		assertTrue(purchased.get(0).isPlayable());
	}

	@Test
	public void aCategoryListsItsBooksAsPlayableItemsAndLoggedOutThereAreNoPurchasedBooks() {
		AutoHost auto = new AutoHost(device);
		String root = auto.connect();
		List<MediaItem> top = auto.children(root);
		assertFalse(titles(top).contains("Purchased Books"));
		// Logged out, the root loses Purchased Books, so index 1 is Featured and index 1 inside it
		// is Best Sellers.
		List<MediaItem> bestSellers = auto.children(auto.children(top.get(1).getMediaId()).get(1).getMediaId());
		assertEquals("[The Salt Road: A Novel, Harbour of Glass, Lanterns Over Veldmoor, Stars Beneath the Ice]",
				titles(bestSellers).toString());
		for (MediaItem book : bestSellers) {
			assertTrue(book.getMediaId(), book.isPlayable() && !book.isBrowsable());
		}
	}

	@Test
	public void theSessionsTransportControlsPlayABookAndActOnThePlayer() {
		Device.audio(120000, 600000);
		// current lets state() reach this host from the polling lambdas.
		AutoHost auto = current = new AutoHost(device);
		String root = auto.connect();
		List<MediaItem> top = auto.children(root);
		// Same path as above: Featured, then Best Sellers, then its second book, whose title is
		// asserted once it plays.
		String harbour = auto.children(auto.children(top.get(1).getMediaId()).get(1).getMediaId()).get(1).getMediaId();
		// The listed books are stored for playing a moment after they are listed, as a driver reads the list first.
		assertTrue(device.runUntil(() -> DatabaseHandler.getInstance().getBook(10002) != null, 5000));

		// An id that matches no book, with no book played before: nothing plays.
		auto.controls().playFromMediaId("BOOK_10099", null);
		device.run(1000);
		assertFalse(MediaPlayerService.isPlaying());
		// Streaming over the phone's cellular connection is off in the app's settings: nothing plays.
		auto.controls().playFromMediaId(harbour, null);
		device.run(3000);
		assertFalse(MediaPlayerService.isPlaying());
		device.wifi();
		auto.controls().playFromMediaId(harbour, null);
		// Wi-Fi lifts the block that the cellular setting put on the same request, so it now
		// plays.
		assertTrue(device.runUntil(() -> state() == PlaybackState.STATE_PLAYING, 20000));
		assertEquals("Harbour of Glass", MediaPlayerService.getBook().getTitle());
		assertEquals("Harbour of Glass", auto.metadata().getString(MediaMetadata.METADATA_KEY_TITLE));

		auto.controls().pause();
		assertTrue(device.runUntil(() -> state() == PlaybackState.STATE_PAUSED, 5000));
		auto.controls().play();
		assertTrue(device.runUntil(() -> state() == PlaybackState.STATE_PLAYING, 5000));
		// Captured while playing so the seek checks can compare against it.
		int before = MediaPlayerService.getCurrentPosition();
		auto.controls().sendCustomAction("CUSTOM_ACTION_FORWARD", null);
		// Forward must land at least 30 seconds past the captured position; rewind must then bring
		// it back below that mark.
		assertTrue(device.runUntil(() -> MediaPlayerService.getCurrentPosition() >= before + 30000, 5000));
		auto.controls().sendCustomAction("CUSTOM_ACTION_REWIND", null);
		assertTrue(device.runUntil(() -> MediaPlayerService.getCurrentPosition() < before + 30000, 5000));
		auto.controls().skipToNext();
		// skipToNext is expected to act like forward, a 30-second jump within the same book,
		// rather than a change of book.
		assertTrue(device.runUntil(() -> MediaPlayerService.getCurrentPosition() >= before + 30000, 5000));
		auto.controls().stop();
		assertTrue(device.runUntil(() -> state() == PlaybackState.STATE_STOPPED, 5000));

		// A search without words plays the most recent book again.
		auto.controls().playFromSearch("", null);
		assertTrue(device.runUntil(() -> state() == PlaybackState.STATE_PLAYING, 20000));
		assertEquals("Harbour of Glass", MediaPlayerService.getBook().getTitle());
	}

	/**
	 * Set by the transport test so state() has a host; the other tests leave it null.
	 */
	private AutoHost current;

	private int state() {
		PlaybackState state = current.state();
		// -1 stands for no state yet, so polling conditions stay false until the session publishes
		// one.
		return state == null ? -1 : state.getState();
	}

	private static List<String> titles(List<MediaItem> items) {
		List<String> titles = new ArrayList<>();
		for (MediaItem item : items) {
			titles.add(String.valueOf(item.getDescription().getTitle()));
		}
		return titles;
	}
}
