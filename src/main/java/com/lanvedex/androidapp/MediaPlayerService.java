/*
 * Runs audiobook playback as an Android Service around one MediaPlayer, and exposes it through
 * static methods that reach the running service via currentInstance and shared static state. A
 * play request goes from the public startMediaPlayerService through server lookups of media URL
 * and bookmark, then as a service Intent through onStartCommand, setSource and getNewMediaPlayer,
 * and preparation ends in onPrepared, which takes locks, starts playback and starts a half-second
 * progress timer. Every state change passes through changeMediaPlayerState, which updates
 * notifications, lock-screen controls, registered listeners and a broadcast. Starts, seeks and
 * releases run in AsyncTasks, with isBusy raised before them and cleared when they finish, and
 * bookmarks of full books are cached locally and posted to the server.
 */
package com.lanvedex.androidapp;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.jakewharton.notificationcompat2.NotificationCompat2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.jdt.annotation.NonNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every MediaPlayer callback itself, so setMediaPlayerListeners registers this one
 * object for all six events on whichever player is current.
 */
public class MediaPlayerService extends Service implements
        OnPreparedListener, OnBufferingUpdateListener, OnCompletionListener, OnInfoListener, OnSeekCompleteListener, OnErrorListener {

    public static boolean carMode = false;
    public static boolean splashShown = false;

    /**
     * Assigned only in the constructor, so static helpers reach the most recently created service;
     * most of them return a neutral value (0, false, IDLE or an empty string) while it is null.
     */
    public static MediaPlayerService currentInstance = null;
    /**
     * Holds one streaming URL per book, the one stored last; callers read it back with get(book)
     * just before playback, so lookups depend on Book's equals and hashCode.
     */
    public static HashMap<Book, DownloadUrlEntry> streamUrlEntries = new HashMap<Book, DownloadUrlEntry>();
    /**
     * Static, so getDuration and getMostRecentBook can still answer from it when no service
     * instance exists.
     */
    private static Book currentlyPlayingBook = null;

    /**
     * Shared player state; only changeMediaPlayerState assigns it, and its isPlayable flag gates
     * position queries, seeking, pausing and stop.
     */
    private static MediaPlayerState currentMediaPlayerState = MediaPlayerState.IDLE;
    /**
     * Taken from the set returned by AudiobooksApp.getMediaListeners(); it is iterated on every
     * state change and every progress tick.
     */
    private static HashSet<OnPlayerStateChangeListener> listeners = initiateListeners();

    public final static int SAMPLE_LENGTH_SECONDS = 180;
    /**
     * Sample length in milliseconds: 180 × 1000 = 180000.
     */
    final static int SAMPLE_LENGTH = SAMPLE_LENGTH_SECONDS * 1000;
    public static final String MEDIA_BROADCAST_ACTION = "com.lanvedex.androidapp.MediaPlayerService_ACTION";
    public static final String MEDIA_BROADCAST_ACTION_INFORMATION = "com.lanvedex.androidapp.MediaPlayerService_ACTION_INFORMATION";
    public static final String EXTRA_BUNDLE = "com.lanvedex.androidapp.extra_bundle";
    public static final String EXTRA_ADDITIONAL_INFORMATION = "com.lanvedex.androidapp.extra_additionalinformation";
    public static final String EXTRA_STATE = "com.lanvedex.androidapp.extra_state";
    public static final String EXTRA_CURRENTPOSITION = "com.lanvedex.androidapp.extra_currentposition";
    public static final String EXTRA_TOTALDURATION = "com.lanvedex.androidapp.extra_totalduration";
    public static final String PLAY_ACTION = "com.lanvedex.androidapp.MediaPlayerService_PLAY";
    public static final String PAUSE_ACTION = "com.lanvedex.androidapp.MediaPlayerService_PAUSE";
    public static final String SKIP_BACK_ACTION = "com.lanvedex.androidapp0.MediaPlayerService_SKIP_BACK";
    public static final String SKIP_FORWARD_ACTION = "com.lanvedex.androidapp.MediaPlayerService_SKIP_FORWARD";
    public static final String PLAY_FULL_BOOK_ACTION = "com.lanvedex.androidapp.MediaPlayerService_PLAY_FULL_BOOK";
    /**
     * Holds the same string as PLAY_ACTION, so both reach the PLAY_ACTION branch of
     * onStartCommand, which calls togglePlay.
     */
    public static final String TOGGLE_PLAY_ACTION = "com.lanvedex.androidapp.MediaPlayerService_PLAY";
    public static final String CONTINUE_ACTION = "com.lanvedex.androidapp.MediaPlayerService_CONTINUE";
    /**
     * Short skip of 30000 ms used by skipForward and skipBackward; the ADDITIONAL_INFO constants
     * below tell receivers of the progress broadcast whether an update came from a skip.
     */
    public static final int SKIP_LENGTH = 30000;
    public static final int ADDITIONAL_INFO_NONE = 0;
    public static final int ADDITIONAL_INFO_SKIP_FORWARD = 1;
    public static final int ADDITIONAL_INFO_SKIP_BACKWARD = 2;

    public static final String ACTION_SWITCH_NOTIFICATIONS = "com.lanvedex.androidapp.media";
    public static final String SWITCH_NOTIFICATION_ARG_ID = "NOTIF_ID";
    public static final String SWITCH_NOTIFICATION_ARG_NOTIFICATION = "NOTIF_NOTIFICATION";

    /**
     * Long skip of 300000 ms, five minutes, used by longSkipForward and longSkipBackward.
     */
    private final static int LONG_SKIP_LENGTH = 300000;

    protected MediaPlayer mediaPlayer = null;
    /**
     * Armed by setPauseTimer and cleared by cancelPauseTimer; setPauseTimer cancels any earlier
     * timer first, so at most one is pending.
     */
    static Timer pauseTimer = null;
    static JSONObject mStreamJSON = null;

    public AudioManager audioManager = null;
    MediaPlayerState mps;

    /**
     * Starting point in seconds (MediaPlayerStarter multiplies it by 1000); set by setSource or
     * informDownloadComplete and reset to 0 once the start seek is queued.
     */
    protected int mStartingPoint = 0;
    private BroadcastReceiver mNoisyBroadcastReceiver;
    /**
     * Current data source, a URL or a local path; onStartCommand treats it as a local file when it
     * does not contain "http".
     */
    String sourceUrl = "";
    private OnAudioFocus audioFocusListener = null;
    RemoteControlClient mRemoteControlClient;
    RemoteControlClient mRemoteControlClientBosch;
    /**
     * Last positive position in ms, refreshed on each buffering update; onCompletion seeks to the
     * larger of this and the current position.
     */
    int lastKnownPosition = 0;
    boolean hasAudioFocus = false;

    int bufferingPercent = 0;

    boolean isLocalFile = false;

    /**
     * Starts true, and the isSample extra read in onStartCommand also defaults to true, so an
     * Intent without that extra plays as a sample.
     */
    private boolean isSample = true;

    private int mLastUpdate = -1;

    private Handler handler = new Handler();

    private int lastBookmarkPosition = 0;

    /**
     * Duration in ms captured in onPrepared; getDuration returns it whenever a service exists, so
     * it reads 0 before the first preparation.
     */
    private int mTotalDuration = 0;

    /**
     * Full Wi-Fi lock held for the prepared source; it is not reference-counted, so a single
     * release frees it however often acquire ran.
     */
    private WifiLock mWifiLock = null;

    /**
     * Starts true, so isBusy() reports busy until the first start or seek finishes; only
     * MediaPlayerStarter (when no starting seek is needed) and onSeekComplete clear it.
     */
    private static boolean isBusy = true;

    /**
     * Why playback last paused; the focus listener resumes on AUDIOFOCUS_GAIN only when this is
     * AUDIO_FOCUS, and play() resets it to USER.
     */
    private PauseReason pauseReason = PauseReason.USER;

    /**
     * Returns the running service's source or an empty string; settingsChanged tests the result
     * for "http" to decide whether a stream is playing.
     */
    public static String getStreamUrl() {
        if (currentInstance != null) {
            return currentInstance.sourceUrl;
        }
        return "";
    }

    public static Book getBook() {
        return currentlyPlayingBook;
    }

    public static MediaPlayerService getCurrentInstance() {
        return currentInstance;
    }

    /**
     * Falls back to the book saved in the "playingBook" preference when nothing is loaded in
     * memory.
     */
    public static Book getMostRecentBook() {
        if (currentlyPlayingBook != null)
            return currentlyPlayingBook;
        return MediaPlayerService.getPreviouslyPlayedBook();
    }

    /**
     * Rebuilds the last full book from the "playingBook" preference that setUserBook writes;
     * returns null when the preference is absent or when parsing or conversion throws.
     */
    public static Book getPreviouslyPlayedBook() {
        if (AudiobooksApp.getAppInstance().getStringPreference("playingBook") == null) {
            return null;
        }
        else {
            try {
                boolean isOldObject = true;
                // The format is detected by a plain substring test: stored JSON containing
                // "numberOfReviews" is parsed as a current Book, anything else as an OldBook.
                if (AudiobooksApp.getAppInstance().getStringPreference("playingBook").contains("numberOfReviews")) {
                    isOldObject = false;
                }
                if (isOldObject) {
                    OldBook oldBook = new OldBook(new JSONObject(AudiobooksApp.getAppInstance().getStringPreference("playingBook")));
                    Book book = new Book(oldBook.createNewBookObject());
                    book.setIsConvertedFromOldBookObject();
                    // Writes the converted JSON back, so the next call takes the current-format
                    // path and skips conversion.
                    AudiobooksApp.getAppInstance().setStringPreference("playingBook", book.getJSON().toString());
                    return book;
                } else {
                    return new Book(new JSONObject(AudiobooksApp.getAppInstance().getStringPreference("playingBook")), AudiobooksApp.getAppInstance().getImageBaseUrl());
                }
            } catch (Exception e) {
                L.printStackTrace(e);
                return null;
            }
        }
    }

    /**
     * Replaces any earlier entry for the same book.
     */
    public static void addNewStreamingUrlEntry(Book book, String url) {
        streamUrlEntries.put(book, new DownloadUrlEntry(book, url, true));
    }

    /**
     * Goes back through getBookmarkForBook when no service exists, a different book is loaded, a
     * sample is loaded, or a streamed book now has a downloaded file; when the same full book is
     * already loaded it does nothing.
     */
    public static void playBook(Book book) {
        if (book == null) {
            return;
        }

        if (currentInstance == null) {
            getBookmarkForBook(book);
            return;
        }

        if (!book.equals(currentlyPlayingBook)) {
            getBookmarkForBook(book);
            return;
        }

        if (isSample()) {
            getBookmarkForBook(book);
            return;
        }

        if (!currentInstance.isLocalFile) {
            if (AudiobookDownloader.getLocalFileForBook(book).exists()) {
                getBookmarkForBook(book);
                return;
            }
        }
    }

    /**
     * Returns whether or not the device is busy processing an action.
     */
    public static boolean isBusy() {
        return isBusy;
    }

    /**
     * Sets the busy status of the player.
     *
     * @param busy
     */
    private void setBusyStatus(boolean busy) {
        isBusy = busy;
    }

    /**
     * True for PREPARED, STARTED, PAUSED and PLAYBACK_COMPLETED, the states in which this class
     * queries position, seeks or pauses.
     */
    public static boolean isInPlayableState() {
        return currentMediaPlayerState.isPlayable;
    }

    /**
     * Reports IDLE when no service exists, even if the static state holds another value.
     */
    public static MediaPlayerState getMediaPlayerState() {
        try {
            if (currentInstance != null) {
                return currentMediaPlayerState;
            }
            return MediaPlayerState.IDLE;
        } catch (Exception e) {
            L.printStackTrace(e);
            return MediaPlayerState.IDLE;
        }
    }

    /**
     * Returns the current position in the current media by milliseconds relative to the beginning of the media.
     *
     * @return The current position in milliseconds.
     */
    public static int getCurrentPosition() {
        // Returns 0 without a service, without a player, or outside a playable state, because
        // MediaPlayer.getCurrentPosition throws IllegalStateException in some states.
        if (currentInstance == null || !currentMediaPlayerState.isPlayable || (currentInstance.mediaPlayer == null)) {
            return 0;
        }

        try {
            // Capped at getDuration: a player at 3600500 ms with a captured duration of 3600000
            // reports 3600000, and before onPrepared has stored a duration the cap makes this 0.
            return Math.min(currentInstance.mediaPlayer.getCurrentPosition(), getDuration());
        } catch (IllegalStateException e) {
            L.printStackTrace(e);
            return 0;
        } catch (Exception e) {
            L.printStackTrace(e);
            return 0;
        }
    }

    public static int getCurrentPositionSeconds() {
        // Integer division truncates, so 61999 ms reports 61 s.
        return getCurrentPosition() / 1000;
    }

    /**
     * Prefers the duration captured in onPrepared; only when no service exists does it ask
     * YourBookHelper for the cached length of the current book.
     */
    public static int getDuration() {
        if (currentlyPlayingBook == null) {
            return 0;
        }

        if (currentInstance != null) {
            return currentInstance.mTotalDuration;
        }
        return YourBookHelper.getCachedBookLength(currentlyPlayingBook.getBookId());
    }

    public static int getDurationSeconds() {
        return getDuration() / 1000;
    }

    public static int getBufferingPercent() {
        if (currentInstance != null) {
            return currentInstance.bufferingPercent;
        }
        return 0;
    }

    public static boolean hasAudioFocus() {
        if (currentInstance != null) {
            return currentInstance.hasAudioFocus;
        }
        return false;
    }

    /**
     * True only in STARTED; startPlayback sets STARTED right after queuing the asynchronous start,
     * so this can run ahead of the real player briefly.
     */
    public static boolean isPlaying() {
        return currentMediaPlayerState == MediaPlayerState.STARTED;
    }

    public static boolean isLocalFile() {
        if (currentInstance != null)
            return currentInstance.isLocalFile;
        return false;
    }

    /**
     * Returns whether or not the media player is a sample, or not.
     */
    public static boolean isSample() {
        if (currentInstance != null) {
            return currentInstance.isSample;
        }
        return false;
    }

    /**
     * Treats any book that is neither free nor purchased as a sample, without asking the service.
     */
    static boolean isSampleHack(Book book) {
        if ((book.getIsFree() || book.getIsPurchased()))
            return false;
        return true;
    }

    /**
     * Picks a sample length from the character at index 39 of the media URL: '1' gives 605 s, '5'
     * gives 305 s, anything else 185 s. A null URL or one shorter than 40 characters throws, and
     * the catch returns the book's full duration instead.
     */
    public static long getSampleDurationInSecondsHack(Book book) {
        if (book == null) return 0L;
        String url = book.getMediaUrl();

        try {
            char c = url.charAt(39);
            if (c == '1') {
                return 605L;
            } else if (c == '5') {
                return 305L;
            } else {
                return 185L;
            }
        } catch (Exception e) {
            return book.getDurationInSeconds();
        }
    }

    /**
     * Five-minute jump; seekTo clamps the low end, MediaPlayerSeeker the high end, and the update
     * tags the broadcast so receivers can tell a skip from a regular tick.
     */
    public static void longSkipForward() {
        if (currentInstance == null) return;

        seekBy(LONG_SKIP_LENGTH);
        currentInstance.postPlayInformationUpdate(ADDITIONAL_INFO_SKIP_FORWARD);
    }

    public static void longSkipBackward() {
        if (currentInstance == null) return;

        seekBy(-LONG_SKIP_LENGTH);
        currentInstance.postPlayInformationUpdate(ADDITIONAL_INFO_SKIP_BACKWARD);
    }

    public static void skipForward() {
        if (currentInstance == null) return;

        seekBy(SKIP_LENGTH);
        currentInstance.postPlayInformationUpdate(ADDITIONAL_INFO_SKIP_FORWARD);
    }

    /**
     * Example: at 10000 ms, seekBy(-30000) asks for -20000, which seekTo raises to 0.
     */
    public static void skipBackward() {
        if (currentInstance == null) return;

        seekBy(-SKIP_LENGTH);
        currentInstance.postPlayInformationUpdate(ADDITIONAL_INFO_SKIP_BACKWARD);
    }

    /**
     * Returns play()'s result, which is true only when focus was newly granted; with focus already
     * held playback starts yet false comes back.
     */
    public static boolean start() {
        if (currentInstance != null) {
            try {
                return currentInstance.play();
            } catch (IllegalStateException e) {
                L.printStackTrace(e);
                return false;
            }
        }
        return false;
    }

    /**
     * Pauses only a playing, playable player and records USER as the reason, so a later focus gain
     * does not resume it.
     */
    public static void pauseStatic() {
        if (currentInstance == null || currentInstance.mediaPlayer == null || !currentMediaPlayerState.isPlayable || !isPlaying()) {
            return;
        }
        currentInstance.pauseReason = PauseReason.USER;
        currentInstance.pause();
    }

    /**
     * Does nothing when already playing, so repeated calls neither restart the player nor request
     * focus again.
     */
    public static void playStatic() {
        if (currentInstance == null || currentInstance.mediaPlayer == null || !currentMediaPlayerState.isPlayable || isPlaying()) {
            return;
        }
        currentInstance.play();
    }

    public static MediaPlayerState getState() {
        if (currentInstance == null)
            return MediaPlayerState.IDLE;
        return currentMediaPlayerState;
    }

    private static void updateNotification(MediaPlayerState state) {
    }


    /**
     * When not playable, asks the visible ParentActivity to play the current book and returns
     * false; otherwise flips between pause and play and returns whether the player is playing
     * afterwards.
     */
    public static boolean togglePlay() {
        if (!currentMediaPlayerState.isPlayable) {
            if (currentlyPlayingBook == null)
                return false;
            if (ParentActivity.getCurrentInstance() != null)
                ParentActivity.getCurrentInstance().playBook(currentlyPlayingBook);
        } else {
            if (currentInstance != null)
                try {
                    if (currentMediaPlayerState.isPlayable) {
                        if (currentInstance.mediaPlayer != null) {
                            if (currentInstance.mediaPlayer.isPlaying()) {
                                currentInstance.pauseReason = PauseReason.USER;
                                currentInstance.pause();
                            } else {
                                currentInstance.play();
                            }
                            // Read right after play(); MediaPlayerStarter calls start on a
                            // background thread, so this can still be false just after resuming.
                            return currentInstance.mediaPlayer.isPlaying();
                        }
                    }
                } catch (IllegalStateException e) {
                    L.printStackTrace(e);
                    return false;
                }
        }
        return false;
    }

    /**
     * Registers itself as currentInstance during construction, before onCreate or onStartCommand
     * run, so static callers see the service as soon as Android instantiates it.
     */
    public MediaPlayerService() {
        super();

        handler = new Handler();

        L.i("Initializing MediaPlayerService");
        currentInstance = this;
    }

    /**
     * Same toggle as togglePlay, but a book that is not yet playable is started through
     * HMIParentActivity.
     */
    public static boolean HMItogglePlay() {
        if (!currentMediaPlayerState.isPlayable) {
            if (currentlyPlayingBook == null)
                return false;
            if (HMIParentActivity.getCurrentInstance() != null)
                HMIParentActivity.getCurrentInstance().playBook(currentlyPlayingBook);
        } else {
            if (currentInstance != null)
                try {
                    if (currentMediaPlayerState.isPlayable) {
                        if (currentInstance.mediaPlayer != null) {
                            if (currentInstance.mediaPlayer.isPlaying()) {
                                currentInstance.pauseReason = PauseReason.USER;
                                currentInstance.pause();
                            } else {
                                currentInstance.play();
                            }
                            return currentInstance.mediaPlayer.isPlaying();
                        }
                    }
                } catch (IllegalStateException e) {
                    L.printStackTrace(e);
                    return false;
                }
        }
        return false;
    }

    /**
     * Set true in onPrepared and by MediaPlayerLoader once prepareAsync returns; cleared when a
     * new player is requested and in onError.
     */
    protected boolean mIsPrepared = false;

    public boolean getIsPrepared() {
        return mIsPrepared;
    }

    /**
     * Mirrors the states of Android's MediaPlayer plus INTERNAL_ERROR; isPlayable marks the states
     * where position, seek and pause calls are made.
     */
    public static enum MediaPlayerState {
        IDLE(false),
        INITIALIZED(false),
        PREPARED(true),
        STARTED(true),
        PREPARING(false),
        STOPPED(false),
        PAUSED(true),
        PLAYBACK_COMPLETED(true),
        END(false),
        ERROR(false),
        INTERNAL_ERROR(false);

        final boolean isPlayable;

        private MediaPlayerState(boolean isPlayable) {
            this.isPlayable = isPlayable;
        }
    }

    /**
     * Each text is looked up when the enum class initializes, which happens on first use such as
     * the pauseReason field initializer of a new service, so AudiobooksApp must resolve string
     * identifiers by then.
     */
    public static enum PauseReason {
        USER(AudiobooksApp.getStringFromIdentifier("pause_user")),
        SLEEP(AudiobooksApp.getStringFromIdentifier("pause_sleep")),
        AUDIO_FOCUS(AudiobooksApp.getStringFromIdentifier("pause_focus")),
        NOISE(AudiobooksApp.getStringFromIdentifier("pause_noise")),
        NETWORK(AudiobooksApp.getStringFromIdentifier("pause_network")),
        SETTINGS(AudiobooksApp.getStringFromIdentifier("pause_settings"));

        final String userText;

        private PauseReason(String userText) {
            this.userText = userText;
        }
    }


    /**
     * Another preparation path: sets the source and calls prepareAsync off the main thread, then
     * calls onPrepared from onPostExecute as soon as prepareAsync returned without throwing,
     * rather than waiting for the player's own prepared callback.
     */
    class MediaPlayerLoader extends AsyncTask<Void, Void, Void> {
        private MediaPlayer mediaPlayer;

        public MediaPlayerLoader(MediaPlayer mediaPlayer) {
            this.mediaPlayer = mediaPlayer;
        }

        @Override
        protected Void doInBackground(Void... params) {


            // Cleared first so that any failure below leaves it false and onPostExecute skips
            // onPrepared.
            mIsPrepared = false;
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mediaPlayer.setDataSource(sourceUrl);
            } catch (Exception e) {
                // A source that cannot be set ends the task with ERROR broadcast and mIsPrepared
                // still false.
                changeMediaPlayerState(MediaPlayerState.ERROR);
                L.printStackTrace(e);
                return null;
            }

            try {
                mediaPlayer.prepareAsync();
                mIsPrepared = true;
            } catch (IllegalStateException e) {
                L.printStackTrace(e);
                internalError(INTERNAL_ERROR);
            } catch (Exception e) {
                L.printStackTrace(e);
                internalError(INTERNAL_ERROR);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            if (mIsPrepared) {
                onPrepared(mediaPlayer);
            }
        }
    }

    /**
     * Starts playback off the main thread and, when a starting point is pending, seeks to it right
     * after start.
     */
    class MediaPlayerStarter extends AsyncTask<Void, Void, Void> {
        private MediaPlayer mediaPlayer;

        public MediaPlayerStarter(MediaPlayer mediaPlayer) {
            this.mediaPlayer = mediaPlayer;
            if(mStartingPoint > 0){
                L.iT("TJNEWMP", "setting startingSeek to true");
            }
            // Set on every start, with or without a starting point; the next onSeekComplete turns
            // it into a one-time check in onInfo that the position reached the bookmark.
            startingSeek = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mediaPlayer.start();
                if (mStartingPoint > 0) {
                    // mStartingPoint is in seconds, so 125 becomes a seek to 125000 ms; it is
                    // cleared after the seek is queued so a later start does not jump back.
                    seek(mStartingPoint*1000);
                    mStartingPoint = 0;
                }else{
                    // Without a seek no onSeekComplete follows to clear the busy flag, so it is
                    // cleared here.
                    setBusyStatus(false);
                }
            } catch (Exception e) {
                L.printStackTrace(e);
            }
            return null;
        }
    }

    /**
     * Releases a player off the main thread; that player must not be used afterwards.
     */
    class MediaPlayerReleaser extends AsyncTask<Void, Void, Void> {
        private MediaPlayer mediaPlayer;

        public MediaPlayerReleaser(MediaPlayer mediaPlayer) {
            this.mediaPlayer = mediaPlayer;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * MediaPlayer.create runs in the constructor, on the thread that creates the task, and returns
     * an already prepared player or null; doInBackground does nothing, so onPostExecute just hands
     * the result to onPrepared or logs INTERNAL_ERROR.
     */
    class MediaPlayerPreparer extends AsyncTask<Void, Void, Void> {
        private final String mUrl;
        private final MediaPlayer mMediaPlayer;
        final int mStartingPoint;

        public MediaPlayerPreparer(String songUrl, int startingPoint) {
            this.mUrl = songUrl;
            this.mStartingPoint = startingPoint;
            mMediaPlayer = MediaPlayer.create(AudiobooksApp.getAppInstance(), Uri.parse(mUrl));
        }

        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (mMediaPlayer != null) {
                onPrepared(mMediaPlayer);
            } else {
                internalError(INTERNAL_ERROR);
            }
        }
    }

    /**
     * Reuses the existing player through reset when possible; if reset throws, for example on a
     * player stopPlayer already released while keeping the reference, it releases it and makes a
     * new one. Returns null after broadcasting ERROR or logging INTERNAL_ERROR on failure; success
     * continues in onPrepared through the prepared callback.
     */
    private MediaPlayer getNewMediaPlayer(String songUrl) {
        mIsPrepared = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
            } catch (Exception e) {
                L.printStackTrace(e);
                try {
                    mediaPlayer.release();
                }catch(Exception e2){
                    L.printStackTrace(e2);
                }
                mediaPlayer = new MediaPlayer();
            }
        } else {
            mediaPlayer = new MediaPlayer();
        }

        try {
            // Accepts an http URL or a local path alike, which lets informDownloadComplete switch
            // to a downloaded file through this same method.
            mediaPlayer.setDataSource(songUrl);
        } catch (Exception e) {
            L.w("Unable to set source!");
            changeMediaPlayerState(MediaPlayerState.ERROR);
            L.printStackTrace(e);
            return null;
        }
        // Listeners are attached before prepareAsync so the asynchronous onPrepared or onError
        // callback is not missed.
        setMediaPlayerListeners();

        try {
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            L.printStackTrace(e);
            internalError(INTERNAL_ERROR);
            return null;
        } catch (Exception e) {
            L.printStackTrace(e);
            internalError(INTERNAL_ERROR);
            return null;
        }

        return mediaPlayer;
    }

    private void setMediaPlayerListeners() {
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
    }

    /**
     * Pauses, bookmarks a full book at the current second and arms the 60 s pause timer. Any state
     * change other than PAUSED cancels that timer, so resuming within the minute stops it; if it
     * fires, goToSleep pauses again through this method, which arms it once more.
     */
    public boolean pause() {
        try {
            // A player in an invalid state throws IllegalStateException and a null player
            // NullPointerException; both are caught and reported as false.
            mediaPlayer.pause();
            changeMediaPlayerState(MediaPlayerState.PAUSED);
            if (!isSample)
                bookmark(currentlyPlayingBook, getCurrentPositionSeconds());
            setPauseTimer(60);
            return true;

        } catch (IllegalStateException e) {
            L.printStackTrace(e);
            return false;
        } catch (Exception e) {
            L.printStackTrace(e);
            return false;
        }
    }

    /**
     * Used for transient focus loss: it records AUDIO_FOCUS and skips the bookmark and pause
     * timer, so AUDIOFOCUS_GAIN resumes playback. Returns false if nothing was playing.
     */
    public boolean pauseBriefly() {
        try {
            if (isPlaying()) {
                pauseReason = PauseReason.AUDIO_FOCUS;
                mediaPlayer.pause();
                changeMediaPlayerState(MediaPlayerState.PAUSED);
                L.quickToast(getString(R.string.player_pausing_playback_another_app));
                L.i("Pausing due to audiofocus loss");
                return true;
            }
            return false;

        } catch (IllegalStateException e) {
            L.printStackTrace(e);
            return false;
        }
    }

    /**
     * Lowers both channels to 20% volume; startPlayback and a focus gain set them back to 1.0.
     */
    private void duckAudio() {
        L.i("Ducking audio due to an interruption");
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.setVolume(0.2f, 0.2f);
        }
    }

    /**
     * Raises isBusy, restores full volume in case audio was lowered, resets the buffering figure
     * and starts the player asynchronously; STARTED is broadcast right after execute, before
     * MediaPlayerStarter has called start.
     */
    private void startPlayback() {
        if (mediaPlayer == null) return;

        setBusyStatus(true);
        try {

            if(mediaPlayer != null){
                mediaPlayer.setVolume(1.0f, 1.0f);
            }
            bufferingPercent = 0;
            new MediaPlayerStarter(mediaPlayer).execute();

            changeMediaPlayerState(MediaPlayerState.STARTED);
        } catch (IllegalStateException e) {
            L.i("but couldn't");
            changeMediaPlayerState(MediaPlayerState.ERROR);
            L.printStackTrace(e);
        }
    }

    /**
     * Does nothing while HMIParentActivity.carMode is set, so focus stays held; otherwise focus is
     * abandoned only if play() ever created the listener.
     */
    public boolean abandonAudioFocus() {
        if (HMIParentActivity.carMode) return false;

        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
            hasAudioFocus = false;
            return true;
        }
        return false;
    }

    /**
     * Requests permanent music focus only when not held; the listener is created once and reused
     * because AudioManager.abandonAudioFocus must receive the same listener that requested focus.
     */
    public boolean play() {
        try {
            if (audioFocusListener == null) {
                audioFocusListener = new OnAudioFocus(this);
            }
            if (!hasAudioFocus) {
                int result = audioManager.requestAudioFocus(audioFocusListener,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);

                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    hasAudioFocus = true;
                    startPlayback();
                    pauseReason = PauseReason.USER;
                    return true;
                } else {
                    // Focus denied: nothing starts and the user is told another app holds audio.
                    L.toast(getString(R.string.player_cannot_play_another_app));
                    return false;
                }
            }
            else {
                pauseReason = PauseReason.USER;
                startPlayback();
                return false;
            }

        } catch (IllegalStateException e) {
            L.printStackTrace(e);
            return false;
        }
    }

    /**
     * Stops the player and queues its release only in a playable state; the mediaPlayer field
     * keeps the released instance, which getNewMediaPlayer replaces when its reset fails. Both
     * paths return false.
     */
    public boolean stop(boolean releaseLocks) {
        try {
            if (currentMediaPlayerState.isPlayable) {
                mediaPlayer.stop();
                new MediaPlayerReleaser(mediaPlayer).execute();
                changeMediaPlayerState(MediaPlayerState.STOPPED);
            }
            if (releaseLocks) {
                abandonAudioFocus();
            }
            return false;
        } catch (IllegalStateException e) {
            L.printStackTrace(e);
            return false;
        }
    }

    public void killPlayer() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Releases background audio resources.
     */
    @Override
    public void onDestroy() {
        L.iT("TJSERVICE", "onDestroy");
        AudiobooksApp.getAppInstance().releaseMediaSession();
        // All cleanup steps share one try block, so an exception in any step, such as
        // unregistering a receiver that onStartCommand never registered, skips the steps after it;
        // super.onDestroy still runs.
        try {
            if (mediaPlayer != null) {
                new MediaPlayerReleaser(mediaPlayer).execute();
            }
            if (mWifiLock != null)
                mWifiLock.release();
            if (mPlayTimer != null)
                mPlayTimer.cancel();

            unregisterReceiver(mNoisyBroadcastReceiver);

            cancelNotifications();
        } catch (Exception e) {
        }
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Stores the position only when positive, so a 0 from a non-playable state does not
        // overwrite the last real position that onCompletion may seek back to.
        lastKnownPosition = getCurrentPosition() > 0 ? getCurrentPosition() : lastKnownPosition;
        bufferingPercent = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Example: a 3600 s book at 1000 s leaves 2600 s, which is above 120, so playback is
        // paused and seeks back instead of completing. getCurrentPosition() returns 0 outside a
        // playable state, and then the currentPosition > 0 check skips the resume.
        int remainingSeconds = getDurationSeconds() - getCurrentPositionSeconds();
        int currentPosition = getCurrentPosition();
        L.v("MediaPlayer: Completed MediaPlayer: " + currentPosition + ":" + remainingSeconds + ":" + bufferingPercent + ":" + lastBookmarkPosition);
        // Cleared first; in the premature-completion branch the PAUSED state change posts a fresh
        // notification.
        cancelNotifications();
        // More than two minutes left: treat the completion as premature and resume from the last position
        if ((remainingSeconds > 120) && (currentPosition > 0)) {
            try {
                mediaPlayer.pause();
                seek(Math.max(lastKnownPosition, currentPosition));
                changeMediaPlayerState(MediaPlayerState.PAUSED);
                return;
            } catch (Exception e) {
                L.printStackTrace(e);
            }
        }
        if (isSample()) {
            displaySampleNotification(currentlyPlayingBook, (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE));
        }
        // PLAYBACK_COMPLETED counts as playable, so position and seek calls still work after the
        // end; focus is released and queued progress callbacks are removed.
        changeMediaPlayerState(MediaPlayerState.PLAYBACK_COMPLETED);
        abandonAudioFocus();
        cancelTimeUpdateRunnable();

    }

    /**
     * Reports the failure to the server for full books when the connection type is not 0, then
     * broadcasts ERROR with what and extra in the bundle. Returning true marks the error as
     * handled, so MediaPlayer does not call onCompletion afterwards.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        L.e("MediaPlayer:  error:" + what + ":" + extra);
        if (!isSample()) {
            AudiobooksApp app = AudiobooksApp.getAppInstance();
            if (app.getConnectionType() != 0) {
                List<NameValuePair> data = new ArrayList<NameValuePair>();
                data.add(new BasicNameValuePair("customerId", app.getStringPreference("customerId")));
                data.add(new BasicNameValuePair("claimUrl", sourceUrl + ""));
                data.add(new BasicNameValuePair("responseCode", what + ""));
                data.add(new BasicNameValuePair("deviceId", app.getDeviceIdentifier()));
                data.add(new BasicNameValuePair("appId", "com.lanvedex.android"));
                data.add(new BasicNameValuePair("deviceType", Build.MANUFACTURER + "/" + Build.MODEL));
                data.add(new BasicNameValuePair("appVersion", app.getAppVersion()));
                data.add(new BasicNameValuePair("OSVersion", Build.VERSION.SDK_INT + ""));
                // Fire-and-forget report: both callbacks are empty, so its result never affects
                // playback.
                APIRequest.connect(APIRequests.ACTION_FULL_MP_STATUS).withPostParameters(data).setWaiter(new APIWaiter() {
                    @Override
                    public void executionCompleted(@NonNull String url, @NonNull JSONObject response, boolean retrievedFromCache, String tag) {

                    }

                    @Override
                    public void executionError(@NonNull String url, int errorCode) {

                    }
                }).fire();
            }
        }
        Bundle extras = new Bundle();
        extras.putInt("what", what);
        extras.putInt("extra", extra);
        changeMediaPlayerState(MediaPlayerState.ERROR, extras);
        mIsPrepared = false;
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        L.iT("TJNEWMP", "onInfoShallCheckCheckIfSeekWorked = " + onInfoShallCheckCheckIfSeekWorked);
        L.iT("TJNEWMP", "startingSeek = " + startingSeek);
        // One-time check armed by onSeekComplete after a start seek: if the position is still
        // before the bookmark, the seek runs again. Example: bookmark 1200 s, position 15 s, so
        // seek(1200000) is queued once more.
        if(onInfoShallCheckCheckIfSeekWorked){
            L.iT("TJNEWMP", "onInfo checking if seek worked");
            onInfoShallCheckCheckIfSeekWorked = false;
            int bookmark = getBook().getBookmarkSeconds();
            L.iT("TJNEWMP", "bookmark = " + bookmark);
            L.iT("TJNEWMP", "getCurrentPositionSeconds() = " + getCurrentPositionSeconds());
            if(getCurrentPositionSeconds() < bookmark){
                seek(bookmark*1000);
                L.iT("TJNEWMP", "-------seek didnt work will try again!--------");
            }
        }

        // Any other info code hides the buffering indicators, including codes that are not about
        // buffering.
        if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START){
            if(MediaPlayerFragment.getInstance() != null){
                MediaPlayerFragment.getInstance().show_text_buffering();
            }
            if(HMIParentActivity.getCurrentInstance() != null && HMIPlayerFragment.getCurrentInstance() != null){
                HMIPlayerFragment.getCurrentInstance().showLoadingAnimations();
            }
        }else{
            if(MediaPlayerFragment.getInstance() != null){
                MediaPlayerFragment.getInstance().hide_text_buffering();
            }
            if(HMIParentActivity.getCurrentInstance() != null && HMIPlayerFragment.getCurrentInstance() != null){
                HMIPlayerFragment.getCurrentInstance().stopLoadingAnimations();
            }
        }


        Bundle extras = new Bundle();
        extras.putInt("what", what);
        extras.putInt("extra", extra);
        // While streaming stalls, switch to the downloaded file if it exists
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && isPlaying() && !isLocalFile) {
            if (AudiobookDownloader.getLocalFileForBook(currentlyPlayingBook).exists()) {
                informDownloadComplete(currentlyPlayingBook, AudiobookDownloader.getLocalFileForBook(currentlyPlayingBook));
            }
        }
        return false;

    }

    /**
     * Acts only when the download belongs to the loaded book and playback is streaming; it stores
     * the current second as the starting point and prepares a new player on the local path, which
     * resumes from that second once prepared.
     */
    private void informDownloadComplete(Book book, File file) {

        if (currentlyPlayingBook != null && currentlyPlayingBook.equals(book) && !isLocalFile) {

            try {
                mStartingPoint = getCurrentPositionSeconds();
                getNewMediaPlayer(file.getAbsolutePath());
            } catch (Exception e) {
                L.printStackTrace(e);
            }
        }
    }

    public static void downloadComplete(Book book, File file) {
    }

    /**
     * Called when MediaPlayer is ready
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        L.i("MediaPlayer: prepared:" + mStartingPoint);


        // Same server report as in onError with response code 0, again only for full books while
        // connected.
        if (!isSample()) {
            AudiobooksApp app = AudiobooksApp.getAppInstance();
            if (app.getConnectionType() != 0) {
                List<NameValuePair> data = new ArrayList<NameValuePair>();
                data.add(new BasicNameValuePair("customerId", app.getStringPreference("customerId")));
                data.add(new BasicNameValuePair("claimUrl", sourceUrl + ""));
                data.add(new BasicNameValuePair("responseCode", "0"));
                data.add(new BasicNameValuePair("deviceId", app.getDeviceIdentifier()));
                data.add(new BasicNameValuePair("appId", "com.lanvedex.android"));
                data.add(new BasicNameValuePair("deviceType", Build.MANUFACTURER + "/" + Build.MODEL));
                data.add(new BasicNameValuePair("appVersion", app.getAppVersion()));
                data.add(new BasicNameValuePair("OSVersion", Build.VERSION.SDK_INT + ""));
                APIRequest.connect(APIRequests.ACTION_FULL_MP_STATUS).withPostParameters(data).setWaiter(new APIWaiter() {
                    @Override
                    public void executionCompleted(@NonNull String url, @NonNull JSONObject response, boolean retrievedFromCache, String tag) {

                    }

                    @Override
                    public void executionError(@NonNull String url, int errorCode) {

                    }
                }).fire();
            }
        }

        // Duration in ms, captured once per preparation and served by getDuration.
        mTotalDuration = player.getDuration();
        // Partial wake lock keeps the CPU running with the screen off; MediaPlayer holds it only
        // while playing.
        mediaPlayer.setWakeMode(AudiobooksApp.getAppInstance(), PowerManager.PARTIAL_WAKE_LOCK);


        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // The lock of the book or source prepared before is released before it is replaced.
        if (mWifiLock != null)
            mWifiLock.release();
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MediaPlayerService");
        mWifiLock.setReferenceCounted(false);
        mWifiLock.acquire();

        // Set again because a player delivered by MediaPlayerPreparer was created without these
        // listeners.
        setMediaPlayerListeners();


        changeMediaPlayerState(MediaPlayerState.PREPARED);
        mIsPrepared = true;
        // Only full books are saved as the resumable book, so getPreviouslyPlayedBook and
        // stopSample lead back to the last full book after a sample.
        if (!isSample) {
            setUserBook(currentlyPlayingBook);
            YourBookHelper.addBook(currentlyPlayingBook, true);
        }
        // play() goes through startPlayback and MediaPlayerStarter, which also performs the seek
        // to mStartingPoint.
        play();

        if (handler == null) {
            handler = new Handler();
        }

        startPlayTimer();

        if (mStartingPoint > 0) {
            new MediaPlayerSeeker(mStartingPoint, mediaPlayer);
        }
    }

    /**
     * Periodic timer driving timeUpdateRunnable; it runs on its own thread and hands each tick to
     * an activity's UI thread.
     */
    private Timer mPlayTimer = null;

    /**
     * Cancels any earlier timer so only one ticker runs: first tick after 100 ms, then every 500
     * ms.
     */
    public void startPlayTimer() {

        if (handler == null) {
            handler = new Handler();
        }

        if (mPlayTimer != null) {
            mPlayTimer.cancel();
        }

        mPlayTimer = new Timer();
        mPlayTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                try {
                    // Ticks take effect only while a ParentActivity or HMIParentActivity exists;
                    // with neither, nothing is broadcast or bookmarked for that tick.
                    if (ParentActivity.getCurrentInstance() != null) {
                        ParentActivity.getCurrentInstance().runOnUiThread(timeUpdateRunnable);
                    } else if (HMIParentActivity.getCurrentInstance() != null) {
                        HMIParentActivity.getCurrentInstance().runOnUiThread(timeUpdateRunnable);
                    }
                } catch (Exception e) {
                    L.printStackTrace(e);
                }
            }
        }, 100, 500);
    }

    /**
     * Each tick bookmarks a full book when the position is on a multiple of 30 s, then broadcasts
     * progress. Ticks come twice a second, so the same second can match twice, and bookmark skips
     * a second equal to the last one sent; second 0 also matches but bookmark rejects values below
     * 1.
     */
    private final Runnable timeUpdateRunnable = new Runnable() {


        @Override
        public void run() {
            // Without a book there is nothing to show, so notifications are cleared instead of
            // updated.
            if (currentlyPlayingBook == null) {
                cancelNotifications();
                return;
            }

            if ((getCurrentPositionSeconds() % 30) == 0 && !isSample) {
                bookmark(currentlyPlayingBook, getCurrentPositionSeconds());
            }
            mLastUpdate = getCurrentPosition();
            postPlayInformationUpdate(ADDITIONAL_INFO_NONE);
        }
    };

    /**
     * Removes only callbacks queued on this service's handler.
     */
    private void cancelTimeUpdateRunnable() {
        if (handler != null) {
            handler.removeCallbacks(timeUpdateRunnable);
        }
    }

    /**
     * Builds the notification tap intent for SplashActivity. setAction(ACTION_MAIN) replaces
     * assignedAction, which survives only in the "action" extra, and the growing request code
     * gives each call its own PendingIntent instead of one matched from an earlier Intent that
     * differs only in extras.
     */
    private PendingIntent getPendingIntentForMediaPlayerNotifications(
            String assignedAction, Book bookForNotification) {

        Intent intent = new Intent(AudiobooksApp.getAppInstance(), SplashActivity.class);

        uniqueCode++;
        intent.putExtra("action", assignedAction);
        intent.setAction(assignedAction);
        intent.putExtra("book", bookForNotification);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return PendingIntent.getActivity(
                AudiobooksApp.getAppInstance(), uniqueCode,
                intent, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Targets ParentActivity with request code 0, so two calls with the same action resolve to the
     * same PendingIntent.
     */
    private PendingIntent getPendingIntent(
            String assignedAction, Book bookForNotification) {

        Intent intent = new Intent(this, ParentActivity.class);

        intent.putExtra("action", assignedAction);
        intent.setAction(assignedAction);
        intent.putExtra("book", bookForNotification);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return PendingIntent.getActivity(
                this, 0,
                intent, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Builds the service PendingIntents behind the notification buttons; all use request code 0,
     * so they stay distinct only through their actions, and FLAG_UPDATE_CURRENT refreshes an
     * existing one. An unrecognized action returns null.
     */
    public static PendingIntent getPendingIntent(String action) {
        AudiobooksApp app = AudiobooksApp.getAppInstance();
        PendingIntent ret = null;
        Intent i;
        if (PLAY_ACTION.equals(action)) {
            i = new Intent(app, MediaPlayerService.class);
            i.setAction(PLAY_ACTION);
            ret = PendingIntent.getService(app, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (SKIP_FORWARD_ACTION.equals(action)) {
            i = new Intent(app, MediaPlayerService.class);
            i.setAction(SKIP_FORWARD_ACTION);
            ret = PendingIntent.getService(app, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (SKIP_BACK_ACTION.equals(action)) {
            i = new Intent(app, MediaPlayerService.class);
            i.setAction(SKIP_BACK_ACTION);
            ret = PendingIntent.getService(app, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (PLAY_FULL_BOOK_ACTION.equals(action)) {
            i = new Intent(app, MediaPlayerService.class);
            i.setAction(PLAY_FULL_BOOK_ACTION);
            ret = PendingIntent.getService(app, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (CONTINUE_ACTION.equals(action)) {
            i = new Intent(app, MediaPlayerService.class);
            i.setAction(CONTINUE_ACTION);
            ret = PendingIntent.getService(app, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return ret;
    }

    /**
     * Every completed seek clears the busy flag raised by seek or startPlayback; when the seek
     * followed a start, it also arms the one-time bookmark check in onInfo.
     */
    public void onSeekComplete(MediaPlayer mp) {
        L.iT("TJNEWMP", "\nseek complete");
        L.i("MediaPlayer: Seeking Complete");
        if(startingSeek){
            onInfoShallCheckCheckIfSeekWorked = true;
            L.iT("TJNEWMP", "setting startingSeek to false");
            startingSeek = false;
        }
        setBusyStatus(false);
    }

    /**
     * Only shows a toast when connectivity is lost while streaming; it does not pause or stop
     * playback.
     */
    private BroadcastReceiver connectionTypeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            if (noConnectivity && isPlaying() && !isLocalFile) {
                L.toast(getString(R.string.network_connection_lost));
            }
        }
    };

    /**
     * Shows the media notification only for PAUSED and STARTED, and for PLAYBACK_COMPLETED when a
     * sample ended; other states leave the current notification as it is.
     */
    void displayNotification(boolean maintainFocus, Book book, MediaPlayerState state) {
        if (book == null)
            return;

        L.debugToast("The state: " + state);
        NotificationManager mNM = (NotificationManager) getSystemService(
                android.content.Context.NOTIFICATION_SERVICE);
        switch (state) {
            case INITIALIZED:
                break;
            case PREPARING:
                break;
            case PREPARED:
                if (isSample)
                    return;
                break;
            case PAUSED:
                showNotification(book);
                break;
            case STARTED:
                showNotification(book);
                break;
            case STOPPED:
                break;
            case PLAYBACK_COMPLETED:
                if (isSample()) {
                    showNotification(book);
                }
                break;
            case ERROR:
                break;
            case END:
                break;
            case IDLE:
                break;

        }

    }

    public int getStartingPoint() {
        return mStartingPoint;
    }

    /**
     * Raw duration from the player, 0 when there is none or the call throws; unlike getDuration it
     * ignores the value captured in onPrepared.
     */
    public int getMediaPlayerDuration() {
        int ret = 0;
        if (mediaPlayer != null) {
            try {
                ret = mediaPlayer.getDuration();
            } catch (Exception e) {
                ret = 0;
            }
        }
        return ret;
    }

    private void displayPreparingNotification(Book book, NotificationManager mNM) {
        NotificationCompat2.Builder builder = buildMessageNotification(book, "Starting " + book);
        Notification notification = builder.build();
    }

    /**
     * Posts under R.id.icon, the id the foreground notification uses, so it replaces that
     * notification instead of adding a second one.
     */
    private void displaySleepNotification(Book book, NotificationManager mNM) {
        NotificationCompat2.Builder builder = buildPlayerNotification(book, false);
        builder.addAction(R.drawable.back_30, "Rewind", getPendingIntent(SKIP_BACK_ACTION));
        builder.addAction(R.drawable.play, "Play", getPendingIntent(PLAY_ACTION));
        builder.addAction(R.drawable.forward_30, "Forward", getPendingIntent(SKIP_FORWARD_ACTION));
        Notification notification = builder.build();
        mNM.notify(R.id.icon, notification);
    }

    private void displayPauseNotification(Book book, PauseReason reason, NotificationManager mNM) {
        displayPlayNotification(book, mNM);
    }

    /**
     * Removes every notification this app posted, not only the player's, and takes the service out
     * of the foreground.
     */
    private void cancelNotifications() {
        NotificationManager mNM = (NotificationManager) getSystemService(
                android.content.Context.NOTIFICATION_SERVICE);
        mNM.cancelAll();
        stopForeground(true);
    }

    /**
     * While playing, the notification is bound to the foreground service so it stays up; when
     * paused, the service leaves the foreground and posts the same notification as a normal one
     * under the same id.
     */
    private void displayPlayNotification(Book book, NotificationManager mNM) {
        int iconId = isPlaying() ? R.drawable.pause : R.drawable.play;
        boolean maintainFocus = isPlaying();
        String playPauseTitle = isPlaying() ? "Pause" : MediaPlayerService.this.getString(R.string.resume);

        NotificationCompat2.Builder builder = buildPlayerNotification(book, maintainFocus);

        builder.addAction(R.drawable.back_30, "Rewind", getPendingIntent(SKIP_BACK_ACTION));
        builder.addAction(iconId, playPauseTitle, getPendingIntent(PLAY_ACTION));
        builder.addAction(R.drawable.forward_30, "Forward", getPendingIntent(SKIP_FORWARD_ACTION));

        Notification notification = builder.build();
        if (maintainFocus) {
            startForeground(R.id.icon, notification);
        } else {
            stopForeground(true);
            mNM.notify(R.id.icon, notification);
        }
    }

    private void displaySampleNotification(Book book, NotificationManager mNM) {
    }

    /**
     * Ongoing only while maintainFocus is true, so a paused player's notification can be swiped
     * away.
     */
    private NotificationCompat2.Builder buildPlayerNotification(Book book, boolean maintainFocus) {
        NotificationCompat2.Builder builder =
                new NotificationCompat2.Builder(this)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setTicker(book.getTitle())
                        .setContentTitle(book.getMainTitle()).setContentText(book.getSubtitle()).setSubText(book.getAuthor())
                        .setLargeIcon(ImageHelper.getBitmapForBookForNotification(book))
                        .setContentIntent(getPendingIntentForMediaPlayerNotifications(MediaPlayerService.PLAY_ACTION, book))
                        .setOngoing(maintainFocus);
        return builder;
    }

    private NotificationCompat2.Builder buildMessageNotification(Book book, String message) {
        NotificationCompat2.Builder builder =
                new NotificationCompat2.Builder(this).setSmallIcon(AudiobooksApp.CURRENT_BRAND.icon)
                        .setTicker(book.getTitle())
                        .setContentTitle(book.getMainTitle()).setContentText(message)
                        .setLargeIcon(ImageHelper.getBitmapForBook(book))
                        .setContentIntent(getPendingIntentForMediaPlayerNotifications(MediaPlayerService.PLAY_ACTION, book))
                        .setOngoing(true);
        return builder;
    }

    /**
     * Delegates to the two-argument form, which decides between sample and full playback from the
     * server's answer.
     */
    public static void startMediaPlayerService(Book book, int pos, boolean isSample) {
        MediaPlayerService.startMediaPlayerService(book, pos);
    }

    /**
     * Stops a book that is playing first, then hands over to the two-argument form.
     */
    public static void startMediaPlayerService(Book book) {
        if (currentlyPlayingBook != null) {
            if (isPlaying()) {
                stopPlayer();
            }
        }
        MediaPlayerService.startMediaPlayerService(book, 0);
    }

    /**
     * Entry point for playback. It puts the player UI into its loading look, marks the book
     * current and, for a logged-in user, asks the server for media URLs and the bookmark. Books
     * already listened to play from a downloaded file or the returned stream at the bookmark; free
     * books not yet listened to go through redeemCredit; others play as samples.
     */
    public static void startMediaPlayerService(@NonNull final Book book, final int startingPoint) {
        if (book==null) return;

        // MySpinServerSDK.isConnected() picks which UI shows the loading state, the ParentActivity
        // layout or the HMI layout; missing views or activities end in the empty catches.
        if (!MySpinServerSDK.sharedInstance().isConnected()){
            try{
                CustomFontTextView txt_loading_status = (CustomFontTextView) ParentActivity.getCurrentInstance().findViewById(R.id.txt_loading_status);
                LinearLayout ll_seekbar_layout = (LinearLayout) ParentActivity.getCurrentInstance().findViewById(R.id.seekbar_layout_actual);
                if(txt_loading_status != null && ll_seekbar_layout != null) {
                    txt_loading_status.setText(AudiobooksApp.getAppInstance().getString(R.string.preparing));
                    ll_seekbar_layout.animate().alpha(0.0f);
                    txt_loading_status.animate().alpha(1.0f);
                }
            }catch(Exception e){}
        } else {
            try{
                CustomFontTextView txt_hmi_loading_status = (CustomFontTextView) HMIParentActivity.getCurrentInstance().findViewById(R.id.hmi_txt_loading_status);
                txt_hmi_loading_status.setVisibility(View.VISIBLE);
                RelativeLayout r_hmi_seekbar_layout = (RelativeLayout) HMIParentActivity.getCurrentInstance().findViewById(R.id.seekbar_layout);
                r_hmi_seekbar_layout.setVisibility(View.INVISIBLE);
            }catch(Exception e){}
        }

        // Set before the request so getBook and getDuration already refer to this book while the
        // answer is pending.
        setCurrentBook(book);

        if (AudiobooksApp.getAppInstance().isLoggedIn()) {
            APIRequest.connect(APIRequests.V2_GET_MEDIAURLS_BOOKMARK).addToUri("/" + book.getBookId()).setIsForJLR(HMIParentActivity.isRunning()).setCacheBehaviour(APIRequest.CacheBehaviour.DONT_USE_CACHE).fire(new APIWaiter() {
                @Override
                public void executionCompleted(@NonNull String url, @NonNull JSONObject response, boolean retrievedFromCache, String tag) {
                    try {
                        String status = response.getString("status");
                        JSONObject data = response.getJSONObject("data");
                        if (status.equals("success")) {
                            String mediaUrl = data.getString("mediaUrl");
                            String downloadUrl = data.getString("downloadUrl");
                            int lastPlayed = data.getInt("lastPlayed");
                            addNewStreamingUrlEntry(book, mediaUrl);
                            book.updateMediaInformation(mediaUrl, downloadUrl, lastPlayed);
                            // When addToMyBooks returns false, nothing plays and the
                            // too-many-books dialog is shown.
                            if (book.getHasListened()) {
                                if (AudiobooksApp.getAppInstance().addToMyBooks(book)) {
                                    if (AudiobookDownloader.getLocalFileForBook(book).exists()) {
                                        String localFile = AudiobookDownloader.getLocalFileForBook(book).getAbsolutePath();
                                        startMediaPlayerService(book, localFile, book.getBookmarkSeconds(), false);
                                    } else {
                                        // Reads back the URL stored a few lines earlier by
                                        // addNewStreamingUrlEntry for this book.
                                        startMediaPlayerService(book, streamUrlEntries.get(book).getUrl(), book.getBookmarkSeconds(), false);
                                    }
                                } else {
                                    Alerts.displayTooManyBooksDialog(book);
                                }
                            } else {
                                if (book.getIsFree()) {
                                    MediaPlayerService.redeemCredit(book, null);
                                } else {
                                    startMediaPlayerService(book, book.getMediaUrl(), 0, true);
                                }
                            }
                        } else {
                            // A non-success status takes the same free-or-sample choice as a book
                            // not yet listened to.
                            if (book.getIsFree()) {
                                MediaPlayerService.redeemCredit(book, null);
                            } else {
                                startMediaPlayerService(book, book.getMediaUrl(), 0, true);
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void executionError(@NonNull String url, int errorCode) {
                    // Offline fallback: a downloaded file plays from the locally cached bookmark;
                    // without one the loading indicator is hidden and a network error appears on
                    // the phone or HMI screen.
                    int lastPlayed = YourBookHelper.getBookmark(book);
                    L.i("Could not connect to get bookmark");
                    if (AudiobookDownloader.getLocalFileForBook(book).exists()) {
                        String localFile = AudiobookDownloader.getLocalFileForBook(book).getAbsolutePath();
                        startMediaPlayerService(book, localFile, lastPlayed, false);
                    } else {
                        if (!MySpinServerSDK.sharedInstance().isConnected()) {
                            if (ParentActivity.getCurrentInstance() != null && MediaPlayerFragment.getInstance() != null) {
                                ParentActivity.getCurrentInstance().findViewById(R.id.txt_loading_status).animate().alpha(0.0f);
                            }
                        } else {
                            if (HMIParentActivity.getCurrentInstance() != null && HMIPlayerFragment.getCurrentInstance() != null) {
                                HMIParentActivity.getCurrentInstance().findViewById(R.id.hmi_txt_loading_status).setVisibility(View.INVISIBLE);
                            }
                        }
                        if (!MySpinServerSDK.sharedInstance().isConnected()) {
                            L.toast(AudiobooksApp.getStringFromIdentifier("error_problem_playing_check_network"));
                        } else {
                            if (HMIParentActivity.getCurrentInstance() != null) {
                                HMIParentActivity.getCurrentInstance().showError("", AudiobooksApp.getStringFromIdentifier("error_problem_playing_check_network"));
                            }
                        }
                    }
                }
            });
        } else {
            // Logged out: a book with a cached length goes through getBookmarkForBook on locally
            // known data; otherwise free books redeem and others play as samples.
            if (YourBookHelper.getCachedBookLength(book.getBookId()) > 0) {
                getBookmarkForBook(book);
            } else {
                if (book.getIsFree()) {
                    MediaPlayerService.redeemCredit(book, null);
                } else {
                    startMediaPlayerService(book, book.getMediaUrl(), 0, true);
                }
            }
        }
    }

    /**
     * Decides playback from data already on the book: listened books are added to My Books and
     * play the downloaded file at the bookmark or fetch a fresh stream URL first; other books play
     * a sample from position 0.
     */
    public static void getBookmarkForBook(Book book) {
        L.iT("TJMPS", "getBookmarkForBook");
        book.getBookmarkSeconds();
        if (book.getHasListened()) {
            if (AudiobooksApp.getAppInstance().addToMyBooks(book)) {
                // Stores the book's current media URL until getStreamingUrl overwrites it with a
                // fresh one on success.
                addNewStreamingUrlEntry(book, book.getMediaUrl());

                if (AudiobookDownloader.getLocalFileForBook(book).exists()) {
                    String localFile = AudiobookDownloader.getLocalFileForBook(book).getAbsolutePath();
                    startMediaPlayerService(book, localFile, book.getBookmarkSeconds(), false);
                } else {
                    getStreamingUrl(book);
                }
            } else {
                Alerts.displayTooManyBooksDialog(book);
            }
        } else {
            startMediaPlayerService(book, book.getMediaUrl(), 0, true);
        }
    }

    /**
     * Fetches a fresh stream URL and bookmark; success plays the full book from the new URL at the
     * updated bookmark, any other status falls back to a sample. A network error leaves nothing
     * playing.
     */
    private static void getStreamingUrl(final Book book) {
        L.iT("TJMPS", "getStreamingUrl");
        APIRequest.connect(APIRequests.V2_GET_MEDIAURLS_BOOKMARK).addToUri("/" + book.getBookId()).setCacheBehaviour(APIRequest.CacheBehaviour.DONT_USE_CACHE).fire(new APIWaiter() {
            @Override
            public void executionCompleted(@NonNull String url, @NonNull JSONObject response, boolean retrievedFromCache, String tag) {
                try {
                    String status = response.getString("status");
                    JSONObject data = response.getJSONObject("data");
                    if (status.equals("success")) {
                        String mediaUrl = data.getString("mediaUrl");
                        String downloadUrl = data.getString("downloadUrl");
                        int lastPlayed = data.getInt("lastPlayed");

                        addNewStreamingUrlEntry(book, mediaUrl);
                        book.updateMediaInformation(mediaUrl, downloadUrl, lastPlayed);
                        startMediaPlayerService(book, mediaUrl, book.getBookmarkSeconds(), false);
                    } else {
                        startMediaPlayerService(book, book.getMediaUrl(), 0, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void executionError(@NonNull String url, int errorCode) {

            }
        });
    }

    /**
     * Asks the server to unlock the book. On failure it stops the player and shows either the
     * add-credits dialog, when promptInstaCredit is 1, or the server's message. On success it
     * stores the returned URL and bookmark, adds the book, then runs postRunnable or starts the
     * full book from the stored URL.
     */
    public static void redeemCredit(final Book book, final Runnable postRunnable) {
        L.iT("TJMPS", "redeemCredit");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("bookId", book.getBookId() + ""));
        APIRequest.connect(APIRequests.V2_REDEEM_CREDIT).withPostParameters(params)
                .setIsForJLR(HMIParentActivity.isRunning())
                .setCacheBehaviour(APIRequest.CacheBehaviour.DONT_USE_CACHE)
                .setIsSecure(true).fire(new APIWaiter() {
            @Override
            public void executionCompleted(@NonNull String url, @NonNull JSONObject response, boolean retrievedFromCache, String tag) {
                try {
                    String status = response.getString("status");
                    JSONObject data = response.getJSONObject("data");
                    String message = data.optString("message", "");
                    if (!status.equals("success")) {
                        MediaPlayerService.stopPlayer();
                        if (data.optInt("promptInstaCredit", -1) == 1) {
                            YourBookHelper.displayAddCreditsDialog(book, postRunnable);
                        } else {
                            Alerts.displayError(message);
                        }
                        return;
                    }
                    String mediaUrl = data.getString("mediaUrl");
                    String downloadUrl = data.getString("downloadUrl");
                    int lastPlayed = data.getInt("lastPlayed");
                    addNewStreamingUrlEntry(book, mediaUrl);
                    // doBookmark acts only while a service exists; without one the bookmark still
                    // reaches the book through updateMediaInformation.
                    doBookmark(book, lastPlayed);
                    book.updateMediaInformation(mediaUrl, downloadUrl, lastPlayed);
                    YourBookHelper.addBook(book, true);
                    if (postRunnable != null) {
                        postRunnable.run();
                    } else {
                        startMediaPlayerService(book, streamUrlEntries.get(book).getUrl(), book.getBookmarkSeconds(), false);
                    }
                } catch (Exception e) {
                    L.printStackTrace(e);
                }
            }

            @Override
            public void executionError(@NonNull String url, int errorCode) {
                Alerts.displayError(AudiobooksApp.getStringFromIdentifier("error_cannot_connect_server_to_play_try"));
            }
        });
    }

    /**
     * Hands the chosen source to the service through an Intent whose four extras onStartCommand
     * reads; full books must first be accepted by YourBookHelper.addBook, while samples skip that
     * check.
     */
    private static void startMediaPlayerService(Book book, String url, int pos, boolean isSample) {
        L.iT("TJMPS", "startMediaPlayerService");
        if (book == null)
            return;

        setCurrentBook(book);
        Intent mediaplayerIntent = new Intent(AudiobooksApp.getAppInstance(), MediaPlayerService.class);
        if (isSample || YourBookHelper.addBook(book)) {
            mediaplayerIntent.putExtra("sourceUrl", url);
            mediaplayerIntent.putExtra("book", book);
            mediaplayerIntent.putExtra("startingPoint", pos);
            mediaplayerIntent.putExtra("isSample", isSample);
            IntentFilter filter = new IntentFilter();
            filter.addAction(MEDIA_BROADCAST_ACTION);
            // startService creates the service on first use, or delivers another onStartCommand to
            // the running one.
            AudiobooksApp.getAppInstance().startService(mediaplayerIntent);
        } else {
            L.toast(AudiobooksApp.getStringFromIdentifier("error_adding_book_try_again"));
        }
    }

    /**
     * Makes sure a MediaPlayerFragment is attached, then fills the now-playing bar with the most
     * recent book's author, title and cover. Returns null without an activity, without the needed
     * layouts, or with neither a service nor a book; otherwise returns the fragment.
     */
    public static MediaPlayerFragment displayNowPlaying(ParentActivity activity, boolean collapse) {
        L.iT("TJMPS", "displayNowPlaying collapsed = " + collapse);
        if (activity == null) return null;
        RelativeLayout relLayout = activity.get_now_playing_include();
        LinearLayout fragment_container = (LinearLayout) activity.findViewById(R.id.fragment_container);
        if (relLayout == null || fragment_container == null)
            return null;

        // ~ Grab an instance of the media player fragment
        MediaPlayerFragment mediaFrag = activity.getMediaPlayerFragment();
        if (mediaFrag == null) {
            mediaFrag = MediaPlayerFragment.newInstance(getMostRecentBook());
            activity.getFragmentManager().beginTransaction().replace(R.id.fragment_container, mediaFrag).commit();
            activity.setMediaPlayerFragment(mediaFrag);
        } else if (!activity.getMediaPlayerFragment().isAdded()) {
            mediaFrag = MediaPlayerFragment.newInstance(getMostRecentBook());
            activity.getFragmentManager().beginTransaction().replace(R.id.fragment_container, mediaFrag).commit();
            activity.setMediaPlayerFragment(mediaFrag);
        }
        // ~
        if (currentInstance == null && getMostRecentBook() == null) {
            relLayout.setVisibility(View.GONE);
            return null;
        }
        // ~ Displays some of the current books cover, author and title
        Book book = getMostRecentBook();

        if (book == null)
            L.iT("TJMPS", "currentBook = null");
        else
            L.iT("TJMPS", "currentBook = " + book.getTitle());

        try {
            if (book != null) {
                CustomFontTextView authorText = (CustomFontTextView) activity.findViewById(R.id.now_playing_author);
                authorText.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                CustomFontTextView titleText = (CustomFontTextView) activity.findViewById(R.id.now_playing_title);
                titleText.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                if (currentlyPlayingBook == null) {
                    if (activity.get_now_playing_button() != null)
                        activity.get_now_playing_button().setVisibility(View.VISIBLE);
                }
                L.iT("TJMPF", "changing the now playingh text");
                authorText.setText((book.getAuthor()));
                titleText.setText(book.getTitle());
                book.dropFullCoverIntoImageView(activity, R.id.now_playing_cover);
                relLayout.setVisibility(View.VISIBLE);
                if (collapse) {
                    if (ParentActivity.getCurrentInstance() != null) {
                        ParentActivity.getCurrentInstance().showPlayerCollapsed();
                    }
                }
            } else {
                relLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            L.iT("TJMPS", "ahem exception here! e = " + e.toString());
            L.printStackTrace(e);
        }
        return mediaFrag;
    }

    /**
     * Request-code counter for notification tap intents; incremented on each use.
     */
    static int uniqueCode = 0;

    /**
     * API 21 and later get a MediaStyle notification tied to the app's media session; older
     * versions use the compat builder.
     */
    private void showNotification(Book book) {
        if (android.os.Build.VERSION.SDK_INT < 21)
            showNotificationOld(book);
        else
            showNotificationL(book);
    }

    @TargetApi(21)
    private void showNotificationL(Book book) {
        int iconResource = isPlaying() ? R.drawable.notification_pause : R.drawable.notification_play;
        boolean maintainFocus = isPlaying();

        String playPauseTitle = isPlaying() ? "Pause" : MediaPlayerService.this.getString(R.string.resume);

        Notification.MediaStyle style = new Notification.MediaStyle();
        // Links the notification to the app's media session so system media controls act on that
        // session.
        style.setMediaSession((android.media.session.MediaSession.Token) AudiobooksApp.getAppInstance().getMediaSession().getSessionToken().getToken());
        // Indices follow the addAction order below, so rewind, play/pause and forward all stay
        // visible when collapsed.
        style.setShowActionsInCompactView(0, 1, 2);

        NotificationManager mgr = (android.app.NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The delete intent starts this service with no action and no extras, which onStartCommand
        // answers without changing playback.
        final android.app.Notification.Builder builder =
                new Notification.Builder(this).setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setTicker(book.getTitle())
                        .setContentTitle(book.getMainTitle())
                        .setSubText(book.getAuthor())
                        .setLargeIcon(ImageHelper.getBitmapForBookForNotification(book)).setContentText(book.getSubtitle())
                        .setDeleteIntent(PendingIntent.getService(getApplicationContext(), 1, new Intent(getApplicationContext(), MediaPlayerService.class), 0))
                        .setStyle(style)
                        .setContentIntent(getPendingIntentForMediaPlayerNotifications(MediaPlayerService.PLAY_ACTION, book));

        builder.addAction(R.drawable.notification_back_30, "Rewind", getPendingIntent(SKIP_BACK_ACTION));
        builder.addAction(iconResource, playPauseTitle, getPendingIntent(PLAY_ACTION));
        builder.addAction(R.drawable.notification_forward_30, "Fast Foward", getPendingIntent(SKIP_FORWARD_ACTION));
        builder.setOngoing(maintainFocus);

        // Posted under id 1 without startForeground, unlike the older path, which uses the
        // foreground id R.id.icon.
        mgr.notify(1, builder.build());
    }

    private void showNotificationOld(Book book) {
        int iconResource = isPlaying() ? R.drawable.notification_pause : R.drawable.notification_play;
        boolean maintainFocus = isPlaying();
        String playPauseTitle = isPlaying() ? "Pause" : MediaPlayerService.this.getString(R.string.resume);

        final android.support.v4.app.NotificationCompat.Builder builder =
                new android.support.v4.app.NotificationCompat.Builder(this).setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setTicker(book.getTitle())
                        .setContentTitle(book.getMainTitle())
                        .setSubText(book.getAuthor())
                        .setLargeIcon(ImageHelper.getBitmapForBookForNotification(book)).setContentText(book.getSubtitle())
                        .setDeleteIntent(PendingIntent.getService(getApplicationContext(), 1, new Intent(getApplicationContext(), MediaPlayerService.class), 0))
                        .setContentIntent(getPendingIntentForMediaPlayerNotifications(MediaPlayerService.PLAY_ACTION, book));


        builder.addAction(R.drawable.notification_back_30, "Rewind", getPendingIntent(SKIP_BACK_ACTION));
        builder.addAction(iconResource, playPauseTitle, getPendingIntent(PLAY_ACTION));
        builder.addAction(R.drawable.notification_forward_30, "Fast Foward", getPendingIntent(SKIP_FORWARD_ACTION));
        builder.setOngoing(maintainFocus);
        // Priority 1 is NotificationCompat.PRIORITY_HIGH.
        builder.setPriority(1);

        NotificationManager mNM = (NotificationManager) getSystemService(
                android.content.Context.NOTIFICATION_SERVICE);
        if (maintainFocus) {
            startForeground(R.id.icon, builder.build());
        } else {
            stopForeground(true);
            mNM.notify(R.id.icon, builder.build());
        }
    }

    /**
     * Draws the brand icon over the bottom-right corner of a copy, scaled to 10% of the bitmap's
     * height. Example: a 500×500 cover with a 100×100 icon gives scale 50/100 = 0.5, a 50×50 mark
     * moved to (450, 450). The original bitmap is only read, and the decoded icon is recycled.
     */
    public static Bitmap addWatermark(Resources resources, Bitmap originalBitmap) {

        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        Canvas canvas = new Canvas(result);

        // Draw the original
        canvas.drawBitmap(originalBitmap, 0, 0, paint);

        // Adjust the scale of the watermark
        double scaleA = height * 0.1;
        Bitmap watermark = BitmapFactory.decodeResource(resources, AudiobooksApp.CURRENT_BRAND.icon);
        float scale = (float) (scaleA / (float) watermark.getHeight());

        // Create a matrix for the scaling and add the scaling data
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        RectF wbounds = new RectF(0, 0, watermark.getWidth(), watermark.getHeight());
        matrix.mapRect(wbounds);
        // The translation is added after the scale, so it uses the scaled size that mapRect
        // measured just above.
        matrix.postTranslate(width - wbounds.width(), height - wbounds.height());

        canvas.drawBitmap(watermark, matrix, paint);
        watermark.recycle();
        return result;
    }

    /**
     * Default stop: keeps the current book, releases audio focus and cancels notifications.
     */
    public static void stopPlayer() {
        stopPlayer(false, true, true);
    }

    /**
     * Tears playback down while the service stays alive: cancels the pause timer, optionally
     * abandons focus, frees the Wi-Fi lock, stops the progress timer, stops and releases the
     * player and broadcasts STOPPED. The mediaPlayer field still holds the released player until
     * getNewMediaPlayer replaces it.
     */
    public static void stopPlayer(boolean resetBook, boolean releaseLocks, boolean cancelNotifcations) {
        try {
            cancelPauseTimer();
            if (currentInstance != null) {
                if (releaseLocks)
                    currentInstance.abandonAudioFocus();
                if (currentInstance.mWifiLock != null)
                    currentInstance.mWifiLock.release();
                // The next play prepares a new player, and onPrepared starts the timer again.
                if (currentInstance.mPlayTimer != null)
                    currentInstance.mPlayTimer.cancel();

                currentInstance.stop(releaseLocks);

                if (resetBook)
                    currentlyPlayingBook = null;

                if (cancelNotifcations)
                    currentInstance.cancelNotifications();

                if (currentInstance.mediaPlayer != null)
                    currentInstance.mediaPlayer.release();

                // If resetBook cleared the book, broadcastUpdatedState finds none and calls
                // stop(true) instead of sending an Intent.
                currentInstance.changeMediaPlayerState(MediaPlayerState.STOPPED);
            }
        } catch (Exception e) {
            L.printStackTrace(e);
        }
    }

    /**
     * Seeks only in a playable state, and isBusy stays raised until onSeekComplete; otherwise only
     * a debug toast appears.
     */
    private void seek(int location) {
        L.iT("TJNEWMP", "seek to location = " + location);
        if (currentMediaPlayerState.isPlayable) {
            setBusyStatus(true);
            new MediaPlayerSeeker(location, mediaPlayer).execute();
            return;
        }
        L.debugToast("Cannot seek at this time");
    }

    private void seek(int location, MediaPlayer player) {
        new MediaPlayerSeeker(location, player).execute();
    }

    /**
     * The offset is applied to the player's raw position; true comes back whenever a service and a
     * book exist, even when the state was not playable and no seek ran.
     */
    public static boolean seekBy(int offset) {
        if (currentInstance != null && currentlyPlayingBook != null) {
            if (isInPlayableState()) {
                seekTo(currentInstance.mediaPlayer.getCurrentPosition() + offset);
            }
            return true;
        }
        return false;
    }

    /**
     * Clamps only the low end; MediaPlayerSeeker caps the target at duration minus 5 s. Returns
     * false without a service or book, or if the seek throws.
     */
    public static boolean seekTo(int value) {
        try {
            if (currentInstance != null) {
                if (currentlyPlayingBook != null) {

                    if (value < 0) {
                        value = 0;
                    }

                    currentInstance.seek(value);
                    return true;

                } else
                    return false;
            }
        } catch (Exception e) {
            return false;

        }
        return false;

    }

    /**
     * Reads position and duration once, so every listener and the broadcast see the same values
     * for this update.
     */
    private void postPlayInformationUpdate(final int additionalInformation) {

        final int currentPosition = getCurrentPosition();
        final int totalDuration = getDuration();

        for (OnPlayerStateChangeListener listener : listeners) {
            if (listener == null) {
                removeOnPlayerStateChangeListener(listener);
            } else {
                try {
                    listener.onPlayInformationUpdate(currentMediaPlayerState, currentPosition, totalDuration, additionalInformation);
                } catch (Exception e) {
                    L.printStackTrace(e);
                }
            }
        }
        broadcastUpdatedInformation(currentMediaPlayerState, currentPosition, totalDuration, additionalInformation);
    }

    private void changeMediaPlayerState(MediaPlayerState state) {
        changeMediaPlayerState(state, null);
    }

    /**
     * Assigns the static state first, so if a later step throws, the new state stays in place
     * while listeners or the broadcast may be skipped. Order: pause-timer cancel, notification,
     * PREPARED-only session and lock-screen setup, remote-control state, listeners, broadcast.
     */
    private void changeMediaPlayerState(MediaPlayerState state, Bundle args) {
        try {
            MediaPlayerService.currentMediaPlayerState = state;

            // Only PAUSED keeps the pause timer alive.
            if (MediaPlayerState.PAUSED != state) {
                cancelPauseTimer();
            }
            displayNotification(false, currentlyPlayingBook, state);
            // Session activation, the lock-screen client and metadata are set once per
            // preparation, when the book is known and the player is ready.
            if (MediaPlayerState.PREPARED == state) {
                AudiobooksApp.getAppInstance().activateMediaSession();
                displayLockScreen(audioManager, currentlyPlayingBook);
                updateMetaData(null);
            }
            if (mRemoteControlClient != null) {
                mRemoteControlClient.setPlaybackState(isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
            }

            for (OnPlayerStateChangeListener listener : listeners) {
                if (listener == null) {
                    removeOnPlayerStateChangeListener(listener);
                } else {
                    listener.playerStateChanged(currentMediaPlayerState, currentlyPlayingBook);
                }
            }
            broadcastUpdatedState(args);

        } catch (Exception e) {
            L.iT("TJMP", "Could not change player state to " + currentMediaPlayerState);
            L.iT("TJMP", "with exception = " + e.toString());
            L.printStackTrace(e);
        }
    }

    /**
     * Without a current book the player is stopped and nothing is broadcast. The caller's args
     * bundle is reused and gets bufferingPercent and the book added.
     */
    private void broadcastUpdatedState(Bundle args) {
        if (currentlyPlayingBook == null) {
            try {
                stop(true);
                return;
            } catch (Exception e) {
                L.printStackTrace(e);
            }
        }

        Intent send = new Intent();
        send.setAction(MEDIA_BROADCAST_ACTION);
        send.putExtra(EXTRA_STATE, currentMediaPlayerState);

        Bundle b = (args == null) ? new Bundle() : args;
        b.putInt("bufferingPercent", bufferingPercent);
        b.putParcelable("book", currentlyPlayingBook);

        send.putExtra(EXTRA_BUNDLE, b);
        sendBroadcast(send);

    }

    /**
     * Position, duration and additional info arrive as ints but are put as longs, so receivers
     * must read them with getLong.
     */
    private void broadcastUpdatedInformation(MediaPlayerState state, int currentPos, int totalDuration, int additionalInfo) {

        if (currentlyPlayingBook == null) {
            try {
                stop(true);
                return;
            } catch (Exception e) {
                L.printStackTrace(e);
            }
        }

        Intent send = new Intent();
        send.setAction(MEDIA_BROADCAST_ACTION_INFORMATION);
        send.putExtra(EXTRA_STATE, currentMediaPlayerState);

        Bundle b = new Bundle();
        b.putLong(EXTRA_CURRENTPOSITION, currentPos);
        b.putLong(EXTRA_TOTALDURATION, totalDuration);
        b.putLong(EXTRA_ADDITIONAL_INFORMATION, additionalInfo);
        send.putExtra(EXTRA_BUNDLE, b);
        sendBroadcast(send);

    }


    public class MPSBinder extends Binder {
    }

    private static HashSet<OnPlayerStateChangeListener> initiateListeners() {
        return AudiobooksApp.getMediaListeners();
    }

    /**
     * The set keeps one entry per listener however often it is added; entries stay until removed.
     */
    public static void setOnPlayerStateChangeListener(OnPlayerStateChangeListener listener) {
        L.d("Adding listener: " + listener + ":" + listeners.size());
        listeners.add(listener);
    }

    public static void removeOnPlayerStateChangeListener(OnPlayerStateChangeListener listener) {
        L.d("Removing listener: " + listener);
        listeners.remove(listener);
    }

    /**
     * Same as removeOnPlayerStateChangeListener without the log line.
     */
    public static void removePlayerStateChangeListener(OnPlayerStateChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * playerStateChanged fires on each state change; onPlayInformationUpdate on each progress tick
     * and skip, with milliseconds and one of the ADDITIONAL_INFO constants.
     */
    public static interface OnPlayerStateChangeListener {
        public abstract void playerStateChanged(MediaPlayerState state, Book book);

        public abstract void onPlayInformationUpdate(MediaPlayerState state, int currentPositionInMillis, int totalDurationInMillis, int additionalInfo);
    }

    /**
     * Only sets the static current book; callers set it before preparation so callbacks and
     * broadcasts refer to the right book.
     */
    public static void setCurrentBook(Book book) {
        L.stacktrace("Setting current book: " + book);
        currentlyPlayingBook = book;
    }

    /**
     * Only INTERNAL_IO_ERROR reaches the user as an alert; INTERNAL_ERROR, raised by the
     * preparation paths, is only logged.
     */
    private void internalError(int type) {
        L.v("An internal error occurred while trying to play media:" + type);
        if (type == INTERNAL_IO_ERROR) {
            Alerts.displayError(getString(R.string.error_playing_book_contact));
        }
    }

    public static final int INTERNAL_ERROR = 4;
    public static final int INTERNAL_IO_ERROR = 1;
    public static final int INTERNAL_STATE_ERROR = 2;

    /**
     * Leaves a sample by restarting the last saved full book; with no sample loaded or nothing
     * saved it does nothing.
     */
    public static void stopSample() {
        if (currentInstance == null) return;
        if (isSample()) {
            Book b = getPreviouslyPlayedBook();
            if (b != null) {
                startMediaPlayerService(b);
            }
        }
    }

    /**
     * Works with no timer pending and always leaves the field null.
     */
    public static void cancelPauseTimer() {
        if (pauseTimer != null) {
            pauseTimer.cancel();
            pauseTimer.purge();
        }
        pauseTimer = null;
    }

    /**
     * Sets a timer which will pause the media player in a specified amount of seconds.
     *
     * @param seconds The number of seconds before the MediaPlayer will pause.
     */
    public static void setPauseTimer(int seconds) {
        cancelPauseTimer();
        pauseTimer = new Timer();
        pauseTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Clears the stored pause message before pausing.
                AudiobooksApp.getAppInstance().setStringPreference("pauseMessage", "");
                goToSleep();

            }

        }, 1000 * seconds);
    }

    /**
     * Pauses through pausePlayer, which records SLEEP before pause() arms the one-minute timer
     * again.
     */
    public static void goToSleep() {
        pausePlayer(PauseReason.SLEEP);
        if (currentInstance != null)
            currentInstance.pauseReason = PauseReason.SLEEP;
        if (ParentActivity.getCurrentInstance() != null && isPlaying()) {
            ParentActivity.getCurrentInstance().displaySleepDialog();
        }
    }

    /**
     * Stores the book's JSON and id; null removes both preferences, so getPreviouslyPlayedBook
     * then returns null.
     */
    public static void setUserBook(Book book) {
        if (book == null) {
            AudiobooksApp.getAppInstance().removePreference("playingBook");
            AudiobooksApp.getAppInstance().removePreference("latest_book");
            return;
        }
        AudiobooksApp.getAppInstance().setStringPreference("playingBook", book.getJSON().toString());
        AudiobooksApp.getAppInstance().setIntPreference("latest_book", book.getBookId());
    }

    /**
     * When "streamCellular" is switched off while the connection type is 2 and the source contains
     * "http", playback pauses with reason SETTINGS and true is returned; every other case returns
     * false.
     */
    public static boolean settingsChanged(String key, boolean value) {
        AudiobooksApp app = AudiobooksApp.getAppInstance();
        if ("streamCellular".equals(key) && !value && app.getConnectionType() == 2) {
            try {
                if (!getStreamUrl().contains("http")) {
                    return false;
                }
                pausePlayer(PauseReason.SETTINGS);
                return true;
            } catch (Exception e) {
                L.printStackTrace(e);
                return false;
            }
        }
        return false;
    }

    /**
     * Sets the reason before pause(), so listeners called during the PAUSED change can read it
     * through getPauseReason.
     */
    public static void pausePlayer(PauseReason reason) {
        if (currentInstance != null) {
            currentInstance.pauseReason = reason;
            currentInstance.pause();
        }
    }

    public static PauseReason getPauseReason() {
        return (currentInstance != null) ? currentInstance.pauseReason : PauseReason.USER;
    }


    /**
     * Skips null books, positions under 1 s and the second sent last, so ticks at 30.2 s and 30.7
     * s both give 30 but post once. The bookmark is cached locally with flag true, posted when
     * logged in, and cached again with flag false if the request fails.
     */
    private void bookmark(final Book book, final int currentPositionSeconds) {
        if (book == null || currentPositionSeconds < 1 || currentPositionSeconds == lastBookmarkPosition) {
            return;
        }
        lastBookmarkPosition = currentPositionSeconds;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("bookmarkSeconds", currentPositionSeconds + ""));
        YourBookHelper.cacheBookmark(book, currentPositionSeconds, true);

        if (AudiobooksApp.getAppInstance().isLoggedIn()) {
            APIRequest.connect(APIRequests.V2_POST_BOOKMARK).addToUri("/" + book.getBookId())
                    .setPriority(APIRequest.RequestPriority.HIGH)
                    .withPostParameters(params)
                    .setWaiter(new APIWaiter() {
                        @Override
                        public void executionCompleted(@NonNull String url, @NonNull JSONObject response, boolean retrievedFromCache, String tag) {
                        }

                        @Override
                        public void executionError(@NonNull String url, int errorCode) {
                            YourBookHelper.cacheBookmark(book, currentPositionSeconds, false);
                        }
                    }).fire();
        }

    }

    /**
     * Static bridge to bookmark; does nothing while no service exists.
     */
    public static void doBookmark(Book book, int currentPositionSeconds) {
        if (currentInstance != null) {
            currentInstance.bookmark(book, currentPositionSeconds);
        }
    }

    /**
     * Publishes metadata to the app's media session, defaulting to the most recent book. Samples
     * report the length from getSampleDurationInSecondsHack, so 185 s gives 185000 ms; full books
     * report their own duration in ms.
     */
    public static void updateMetaData(Book book) {
        if (book == null) {
            book = getMostRecentBook();
        }
        long duration;
        if (isSample()) {
            duration = getSampleDurationInSecondsHack(book) * 1000L;
        } else {
            duration = book.getDurationInSeconds() * 1000;
        }
        AudiobooksApp.getAppInstance().getMediaSession().setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, book.getAuthor())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "BOOK_" + book.getBookId())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, book.getCoverUrl())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, book.getTitle())
                .build());
    }

    /**
     * Displays the current media track on the lock screen if the device supports lock-screen ext.
     */

    private void displayLockScreen(AudioManager audioManager, Book book) {

        if (book == null) return;

        // Media button presses are delivered as broadcasts to RemoteControlReceiver.
        ComponentName compName = new
                ComponentName(this, RemoteControlReceiver.class);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(compName);
        mRemoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast
                (getApplicationContext(), 0, mediaButtonIntent, 0));
        // Uses the first author and first narrator; an empty list throws, and the catch in
        // changeMediaPlayerState absorbs it.
        mRemoteControlClient.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, book.getMainTitle())
                .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, book.getAuthorArray().get(0))
                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, book.getNarratorArray().get(0))
                .putString(MediaMetadataRetriever.METADATA_KEY_GENRE, book.getSubtitle())
                .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, ImageHelper.getBitmapForBook(book)).apply();
        mRemoteControlClient.setPlaybackState(isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
        mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                RemoteControlClient.FLAG_KEY_MEDIA_REWIND |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD |
                RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
        // A new client is created and registered on each PREPARED state; changeMediaPlayerState
        // later updates its playback state.
        audioManager.registerRemoteControlClient(mRemoteControlClient);
    }

    /**
     * Clamps the target into [0, duration − 5000] ms before seeking. Example: duration 600000 and
     * target 598000 give 595000; a duration under 5 s makes the cap negative, so the seek goes to
     * 0. Completion arrives through onSeekComplete.
     */
    class MediaPlayerSeeker extends AsyncTask<Void, Void, Void> {
        private MediaPlayer mediaPlayer;
        int mSeekToLocation;

        public MediaPlayerSeeker(int seekToLocation, MediaPlayer mediaPlayer) {
            this.mSeekToLocation = seekToLocation;
            this.mediaPlayer = mediaPlayer;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                int duration = mediaPlayer.getDuration();
                mSeekToLocation = Math.min(mSeekToLocation, duration - 5000);
                if (mSeekToLocation < 0)
                    mSeekToLocation = 0;


                L.i("Seeking:" + mSeekToLocation);
                L.iT("TJNEWMP", "real seeker has location = " + mSeekToLocation);
                mediaPlayer.seekTo(mSeekToLocation);

            }catch(Exception e){
                L.iT("TJNEWMP", "error!! e = " + e.toString());
                L.printStackTrace(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

        }
    }

    /**
     * Armed by onSeekComplete after a start seek and consumed by the next onInfo call.
     */
    boolean onInfoShallCheckCheckIfSeekWorked = false;
    /**
     * True from a MediaPlayerStarter constructor until the next seek completes.
     */
    boolean startingSeek = false;
    /**
     * Focus losses pause playback; only a pause recorded as AUDIO_FOCUS is resumed on regain.
     */
    class OnAudioFocus implements OnAudioFocusChangeListener {

        MediaPlayerService mps;

        public OnAudioFocus(MediaPlayerService mps) {
            this.mps = mps;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    /* Stop running audio here */
                    if (isPlaying() || currentMediaPlayerState == MediaPlayerState.STARTED) {
                        L.debugToast("Audiofocus lost");
                        // Pauses through pausePlayer with AUDIO_FOCUS, so a later gain resumes
                        // playback.
                        pausePlayer(PauseReason.AUDIO_FOCUS);
                    }
                    hasAudioFocus = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    L.debugToast("Audiofocus lost transiently");
                    mps.pauseBriefly();
                    hasAudioFocus = false;
                    break;
                // A duckable loss also pauses instead of lowering volume, and hasAudioFocus stays
                // true, so the next play() does not request focus again.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    L.debugToast("Audiofocus duckable loss");
                    mps.pauseBriefly();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    L.i("Gained audio focus: " + pauseReason);
                    if (pauseReason == PauseReason.AUDIO_FOCUS) {
                        // play() resets pauseReason to USER, so a second gain without a new loss
                        // does not restart playback.
                        play();
                    }
                    hasAudioFocus = true;
                    if (mediaPlayer != null && isInPlayableState()) {
                        mediaPlayer.setVolume(1.0f, 1.0f);
                    }
                // AUDIOFOCUS_GAIN falls through into this case, which only breaks.
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    break;
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    break;
            }
        }
    }

    /**
     * Registers the connectivity and becoming-noisy receivers on each start command, then handles
     * the Intent: a sourceUrl extra loads that source, an Intent with no action does nothing more,
     * and notification actions control the current book or restart the saved one when none is
     * loaded. A null Intent returns 0; the other paths return START_STICKY.
     */
    @Override
    public int onStartCommand(Intent starter, int flags, int startId) {
        registerReceiver(connectionTypeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        mNoisyBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Fires when audio output is about to switch to the speaker, such as headphones
                // being unplugged; only a playing player is paused.
                if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    if (MediaPlayerService.isPlaying())
                        pause();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mNoisyBroadcastReceiver, intentFilter);

        IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        receiverFilter.setPriority(100001);

        if (starter == null) return 0;
        super.onStartCommand(starter, flags, startId);
        String action = starter.getAction();
        if (starter.getStringExtra("sourceUrl") != null) {
            sourceUrl = starter.getStringExtra("sourceUrl");
            int startingPoint = starter.getIntExtra("startingPoint", 0);
            isLocalFile = starter.getBooleanExtra("isLocalFile", false);
            // Replaces the extra's value: any source without "http" counts as a local file.
            isLocalFile = sourceUrl.contains("http") ? false : true;
            isSample = starter.getBooleanExtra("isSample", true);
            setCurrentBook(starter.getParcelableExtra("book"));
            try {
                setSource(sourceUrl, startingPoint);
            } catch (IOException e) {
                L.i("media player getting reset due to an io exception");
                internalError(INTERNAL_IO_ERROR);
                L.printStackTrace(e);
            }
            return Service.START_STICKY;
        } else if (action == null) {
            return Service.START_STICKY;

        } else {
            if (currentlyPlayingBook == null) {
                Book book = getPreviouslyPlayedBook();
                if (book != null) {
                    startMediaPlayerService(book);
                    L.toast("Playing " + book.getTitle());
                }
                return Service.START_STICKY;
            } else {
                // PLAY_ACTION toggles between play and pause rather than only starting.
                if (action.equals(MediaPlayerService.PLAY_ACTION)) {
                    togglePlay();
                } else if (action.equals(MediaPlayerService.SKIP_BACK_ACTION)) {
                    skipBackward();
                } else if (action.equals(MediaPlayerService.SKIP_FORWARD_ACTION)) {
                    skipForward();
                } else if (action.equals(CONTINUE_ACTION)) {
                    // CONTINUE_ACTION leaves playback alone and asks ParentActivity to show the
                    // sample dialog.
                    ParentActivity.displayNewSampleDialog(currentlyPlayingBook);
                }
                return Service.START_STICKY;
            }
        }

    }

    public void setSource(String source) throws IOException {
        setSource(source, 0);
    }

    /**
     * Saves the current full book in the database, then refuses to stream on connection type 2
     * when the streamCellular preference is false, showing an error, raising isBusy and
     * broadcasting STOPPED. Otherwise it records the starting point, broadcasts PREPARING and
     * starts asynchronous preparation.
     */
    public void setSource(String source, int startingPoint) throws IOException {
        L.stacktrace("Setting source");


        if (!isSample)
            DatabaseHandler.setCurrentBook(AudiobooksApp.getAppInstance().getCustomerId(), currentlyPlayingBook);

        if (!isLocalFile && AudiobooksApp.getAppInstance().getBooleanPreference("streamCellular") == false) {
            if (AudiobooksApp.getAppInstance().getConnectionType() == 2) {
                Alerts.displayError(AudiobooksApp.getStringFromIdentifier("data_streaming"));
                setBusyStatus(true);

                changeMediaPlayerState(MediaPlayerState.STOPPED);
                return;

            }
        }


        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        PendingIntent pending = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);


        // Seconds; used by MediaPlayerStarter after onPrepared calls play().
        this.mStartingPoint = startingPoint;
        changeMediaPlayerState(MediaPlayerState.PREPARING);
        L.i("Creating mp3: " + startingPoint);

        // Creating MediaPlayer and preparing to play it might take a few
        // seconds / minutes
        getNewMediaPlayer(source);

    }


}
