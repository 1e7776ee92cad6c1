/*
 * Connects the app-wide media session from AudiobooksApp to media browser clients such as car head
 * units. onCreate publishes the session token, installs MediaSessionCallback, loads the book menu
 * and registers broadcast receivers. Transport commands from clients are passed on to static
 * MediaPlayerService calls. Player changes come back through the broadcasts and through a state
 * listener that is attached only in onStartCommand, and updatePlaybackState turns each one into a
 * PlaybackStateCompat on the session. Browse requests are answered asynchronously by
 * AutoMenuProvider through the Callback interface.
 */
package com.lanvedex.androidapp;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.media.MediaBrowserService;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

@TargetApi(21)
public class AudiobooksBrowserService extends android.service.media.MediaBrowserService {
	AutoMenuProvider autoMenuProvider;

	private static AudiobooksBrowserService instance = null;

	final String CUSTOM_ACTION_REWIND = "CUSTOM_ACTION_REWIND";
	final String CUSTOM_ACTION_FORWARD = "CUSTOM_ACTION_FORWARD";

	private Book mBook = null;

	/**
	 * Builds the action bitmask put into every playback state. The two branches differ only in
	 * pause versus play, so clients show the toggle that matches whether the player is currently
	 * playing.
	 */
	private long getAvailableActions() {

		if (MediaPlayerService.isPlaying()) {
			return PlaybackStateCompat.ACTION_PAUSE |
					PlaybackStateCompat.ACTION_REWIND |
					PlaybackStateCompat.ACTION_FAST_FORWARD |
					PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
					PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
					PlaybackStateCompat.ACTION_PLAY_PAUSE;
		} else {
			return PlaybackStateCompat.ACTION_PLAY |
					PlaybackStateCompat.ACTION_REWIND |
					PlaybackStateCompat.ACTION_FAST_FORWARD |
					PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
					PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
					PlaybackStateCompat.ACTION_PLAY_PAUSE;
		}
	}

	/**
	 * Set in onCreate and cleared in onDestroy, so this returns null while no service exists and
	 * callers must check.
	 */
	public static AudiobooksBrowserService getInstance() {
		return instance;
	}
	/**
	 * The action strings must equal the constants that onCustomAction compares against; renaming
	 * either side leaves the buttons doing nothing.
	 */
	private void setCustomActions(PlaybackStateCompat.Builder builder) {

		builder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
				CUSTOM_ACTION_REWIND, "rewind",
				R.drawable.back_30_black).build());

		builder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
				CUSTOM_ACTION_FORWARD, "forward",
				R.drawable.forward_30_black).build());
	}
	/**
	 * Forwards session commands to MediaPlayerService. Seek, rewind and fast-forward only log;
	 * skipping is reached through the custom actions and the next/previous commands.
	 */
	private final class MediaSessionCallback extends MediaSessionCompat.Callback{
		@SuppressWarnings("null")
		@Override
		public void onCustomAction(@NonNull String action, Bundle extras) {
			// An action matching neither constant is ignored.
			if (action.equals(CUSTOM_ACTION_REWIND)) {
				L.iT("TJMBS", "CUSTOM_ACTION_REWIND");
				MediaPlayerService.skipBackward();
			}
			if (action.equals(CUSTOM_ACTION_FORWARD)) {
				L.iT("TJMBS", "CUSTOM_ACTION_FORWARD");
				MediaPlayerService.skipForward();
			}
		}

		@Override
		public void onFastForward() {
			L.iT("TJMBS","onFastForward");
		}

		@Override
		public void onPause() {
			MediaPlayerService.pausePlayer(MediaPlayerService.PauseReason.USER);
			L.iT("TJMBS", "onPause");
		}

		@Override
		public void onPlay() {
			// Uses togglePlay rather than a dedicated start call.
			MediaPlayerService.togglePlay();
			L.iT("TJMBS", "onPlay");
		}
		@Override
		public void onPlayFromMediaId(String mediaId, Bundle extras) {
			L.iT("TJMBS","onPlayFromMediaId");
			// If the lookup yields null, playBook returns at once and updateMetaData falls back to
			// the most recent book.
			Book book = autoMenuProvider.getBookFromMediaID(mediaId);
			playBook(book);

			// The session is made active only once playback has been requested.
			if(!AudiobooksApp.getAppInstance().getMediaSession().isActive()){
				AudiobooksApp.getAppInstance().getMediaSession().setActive(true);
			}
			updateMetaData(book);
		}
		@Override
		public void onPlayFromSearch(String query, Bundle extras) {
			L.iT("TJMBS","onPlayFromSearch");
			// TextUtils.isEmpty covers both a null and an empty query; in that case the most
			// recent book is resumed, and nothing happens if there is none.
			if (TextUtils.isEmpty(query)) {
				Book book = MediaPlayerService.getMostRecentBook();
				if (book != null) {
					L.iT("TJMBS", "onPlayFromSearch playing book = "+ book.getTitle());
					playBook(book);
					updateMetaData(book);
					updatePlaybackState(null, null);
					// Set the session active
					if(!AudiobooksApp.getAppInstance().getMediaSession().isActive()){
						AudiobooksApp.getAppInstance().getMediaSession().setActive(true);
					}

				}
			}else {
				// The query is matched by substring, and the first match wins. For example, "fast
				// forward" skips forward, but "play forward" only toggles play. A query containing
				// none of the words does nothing.
				if (query.contains("play")) {
					// play
					MediaPlayerService.togglePlay();
				} else if (query.contains("pause")) {
					// Pause
					MediaPlayerService.pausePlayer(MediaPlayerService.PauseReason.USER);
				} else if (query.contains("rewind")) {
					MediaPlayerService.skipBackward();
				} else if (query.contains("forward")) {
					MediaPlayerService.skipForward();
				}
			}


		}

		@Override
        public void onRewind() {
			L.iT("TJMBS","onRewind");
        }
		@Override
		public void onSeekTo(long pos) {
			L.iT("TJMBS","onSeekTo");
		}

		@Override
		public void onSkipToNext() {
			L.iT("TJMBS","onSkipToNext");
			MediaPlayerService.skipForward();
		}
		@Override
        public void onSkipToPrevious() {
			L.iT("TJMBS", "onSkipToPrevious");
			MediaPlayerService.skipBackward();
        }

		@Override
        public void onStop() {
			L.iT("TJMBS", "onStop");
			MediaPlayerService.stopPlayer();
        }

    }

	@Override
    public void onCreate() {
        super.onCreate();
		instance = this;
		L.iT("TJMBS", "onCreate");
		// The returned flag tells whether the session was created by this call; only then is an
		// initial playback state published at the end of onCreate.
		boolean justCreated = AudiobooksApp.getAppInstance().initMediaSession();
        // The token is unwrapped from the compat wrapper to the framework type because this class
        // extends the framework MediaBrowserService.
        setSessionToken((MediaSession.Token) AudiobooksApp
				.getAppInstance().getMediaSession().getSessionToken().getToken());
		autoMenuProvider= new AutoMenuProvider();
		
		// Replaces whatever callback the shared session held, so the session's commands now reach
		// this service.
		AudiobooksApp.getAppInstance().getMediaSession().setCallback(new MediaSessionCallback());
		Bundle bundle = new Bundle();
		// This is an extra read by Android Auto media clients. It keeps room reserved for the
		// queue action slot.
		bundle.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE", true);
		AudiobooksApp.getAppInstance().getMediaSession().setExtras(bundle);
		
        Context context = getApplicationContext();
        Intent intent = new Intent(context, ParentActivity.class);
        // Tapping the session's UI opens ParentActivity. FLAG_UPDATE_CURRENT reuses a matching
        // pending intent and updates its extras.
        PendingIntent pi = PendingIntent.getActivity(context, 99, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AudiobooksApp.getAppInstance().getMediaSession().setSessionActivity(pi);
        // The book list is loaded before any client browses the menu.
        autoMenuProvider.readYourBooks();

		IntentFilter yourBooksModifiedFilter = new IntentFilter();
		yourBooksModifiedFilter.addAction("ADDED_BOOK");
		yourBooksModifiedFilter.addAction("REMOVED_BOOK");
		// All three receivers registered here are unregistered in onDestroy.
		this.registerReceiver(yourBooksModifiedBroadcastReceiver, yourBooksModifiedFilter);

		IntentFilter updateFilter = new IntentFilter("com.lanvedex.androidapp.MediaPlayerService_ACTION");
		this.registerReceiver(mediaPlayerStateUpdateListener, updateFilter);

		IntentFilter updateInfoFilter = new IntentFilter("com.lanvedex.androidapp.MediaPlayerService_ACTION_INFORMATION");
		this.registerReceiver(mediaPlayerInformationUpdateListener, updateInfoFilter);

		if (justCreated) {
			updatePlaybackState(null, null);
		}
    }

	/**
	 * This receiver and the information receiver below ignore the intent's contents and rebuild
	 * the state from MediaPlayerService's current state.
	 */
	private BroadcastReceiver mediaPlayerStateUpdateListener = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			L.iT("TJMBS", "MEDIA_BROADCAST_ACTION onReceive");
			updatePlaybackState(null, null);
		}
	};

	private BroadcastReceiver mediaPlayerInformationUpdateListener = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			L.iT("TJMBS", "MEDIA_BROADCAST_ACTION_INFORMATION onReceive");
			updatePlaybackState(null, null );
		}
	};

	/**
	 * Undoes the registrations from onCreate and the listener attached in onStartCommand.
	 */
	public void onDestroy() {
		L.iT("TJMBS", "onDestroy");
		MediaPlayerService.removeOnPlayerStateChangeListener(MediaPlayerServiceStateListener);
		unregisterReceiver(yourBooksModifiedBroadcastReceiver);
		unregisterReceiver(mediaPlayerInformationUpdateListener);
		unregisterReceiver(mediaPlayerStateUpdateListener);
		instance = null;
	}

	@Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
		L.iT("TJMBS", "onGetRoot");
       // "ROOT" is the id that onLoadChildren and reloadRoot both test for.
       return new BrowserRoot("ROOT", null);
    }

	/**
	 * Async result contract for AutoMenuProvider: success flag plus the items to show.
	 */
	public interface Callback {
		public void onReturn(boolean success, ArrayList<MediaBrowser.MediaItem> listOfChildren);
	}


	@Override
    public void onLoadChildren(String parentId, final Result<List<MediaBrowser.MediaItem>> result) {
		L.iT("TJMBS", "onLoadChildren");
		L.iT("TJMBS", "parentId = " + parentId);
		L.iT("TJMBS", "result = " + result.toString());
		// Detaching lets sendResult be called later from the callback. Returning without detaching
		// and without a result makes the framework treat it as an error.
		result.detach();

		// For the root, a failed fetch sends an empty list so the client is not left waiting.
		if ("ROOT".equals(parentId)) {
			autoMenuProvider.getSettingsFromServerAUTO(new Callback() {

				@Override
				public void onReturn(boolean success, ArrayList<MediaBrowser.MediaItem> list) {
					L.iT("TJMBS", "onReturn with success = " + success);
					if (success) {
						result.sendResult(list);
					} else {
						result.sendResult(Collections.<MediaBrowser.MediaItem>emptyList());
					}
				}
			});
			return;
		}
		 else {
			// Every other id is resolved by AutoMenuProvider, and its list is sent on success and
			// failure alike.
			autoMenuProvider.getChildItems(parentId, new Callback() {

				@Override
				public void onReturn(boolean success, ArrayList<MediaBrowser.MediaItem> list) {
					L.iT("TJMBS", "onReturn with success = " + success);
					if (success) {
						result.sendResult(list);
					} else {
						result.sendResult(list);
					}
				}
			});
			return;
		}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		L.iT("TJMBS", "onStartCommand");
		L.iT("TJMBS", "startId = " + startId);
		AudiobooksApp.getAppInstance().activateMediaSession();
		// The state listener is attached here and not in onCreate, so listener-driven updates
		// start only once the service has been started.
		MediaPlayerService.setOnPlayerStateChangeListener(MediaPlayerServiceStateListener);
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	// User has selected a book
	public void playBook(Book book) {
		L.iT("TJMBS","playBook()");
		if (book == null) {
            return;
        }

		// Refuses to stream when the cellular streaming preference is off, the connection type is
		// 2 and no downloaded file exists. It shows an error and leaves the player untouched.
		if (!AudiobooksApp.getAppInstance().getBooleanPreference("streamCellular")
				&& AudiobooksApp.getAppInstance().getConnectionType() == 2
				&& !AudiobookDownloader.getLocalFileForBook(book).exists()) {
			Alerts.displayError(getString(R.string.error_cannot_stream_disabled));
			return;
		}

        // If the same book is already loaded and playable, it is resumed only when paused and is
        // not restarted. Otherwise a different book that is playing is stopped first, and the
        // player service is started with the new book.
        if (MediaPlayerService.getMostRecentBook() != null
				&& MediaPlayerService.getMostRecentBook().getBookId() == book.getBookId()
				&& MediaPlayerService.isInPlayableState()) {
            if (!MediaPlayerService.isPlaying()) {
				MediaPlayerService.togglePlay();
			}
        } else {
			if (MediaPlayerService.isInPlayableState() && MediaPlayerService.isPlaying()) {
				MediaPlayerService.getCurrentInstance().stop(false);
			}
			MediaPlayerService.startMediaPlayerService(book);
        }

	}
	private BroadcastReceiver yourBooksModifiedBroadcastReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			// Broadcasts without a "book" extra are ignored. Otherwise the list is re-read, and
			// the CAT_MyBooks node is invalidated so clients call onLoadChildren for it again.
			Book book = intent.getParcelableExtra("book");
			if (book == null) return;
			autoMenuProvider.readYourBooks();
			notifyChildrenChanged("CAT_MyBooks");
		}
	};

	/**
	 * The position and duration arguments are not passed on; updatePlaybackState reads the
	 * position from MediaPlayerService itself.
	 */
	MediaPlayerService.OnPlayerStateChangeListener MediaPlayerServiceStateListener = new MediaPlayerService.OnPlayerStateChangeListener() {

		@Override public void onPlayInformationUpdate(MediaPlayerService.MediaPlayerState mediaPlayerState, int currentPositionInMillis, int totalDurationInMillis, int additionalInfo) {
			L.iT("TJMBS","onPlayInformationUpdate");
			updatePlaybackState(mediaPlayerState,null);
		}

		@Override public void playerStateChanged(MediaPlayerService.MediaPlayerState mediaPlayerState, Book book) {
			L.iT("TJMBS", "playerStateChanged");
			updatePlaybackState(mediaPlayerState, null);
		}
	};

	private void updatePlaybackState(MediaPlayerService.MediaPlayerState mediaPlayerStateIn, String error) {
		L.iT("TJMBS", "updatePlaybackState");
		MediaPlayerService.MediaPlayerState mediaPlayerState = mediaPlayerStateIn;
		// A null state means "use whatever the player reports now", which is how the receivers
		// call it.
		if (mediaPlayerState == null) mediaPlayerState = MediaPlayerService.getMediaPlayerState();

		PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
				.setActions(getAvailableActions());

		setCustomActions(stateBuilder);

		// Any player state not listed here stays STATE_NONE. Both STOPPED and PLAYBACK_COMPLETED
		// map to STATE_STOPPED, and ERROR also attaches a message.
		int state = PlaybackStateCompat.STATE_NONE;
		if (mediaPlayerState.equals(MediaPlayerService.MediaPlayerState.PREPARING)){
			state = PlaybackStateCompat.STATE_BUFFERING;
		}

		if (mediaPlayerState.equals(MediaPlayerService.MediaPlayerState.STARTED)){
			state = PlaybackStateCompat.STATE_PLAYING;
		}

		if (mediaPlayerState.equals(MediaPlayerService.MediaPlayerState.PAUSED)){
			state = PlaybackStateCompat.STATE_PAUSED;
		}

		if (mediaPlayerState.equals(MediaPlayerService.MediaPlayerState.STOPPED)){
			state = PlaybackStateCompat.STATE_STOPPED;
		}
		if (mediaPlayerState.equals(MediaPlayerService.MediaPlayerState.PLAYBACK_COMPLETED)){
			state = PlaybackStateCompat.STATE_STOPPED;
		}

		if (mediaPlayerState.equals(MediaPlayerService.MediaPlayerState.ERROR)){
			state = PlaybackStateCompat.STATE_ERROR;
			stateBuilder.setErrorMessage("There was an error please try again");
		}
		
		if (mediaPlayerState.equals(MediaPlayerService.MediaPlayerState.IDLE)){
			state = PlaybackStateCompat.STATE_NONE;
		}

		// Position, speed 1.0 and the elapsedRealtime timestamp let clients extrapolate progress.
		// For example, 60000 ms reported at time T shows as 65000 ms five seconds later while
		// playing.
		stateBuilder.setState(state,
				MediaPlayerService.getCurrentPosition(), 1.0f,
				SystemClock.elapsedRealtime());


		AudiobooksApp.getAppInstance().getMediaSession().setPlaybackState(stateBuilder.build());

	}

	/**
	 * Makes subscribed clients reload the top-level menu.
	 */
	public void reloadRoot() {
		L.iT("TJMBS", "reloadRoot");
		notifyChildrenChanged("ROOT");
	}

	/**
	 * A null book falls back to the most recent book. With neither, the metadata is left as it is.
	 */
	public void updateMetaData(Book book) {
		Book b = book;
		if (b == null) {
			b = MediaPlayerService.getMostRecentBook();
		}
		if (b == null) return;

		// Duration is in milliseconds. A sample book uses its sample length instead, so 300 s
		// becomes 300000 ms.
		long duration = 0;
		if (MediaPlayerService.isSampleHack(b)) {
			duration = MediaPlayerService.getSampleDurationInSecondsHack(b) * 1000L;
		} else {
			duration = b.getDurationInSeconds() * 1000;
		}

		AudiobooksApp.getAppInstance().getMediaSession().setMetadata(new MediaMetadataCompat.Builder()
			    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, b.getAuthor())
			    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
			    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "BOOK_" + b.getBookId())
			    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, b.getCoverUrl())
			    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, b.getTitle())
			    .build());
	}

}
