package com.lanvedex.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Process;
import android.service.media.MediaBrowserService;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * Stand-in for Android Auto, which can't be had here: its media browser part, and no more. It binds the app's
 * MediaBrowserService as Auto's host does, connects (onGetRoot), loads children (onLoadChildren) and drives the
 * session's transport controls through a MediaController on the session token the service publishes.
 */
public class AutoHost {

	private final Device device;
	private MediaBrowser browser;
	private MediaController controller;

	/** Comes before the app's media session: the device's media session service takes the sessions made after. */
	public AutoHost(Device device) {
		this.device = device;
		MediaSessionService.install(device.app);
	}

	/** Binds the service named in the manifest (action android.media.browse.MediaBrowserService) and connects. */
	public String connect() {
		Intent bind = new Intent(MediaBrowserService.SERVICE_INTERFACE).setPackage(device.app.getPackageName());
		ComponentName service = new ComponentName(device.app,
				device.app.getPackageManager().queryIntentServices(bind, 0).get(0).serviceInfo.name);
		shadowOf(device.app.getPackageManager()).setPackagesForUid(Process.myUid(), device.app.getPackageName());
		// The binder comes from Device.bind, which creates the service in this process at once,
		// where the system binds a MediaBrowserService for Auto asynchronously and across
		// processes.
		shadowOf(device.app).setComponentNameAndServiceForBindService(service, device.bind(bind.setComponent(service)));
		final boolean[] connected = {false};
		browser = new MediaBrowser(device.app, service, new MediaBrowser.ConnectionCallback() {
			@Override
			public void onConnected() {
				connected[0] = true;
			}
		}, null);
		browser.connect();
		if (!device.runUntil(() -> connected[0], 10000)) {
			throw new AssertionError("the media browser service did not accept the connection");
		}
		controller = new MediaController(device.app, browser.getSessionToken());
		return browser.getRoot();
	}

	/** The children of a node, as Auto lists them; null when none came within the time. */
	public List<MediaBrowser.MediaItem> children(String parentId) {
		@SuppressWarnings("unchecked")
		final List<MediaBrowser.MediaItem>[] loaded = new List[1];
		MediaBrowser.SubscriptionCallback callback = new MediaBrowser.SubscriptionCallback() {
			@Override
			public void onChildrenLoaded(String id, List<MediaBrowser.MediaItem> children) {
				loaded[0] = children;
			}
		};
		browser.subscribe(parentId, callback);
		device.runUntil(() -> loaded[0] != null, 20000);
		// Unsubscribing after the first list means later notifyChildrenChanged calls for this node
		// go unheard, while a subscribed MediaBrowser would get each new list through
		// onChildrenLoaded.
		browser.unsubscribe(parentId, callback);
		return loaded[0];
	}

	/** The tree under a node, one item a line, indented by depth: "title [id] (browsable|playable)". */
	public String tree(String parentId, int depth) {
		StringBuilder out = new StringBuilder();
		tree(parentId, depth, "", out);
		return out.toString();
	}

	private void tree(String parentId, int depth, String indent, StringBuilder out) {
		List<MediaBrowser.MediaItem> items = children(parentId);
		if (items == null) {
			out.append(indent).append("(no answer)\n");
			return;
		}
		for (MediaBrowser.MediaItem item : items) {
			out.append(indent).append(item.getDescription().getTitle()).append(" [").append(item.getMediaId()).append("] ")
					.append(item.isBrowsable() ? "(browsable)" : "(playable)").append('\n');
			if (item.isBrowsable() && depth > 1) {
				tree(item.getMediaId(), depth - 1, indent + "  ", out);
			}
		}
	}

	public MediaController.TransportControls controls() {
		return controller.getTransportControls();
	}

	public MediaController controller() {
		return controller;
	}

	/** The session's playback state as the system relays it to Auto (null before the session published one). */
	public PlaybackState state() {
		// Read straight from the record that MediaSessionService keeps, not through the
		// controller's binder or its callbacks.
		return MediaSessionService.of(controller.getSessionToken()).state;
	}

	public MediaMetadata metadata() {
		return MediaSessionService.of(controller.getSessionToken()).metadata;
	}

	/** What Auto's now-playing card shows: the session's metadata and state. */
	public String nowPlaying() {
		MediaMetadata metadata = metadata();
		PlaybackState state = state();
		return (metadata == null ? "(no metadata)" : metadata.getString(MediaMetadata.METADATA_KEY_TITLE) + " by "
				+ metadata.getString(MediaMetadata.METADATA_KEY_ARTIST)) + ", state "
				+ (state == null ? "none" : state.getState() + " at " + state.getPosition() / 1000 + " s");
	}
}
