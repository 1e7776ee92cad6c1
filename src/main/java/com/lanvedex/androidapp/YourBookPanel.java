/*
 * Shows one book from the user's list as a panel with its cover, listening progress, and play,
 * download and delete controls, and keeps these current while the panel lives. The constructor
 * inflates the layout into the panel itself. init then wires the click handlers and starts a
 * polling loop in updateDownloadStatus. That loop reads the downloader's state and drives the
 * spinner, percentage and completed icon through setBookDownloadStatus and the two animation
 * methods. Play state arrives through a player listener that is registered only while the panel is
 * attached to a window, and the owning adapter pauses and resumes the poll through setPausedState.
 */
package com.lanvedex.androidapp;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.IOException;

public class YourBookPanel extends BookPanelBase {

    /**
     * True between startLoadingImageAnimation and stopLoadingImageAnimation, so the repeated polls
     * do not restart a spinner that is already turning.
     */
    boolean animationRunning;
    private ParentActivity activity;
    private YourBooksAdapter mYourBooksAdapter;

    /**
     * mIsPaused decides whether updateDownloadStatus posts its next run; onPause, onResume and
     * setPausedState are its only writers.
     */
    private boolean mIsPaused = false, displayOptionsCalled;
    private View mView = null;
    private int mPanelType;
    // display type - has book details
    protected Book mBook = null;
    /**
     * Recorded by updatePlayButton only when the service's book is this panel's book.
     */
    private MediaPlayerService.MediaPlayerState lastStateThatCausedUpdate = null;
    /**
     * Name of the icon now shown on the play button, compared before setting an image so an
     * unchanged outcome skips the reload.
     */
    private String buttonTextState = "";
    private ProgressBar book_progressbar;
    private RelativeLayout play_button;
    private ImageView imgPlayButton;
    private RelativeLayout download_button;
    private ImageView download_icon;
    private ImageView spinner;
    private RelativeLayout delete_button;
    private AnimatorSet spinnerRotationSet;
    private CustomFontTextView txtDownloadStatus;
    private CustomFontTextView download_percentage;
    private ImageView download_complete;
    private ImageView cover;
    private LinearLayout info_layout;

    // is the book in any download queue?
    private boolean isQueued;
    // keep track of book download Status to avoid double updates
    private int mBookDownloadStatus = AudiobookDownloader.PROGRESS_WAITING;



    private RelativeLayout panel_container, cover_layout;

    private Context context = null;

    private static boolean panelClipped = false;

    /**
     * Returns true when no part of the view is on screen, or when the visible part is narrower
     * than the view. Example: width 300 with 200 visible gives true. Only width is compared, so a
     * view cut off only at top or bottom counts as not clipped.
     */
    public static Boolean isViewClipped(View v) {
        Rect vRect = new Rect();

        if (!v.getGlobalVisibleRect(vRect))
            return true;

        if (vRect.width() < v.getWidth())
            return true;

        return false;
    }

    /**
     * Because inflate is called with this panel as root and attachToRoot true, it returns the
     * panel, so mView and this are the same view. mBook must be set before init, which reads the
     * book's progress and cover at once.
     */
    public YourBookPanel(Context ctx, Book book) {
        super(ctx);

        this.context = ctx;

        mBook = book;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.panel_your_books_new, this, true);
        init(mView);
    }


    /**
     * Reads the per-book flag that setUserRequestedBook stores under the prefix plus book id. In
     * updateDownloadStatus this lets a book count as queued even when isPermittedToDownload(false)
     * fails.
     */
    private boolean didUserRequestedBook(Book book) {
        // has the current book been requested by the user?
        if (!AudiobooksApp.getAppInstance().getBooleanPreference("user_requested_" + book.getBookId()))
            return false;
        return true;
    }

    /**
     * Used by setSize: a container shorter than this many pixels makes the fragment grow by the
     * difference.
     */
    private int getPlannedHeight() {
        // returns the planned height
        // a low-ball estimate of the actual height of a YourBookPanel
        return dpToPx(230);
    }

    /**
     * imgPlayButton must be found before updatePlayButton(null). Every view used by
     * updateDownloadStatus and setBookDownloadStatus must be found before the final call, which
     * runs the first poll and schedules the rest.
     */
    private void init(View view) {
        book_progressbar = (ProgressBar)mView.findViewById(R.id.book_progressbar);
        imgPlayButton  = (ImageView) mView.findViewById(R.id.play_icon);
        updatePlayButton(null);
        download_icon  = (ImageView) mView.findViewById(R.id.download_icon);
        spinner  = (ImageView) mView.findViewById(R.id.spinner);
        download_percentage  = (CustomFontTextView) mView.findViewById(R.id.download_percentage);
        delete_button  = (RelativeLayout)mView.findViewById(R.id.delete_button);
        // The spinner animation is loaded once per panel and bound to the spinner; the start and
        // stop methods later pause, resume or end this same set.
        spinnerRotationSet = (AnimatorSet)AnimatorInflater.loadAnimator(AudiobooksApp.getAppInstance(),
                R.animator.spinner_rotational);
        spinnerRotationSet.setTarget(spinner);

        txtDownloadStatus = (CustomFontTextView) mView.findViewById(R.id.txt_download_status);
        download_complete = (ImageView) mView.findViewById(R.id.download_complete);

        // The bar starts from the book's stored percentage, and later changes come from
        // onPlayInformationUpdate.
        book_progressbar.setProgress(mBook.getBookProgressPercentage());

        play_button = (RelativeLayout)mView.findViewById(R.id.play_button);
        play_button.setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View view) {
                        // If the service already holds this book, the tap toggles play and pause.
                        // Otherwise playback is handed to the current activity, and nothing
                        // happens when there is none.
                        if (mBook.equals(MediaPlayerService.getBook())) {
                            MediaPlayerService.togglePlay();
                        } else {
                        // new book
                            if (ParentActivity.getCurrentInstance() != null)
                                ParentActivity.getCurrentInstance().playBook(mBook);
                        }


                }
            }
        );

        cover = (ImageView) mView.findViewById(R.id.cover);
        cover.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Display the book detail page when user clicks the cover image.
                        if (!AudiobooksApp.getAppInstance().isNetworkAvailable()) {
                            return;
                        }
                        if (mBook.isConvertedFromOldBookObject()) {
                            return;
                        }
                        if (ParentActivity.getCurrentInstance() != null)
                            ParentActivity.getCurrentInstance().displayBookDetails(mBook);
                    }
                });
        ImageHelper.loadIntoImageViewNew(mBook.getCoverUrl(), cover);

        download_button  = (RelativeLayout)mView.findViewById(R.id.download_button);
        download_button.setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An existing downloader for this book means the tap pauses it. Otherwise a
                    // new AudiobookDownloader is constructed for the book, but only after
                    // isPermittedToDownload(true) passes.
                    if (AudiobookDownloader.getAudiobookDownloader(mBook) != null) {
                        // currently downloading
                        AudiobookDownloader.pauseDownloading(mBook);
                    } else {
                        try {
                            if (AudiobookDownloader.isPermittedToDownload(true)) {
                                // Recording the request lets updateDownloadStatus later show the
                                // book as queued, through didUserRequestedBook, even when
                                // isPermittedToDownload(false) fails.
                                setUserRequestedBook(mBook, true);

                                new AudiobookDownloader(mBook, true);
                            } else {
                                L.toast(AudiobooksApp.getStringFromIdentifier("downloading_not_permitted"));
                            }
                        } catch (IOException e) {
                            // An IOException from the permission check or the downloader is
                            // printed and shown to the user with its message.
                            e.printStackTrace();
                            Alerts.displayError(AudiobooksApp.getStringFromIdentifier("error_downloading_your_book") + ": " + e.getMessage());
                        }
                    }

                }
            }
        );

        delete_button.setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View view) {
                        // show confirmation dialog
                    ImprovedStyleDialog.DialogListener dialogListener = new  ImprovedStyleDialog.DialogListener() {
                        @Override
                        public boolean onDialogAction(CharSequence action, int which, int position) {
                            // which is the index of the chosen option, so 0 is Yes and 1 is
                            // Cancel; only Yes deletes.
                            if (which == 0) {
                                // Yes
                                if (mBook != null) {
                                    // The book leaves the stored list first, then the panel leaves
                                    // the adapter through removeMe, and then the fragment is told
                                    // its data changed.
                                    YourBookHelper.removeBook(mBook);
                                    // remove from view
                                    removeMe();
                                    // notify data has changed
                                    if (YourBooksFragment.getCurrentInstance() != null)
                                        YourBooksFragment.getCurrentInstance().dataChanged();
                                }
                            }
                            return false;
                        }
                    };
                    // The options are Yes and Cancel in that order, which fixes the meaning of
                    // which above; the book's main title is filled into the message format.
                    ImprovedStyleDialog.createMultipleChoiceDialog(
                            ParentActivity.getCurrentInstance(),
                            getResources().getString(R.string.confirm_book_deletion_title),
                            String.format(getResources().getString(R.string.confirm_book_deletion), mBook.getMainTitle()),
                            new CharSequence[]{"Yes", "Cancel"}, 0, dialogListener);
                }
            }
        );

        cover_layout = (RelativeLayout) view.findViewById(R.id.cover_layout);
        panel_container = (RelativeLayout) view.findViewById(R.id.panel_container);

        info_layout = (LinearLayout) view.findViewById(R.id.info_layout);

        // Runs the first status check at once; from here the poll keeps itself going.
        updateDownloadStatus(view);

    }

    private void setUserRequestedBook(Book book, boolean value) {
        // register the user requested a book
        AudiobooksApp.getAppInstance().setBooleanPreference("user_requested_" + book.getBookId(), value);
    }

    /**
     * Two panels are equal when their books are equal, so the adapter's panels.contains and
     * panels.remove find a panel by its book rather than by identity.
     */
    @Override
    public boolean equals(Object obj) {
        if ((obj instanceof YourBookPanel)) {
            if (((YourBookPanel) obj).getBook().equals(this.getBook())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Book getBook() {
        return mBook;
    }


    /**
     * Self-rescheduling poll. It runs again after 3 s, or after 60 s once the status is
     * PROGRESS_COMPLETED. It only reschedules while mIsPaused is false.
     */
    private void updateDownloadStatus(View view) {
        //update download status
        if (view == null) return;

        // The status is read fresh on each pass and passed to setBookDownloadStatus, which acts
        // only on a change.
        int bookDownloadStatus = AudiobookDownloader.getBookStatus(mBook);
        L.iT("TJPDOWN", "bookDownloadStatus + " + bookDownloadStatus);
        int delay = 3000;
        setBookDownloadStatus(bookDownloadStatus);
        // Cleared on every pass and set again only in the waiting branch, so it reflects the
        // latest poll.
        isQueued = false;
        // Order matters here: a completed book wins, then the book the active downloader is
        // working on, then the remaining checks in turn. The first check that matches decides
        // whether the spinner stops or runs.
        if (bookDownloadStatus == AudiobookDownloader.PROGRESS_COMPLETED) {
            // download complete
            stopLoadingImageAnimation();
            download_complete.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.INVISIBLE);
            download_icon.setVisibility(View.INVISIBLE);
            delay = 60000;
        } else if (AudiobookDownloader.getActiveDownloader() != null && mBook.equals(AudiobookDownloader.getActiveDownloader().getBook())) {
            // this book is being downloaded
            int downloadedPercentage = AudiobookDownloader.getBookDownloadedPercentage(mBook);
            if (downloadedPercentage == 0) {
                download_percentage.setText("0%");
            } else {
                download_percentage.setText(downloadedPercentage + "%");
            }
        } else {
            if (AudiobooksApp.getAppInstance().getConnectionType() == 0) {
                // no connection
                stopLoadingImageAnimation();
            } else if (!AudiobookDownloader.isPermittedToDownload(true)) {
                stopLoadingImageAnimation();
            } else if (bookDownloadStatus == AudiobookDownloader.PROGRESS_PAUSED) {
                stopLoadingImageAnimation();
            } else if (AudiobookDownloader.getErrorStatus(mBook) != null) {
                // error status
                stopLoadingImageAnimation();
            } else if (AudiobookDownloader.isPermittedToDownload(false) || didUserRequestedBook(mBook)) {
                // waiting in the queue
                startLoadingImageAnimation();
                // This branch is reached only with a connection, download permission, no pause and
                // no error, and only it marks the book as queued.
                isQueued = true;
                int downloadedPercentage = AudiobookDownloader.getBookDownloadedPercentage(mBook);
                download_percentage.setText(downloadedPercentage + "%");

            } else {
                // not permitted to download
                stopLoadingImageAnimation();
            }
        }
        if (!mIsPaused)
            mView.postDelayed(downloadStatusRunnable, delay);
    }

    /**
     * A single shared instance, so onPause can remove exactly the callback that
     * updateDownloadStatus posted.
     */
    Runnable downloadStatusRunnable = new Runnable() {
        @Override
        public void run() {
            updateDownloadStatus(mView);
        }
    };

    /**
     * Listens for player events only while attached, and syncs the button at once, since changes
     * made while detached never reached the removed listener.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        MediaPlayerService.setOnPlayerStateChangeListener(playerListener);
        updatePlayButton(MediaPlayerService.getMediaPlayerState());
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MediaPlayerService.removeOnPlayerStateChangeListener(playerListener);
    }

    /**
     * playerStateChanged refreshes the button for every book, because updatePlayButton itself
     * works out whether this panel's book is the one in the service.
     */
    MediaPlayerService.OnPlayerStateChangeListener playerListener = new MediaPlayerService.OnPlayerStateChangeListener() {

        @Override
        public void playerStateChanged(MediaPlayerService.MediaPlayerState state, Book book) {
            updatePlayButton(state);
        }

        @Override
        public void onPlayInformationUpdate(MediaPlayerService.MediaPlayerState state,
                                            int currentSeek, int maxSeek, int bufferingProgress) {

            // Refreshes only when the service's book equals this one and has the same id; the
            // value comes from the book itself, not from currentSeek or maxSeek.
            if ( MediaPlayerService.getBook() != null
                    && MediaPlayerService.getBook().equals(getBook())
                    && MediaPlayerService.getBook().getBookId()== mBook.getBookId())
            book_progressbar.setProgress(mBook.getBookProgressPercentage());
        }
    };

    /**
     * Does nothing when the service holds no book or the layout is not built. For this panel's
     * book, the icon follows isPlaying rather than the passed state; for any other book, the play
     * icon is shown.
     */
    private void updatePlayButton(MediaPlayerService.MediaPlayerState state) {
        Book book = MediaPlayerService.getBook();
        if (book == null || mView == null) {
            return;
        }
        if (book.equals(mBook)) {
            if (MediaPlayerService.isPlaying()) {
                if (!buttonTextState.equals("pause")) {

                    imgPlayButton.setImageResource(R.drawable.new_pause_icon);
                    buttonTextState = "pause";
                }
            }
            else {
                if (!buttonTextState.equals("play")) {

                    imgPlayButton.setImageResource(R.drawable.new_play_icon);
                    buttonTextState = "play";
                }
            }

            lastStateThatCausedUpdate = state;
        } else {

            if (!buttonTextState.equals("Play")) {
                imgPlayButton.setImageResource(R.drawable.new_play_icon);
                buttonTextState = "play";
            }
        }

    }

    /**
     * Cancels requests tagged with this panel's book id; without a book, nothing is cancelled.
     */
    public void cancelAPIRequets() {
        if (mBook != null)
        APIRequest.cancelRequests("YourBookPanel_" + mBook.getBookId());
    }

    /**
     * Scales by the screen's horizontal dpi over the 160 dpi baseline and rounds. Example: xdpi
     * 320 and 230 dp give 230 × 2 = 460 px. Any exception while reading resources yields 0.
     */
    public int dpToPx(int dp) {
        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Setting the flag stops the next pass from rescheduling, and removing the callback drops a
     * run already waiting. Removal goes through txtDownloadStatus's handler and is skipped when
     * that view has none.
     */
    public void onPause() {
        mIsPaused = true;
        if (txtDownloadStatus != null && txtDownloadStatus.getHandler() != null)
        txtDownloadStatus.getHandler().removeCallbacks(downloadStatusRunnable);
    }

    /**
     * Clears the paused flag first, so the refresh reschedules the poll.
     */
    public void onResume() {
        mIsPaused = false;
        // update download status
        updateDownloadStatus(mView);
    }

    /**
     * Inverse of dpToPx with the same xdpi scale: 460 px at xdpi 320 gives 230 dp. Unlike dpToPx,
     * it lets exceptions through.
     */
    public int pxToDp(int px) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Looks up the cover again and reloads it from the book's current URL, so a book replaced
     * through setBook gets its own cover.
     */
    public void redrawCover() {
        ImageView coverImageView = (ImageView) mView.findViewById(R.id.cover);
        ImageHelper.loadIntoImageViewNew(mBook.getCoverUrl(), coverImageView);
    }

    /**
     * Without an adapter from setAdapter, the call only logs and the panel stays in the list.
     */
    public void removeMe() {
        L.d("Removing: " + getBook());
        if (mYourBooksAdapter != null) {
            mYourBooksAdapter.removePanel(this);
            mYourBooksAdapter.notifyDataSetChanged();
        }
    }

    public void setAdapter(YourBooksAdapter yourBooksAdapter) {
        mYourBooksAdapter = yourBooksAdapter;
    }

    /**
     * Replaces only the reference: handlers and the poll read mBook at their next use, but the
     * cover and progress are not redrawn here.
     */
    @Override
    public void setBook(Book book) {
        mBook = book;
    }

    private int mHeight, mWidth;

    /**
     * Acts only on a new value, and mBookDownloadStatus starts as PROGRESS_WAITING, so a first
     * waiting status does nothing. A completed status disables the download button and shows the
     * completed icon, a partial one starts the spinner, and any other status is only stored.
     */
    public void setBookDownloadStatus(int status) {
        if (status != mBookDownloadStatus) {
            mBookDownloadStatus = status;
            if (status == AudiobookDownloader.PROGRESS_COMPLETED) {
                // download complete
                download_button.setEnabled(false);
                download_complete.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.INVISIBLE);
                download_icon.setVisibility(View.INVISIBLE);
            } else if (status == AudiobookDownloader.PROGRESS_PARTIAL) {
                startLoadingImageAnimation();
            }
        }
    }

    /**
     * Stores the flag, then delegates. Resuming with a built layout runs onResume, which polls
     * again; every other case goes to onPause.
     */
    public void setPausedState(boolean isPaused) {
        mIsPaused = isPaused;
        if (!isPaused && mView != null)
            onResume();
        else
            onPause();
    }

    private int calculatedHeight = -1;
    /**
     * Zero parent sizes are ignored. Once the container is laid out, a height below
     * getPlannedHeight makes the fragment grow by the shortfall: planned 460 px with a 400 px
     * container gives 60. A container not yet laid out makes the adapter reset its stored height,
     * so the next getView calls this again.
     */
    public void setSize(int parentWidth, int parentHeight) {
        if (parentWidth == 0 || parentHeight == 0)
            return;

        L.iT("TJTEST", "setSize with parentWidth = "+parentWidth);
        L.iT("TJTEST", "setSize with ParentHeight = "+parentHeight);
        L.iT("TJTEST", "panel_container.getHeight() = "+panel_container.getHeight());

        if (panel_container != null && panel_container.getHeight() >= 1) {
            // resize when the panel is smaller than the planned height
            int resizeNeeded = panel_container.getHeight() < getPlannedHeight() ? 1 : 0;
            if (resizeNeeded !=0) {
                if (YourBooksFragment.getCurrentInstance() != null)
                YourBooksFragment.getCurrentInstance().setSize(getPlannedHeight() - panel_container.getHeight());
            }
        } else {
            if (YourBooksFragment.getCurrentInstance() != null && YourBooksFragment.getCurrentInstance().getAdapter() != null)
            {
                YourBooksFragment.getCurrentInstance().getAdapter().setParentHeightToZero();
            }
        }
    }


    // Loading image with ANIMATION
    @SuppressLint("NewApi")
    public void startLoadingImageAnimation() {

        // Does nothing before the layout exists or while already running, so the 3 s poll can call
        // it repeatedly.
        if (mView == null)
            return;

        if (!animationRunning)
        {
                download_icon.setVisibility(View.INVISIBLE);
                spinner.setVisibility(View.VISIBLE);
            // AnimatorSet.isPaused, pause and resume exist from KitKat on. There, a paused set
            // resumes where it stopped; older systems, or a set never paused, start from the
            // beginning.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && spinnerRotationSet.isPaused()) {
                spinnerRotationSet.resume();
            } else {
                spinnerRotationSet.start();
            }
            animationRunning = true;
            download_percentage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before KitKat the set cannot be paused, so it is ended instead. In both cases the download
     * icon returns, the percentage leaves the layout through GONE, and animationRunning is cleared
     * so the next start runs.
     */
    @SuppressLint("NewApi")
    public void stopLoadingImageAnimation() {
        if (mView == null)
            return;
        if (spinnerRotationSet != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                spinnerRotationSet.pause();
            } else {
                spinnerRotationSet.end();
            }
        }
        download_icon.setVisibility(View.VISIBLE);
        animationRunning = false;
        download_percentage.setVisibility(View.GONE);
    }
}
