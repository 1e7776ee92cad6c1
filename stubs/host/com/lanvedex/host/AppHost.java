package com.lanvedex.host;

import android.app.Activity;
import android.media.browse.MediaBrowser;
import android.media.session.PlaybackState;
import android.view.View;

import com.lanvedex.androidapp.HMIParentActivity;
import com.lanvedex.androidapp.ParentActivity;
import com.lanvedex.androidapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The start command's host part (README): Robolectric stands in for the phone. It starts the stand-in backend,
 * sends the launcher intent to the launcher activity, lets the splash hand over, prints what the screen then shows
 * and saves a screenshot under target/screens. With -Dcar=true the mySpin stand-in reports a car connected first.
 * With -Dauto=true Android Auto's part runs instead (AutoHost): it browses the app's media tree and plays a book.
 * Not part of the plain test run (its name matches no test pattern).
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppHost {

	@Test
	public void start() throws Exception {
		Device device = Device.boot();
		if (Boolean.getBoolean("auto")) {
			auto(device);
			return;
		}
		device.launch();
		System.out.println(device.screen());
		final Class<?> target = Boolean.getBoolean("car") ? HMIParentActivity.class : ParentActivity.class;
		device.runUntil(() -> target.isInstance(device.current()), 30000);
		device.run(8000);
		Activity shown = device.current();
		View prompt = shown.findViewById(R.id.hmi_button_continue);
		if (prompt != null && prompt.isShown()) {
			// Logged out, the car shows its sign-in prompt first: the driver taps Continue.
			System.out.println(device.screen());
			prompt.performClick();
			device.run(3000);
		}
		System.out.println(device.screen());
		System.out.println("Screenshot: " + device.screenshot(Boolean.getBoolean("car") ? "start-car" : "start")
				+ " (" + shown.getClass().getSimpleName() + ")");
	}

	/** Android Auto: connect, print the tree it gets, play the first book of the first category and print its card. */
	private void auto(Device device) {
		device.wifi(); // the app streams over mobile data only when its setting allows
		Device.audio(60000, 600000); // what the media player's stand-in decodes of the stand-in's audio
		AutoHost auto = new AutoHost(device);
		String root = auto.connect();
		System.out.println("Android Auto connected, root " + root + ":\n" + auto.tree(root, 3));
		String book = null;
		for (MediaBrowser.MediaItem category : auto.children(root)) {
			List<MediaBrowser.MediaItem> books = auto.children(category.getMediaId());
			if (books != null && !books.isEmpty() && books.get(0).isPlayable()) {
				book = books.get(0).getMediaId();
				break;
			}
		}
		System.out.println("Play " + book);
		auto.controls().playFromMediaId(book, null);
		device.runUntil(() -> auto.state() != null
				&& auto.state().getState() == PlaybackState.STATE_PLAYING, 20000);
		device.run(3000);
		System.out.println("Now playing: " + auto.nowPlaying());
	}
}
