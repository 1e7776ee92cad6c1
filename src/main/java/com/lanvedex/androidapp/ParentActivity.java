/*
 * Hosts the audiobook app's screens in one activity: a navigation drawer, a sliding toolbar, a
 * bottom now-playing panel that expands into the player, and a content area whose fragments are
 * managed per menu. Each menu keeps its own stack of fragment tags in backStacks, keyed by a
 * MenuType name. setMenu records the menu being entered and raises menuSelectRequest; the next
 * addFragment call reads that flag to decide whether to detach the old menu's top, restore the new
 * menu's top, or push onto the current stack, all in one transaction. onPause detaches the current
 * menu's top fragment, onResume reattaches it, and onSaveInstanceState stores currentMenu and the
 * stacks for onCreate to restore. Static helpers reach the live activity through currentInstance,
 * and a self-reposting runnable on the shared handler starts pending book downloads until
 * onDestroy removes it. Search and browse sorting share parallel label and id lists, filled once
 * in onResume.
 */
package com.lanvedex.androidapp;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.lanvedex.androidapp.ImprovedStyleDialog.DialogListener;
import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.plus.PlusShare;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides its own lifecycle, the activity receives player state and progress from
 * MediaPlayerService, connection changes from MySpinServerSDK, and settings and genre updates from
 * the featured and genre fragments. Most public methods are navigation entry points that other
 * classes reach through getCurrentInstance().
 */
public class ParentActivity extends ActionBarActivity implements MediaPlayerService.OnPlayerStateChangeListener,
    MySpinServerSDK.ConnectionStateListener, FeaturedBooksFragment.OnSettingsUpdatedListener,
    GenreFragment.OnGenresUpdatedListener {
    public static final int PLAYER_NOTIFICATION_ID = 1;
    public static final int SKIP_LENGTH = 30000;
    /**
     * Cached toolbar height in pixels, where 0 means not yet known. onCreate sets it, and
     * getActionBarHeight resolves it from the theme while it is still 0.
     */
    private static int actionBarHeight = 0;
    /**
     * Set to this in onCreate and again in onResume, so it names the most recently created or
     * resumed ParentActivity. The static helpers below act on the live screen through it, and
     * several of them start a new activity when it is null.
     */
    public static ParentActivity currentInstance = null;
    AudiobooksApp app;

    /**
     * Drawer entry ids in the same order as the menuViewsList that loadMenuViews builds. Index i
     * here and index i there must describe the same entry, because highlightMenuItem walks both in
     * step. There are eight entries, matching the eight views added there.
     */
    private int[] arrayMenuItems = {R.id.your_books_menu_item, R.id.featured_menu_item, R.id.settings_menu_item,
        R.id.customer_service_menu_item, R.id.browse_menu_item, R.id.menu_login, R.id.menu_logout, R.id.menu_signup};
    /**
     * Fragments are held softly so they can be reused across navigations yet reclaimed under
     * memory pressure. The getters build a new one when get() returns null, and
     * clearFragmentReferences sets the references themselves to null.
     */
    private SoftReference<YourBooksFragment> yourBooksFragmentReference = new SoftReference<YourBooksFragment>(null);
    private SoftReference<FeaturedBooksFragment> featuredBooksFragmentReference =
        new SoftReference<FeaturedBooksFragment>(null);
    private SoftReference<SearchFragment> searchFragmentReference = new SoftReference<SearchFragment>(null);
    private SoftReference<MessagesListFragment> messagesListFragmentReference =
        new SoftReference<MessagesListFragment>(null);
    /**
     * The fragment most recently handed to the inner addFragment or to addMessageFragment;
     * modifiedYourBooks forwards book changes to it.
     */
    AudiobooksFragment currentFragment = null;
    protected Book backgroundBook = null;
    /**
     * Holds the single menu passed to addMenu.
     */
    Menu[] menuItems = null;
    /**
     * Drawer entry id that init paints as selected when it is positive; 0 leaves every entry
     * plain.
     */
    protected int menuId = 0;
    protected MenuItem mSearchMenuItem = null;
    protected SearchTextView mTextSearchView;
    private MenuItem searchMenuItemForCollapse = null;
    private MenuItem mSortMenuItem;
    /**
     * onResume asks MediaPlayerService to display the now-playing bar only while this is true.
     */
    protected boolean mCanShowNowPlaying = true;
    /**
     * True between onPause and onResume. displaySampleDialog and playerStateChanged check it, so
     * the sample dialog is postponed instead of shown over a paused screen.
     */
    public boolean mIsPaused = false;
    /**
     * activityRunning is true between onStart and onStop and gates the network toasts.
     * activityStopped becomes true in onStop and false in onResume, and activateOfflineMode
     * returns before touching views while it is set.
     */
    public boolean activityRunning = false;
    public boolean activityStopped = false;
    private LinearLayout toolbar_container = null;
    Toolbar toolbar = null;

    /**
     * Set when a sample ends while the activity is paused; onResume sees it and calls
     * displaySampleDialog again.
     */
    private boolean mShouldDisplaySampleDialog = false;
    boolean displayedSampleDialog = false;
    boolean mShouldDisplaySleepDialog = false;
    /**
     * Keeps the sample dialog to one showing per sample. displaySampleDialog returns early while
     * it is set, and playerStateChanged clears it once playback is running again.
     */
    private boolean mDisplayedSampleDialog = false;
    /**
     * Whether the player panel was expanded. onPause writes it, and onCreate reads it from the
     * saved bundle. onResume then uses it to reopen the panel and resets it to false.
     */
    boolean mPlayerExpanded = false;
    /**
     * The sleep dialog while it is on screen. displaySleepDialog shows nothing while this is set,
     * and both the dialog listener and playerStateChanged (on STARTED or PREPARED) set it back to
     * null.
     */
    ImprovedStyleDialog mSleepDialog = null;
    /**
     * Raised by playerStateChanged when the now-playing bar was not yet visible, so the panel
     * expands once when playback first becomes playable; it is cleared right after.
     */
    private boolean mNeedToExpand = false;
    /**
     * Set by hidePlayer and cleared by the panel listener on the next collapse.
     */
    private boolean mHidePlayer = false;
    private boolean launchedHMI = false;
    /**
     * False after activateOfflineMode. highlightMenuItem adjusts login, signup and logout
     * visibility only while this is true, so it does not show them again while offline.
     */
    private boolean onlineMode = true;
    protected int mainLayoutId;
    protected int indeterminateCount = 0;
    /**
     * Number of loads still running, raised and lowered by addProgressBarIndetermineStatus; the
     * indicator shows while it is positive.
     */
    protected int progressBarIndeterminateCount = 0;
    /**
     * Unread message count shown on the drawer badge; initMenu recomputes it and logoutMenuClick
     * clears it.
     */
    protected int mNumUnreadMessages = 0;
    CustomFontTextView unreadMessagesTextView;
    /**
     * Receiver for the local DRAWER_UPDATE_UNREAD_MESSAGES broadcast. onResume registers it, and
     * onPause unregisters it and sets it to null, so each resume registers a single receiver.
     */
    BroadcastReceiver newNotificationReceived;
    /**
     * Handler bound to the thread that constructs the activity. It carries the download polling
     * runnable and the progress indicator timeout, and onDestroy removes the polling runnable from
     * it.
     */
    Handler handler = new Handler();
    private GestureDetector mNowPlayingGestureDetector = null;
    /**
     * Title and subtitle restored to the toolbar when the drawer closes. mTitle is also the title
     * given to browse lists reloaded from the sort dialog.
     */
    private String mTitle;
    private String mSubTitle = "";
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private ScrollView mMenuLayout;
    /**
     * onCreateOptionsMenu adds the search item only while this is true; setMenuVisiblity changes
     * it for the next menu build.
     */
    private boolean menuIsVisible = true;
    // Google Analytics
    protected GoogleAnalytics googleAnalytics = null;
    /**
     * Analytics tracker. trackScreen fills it on the first call with a non-null screen name and
     * leaves it unchanged afterwards.
     */
    protected Tracker tracker;
    // Backgrounds
    private ImageView blur_cover = null;
    Bitmap decodedBackground = null;
    /**
     * Spinner rotation animation, inflated once by displayMoreResults and ended by
     * hideMoreResults.
     */
    private AnimatorSet spinnerRotationSet;
    // White background
    public boolean whiteBackgroundSet = false;
    /**
     * Per-menu back stacks. The key is a MenuType name and the value holds fragment tags, with the
     * fragment on screen at the top. The map is written into the saved-instance bundle as a
     * Serializable and read back in onCreate and onRestoreInstanceState.
     */
    private HashMap<String, Stack<String>> backStacks;
    /**
     * Name of the menu whose stack is in use. setMenu sets it, and onBackPressed, onPause,
     * onResume and highlightMenuItem all look it up, so it must be non-null once the first screen
     * is shown.
     */
    private String currentMenu;
    /**
     * The menu in use before the last setMenu call. It is null until the first navigation, which
     * addFragment treats as the first one.
     */
    private String previousMenu;
    /**
     * closeTutorial restores the panel to this state when it is non-null.
     */
    SlidingUpPanelLayout.PanelState panelState;

    // MediaPlayer
    MediaPlayerFragment mediaPlayerFragment = null;
    /**
     * The sliding now-playing panel. setSliderListener looks it up again by id and attaches the
     * slide listener each time it runs.
     */
    SlidingUpPanelLayout slidingLayout = null;
    private RelativeLayout now_playing_include = null;
    private ImageView now_playing_button = null;
    // Sort
    private View mSortLayout = null;
    private View mSortOptions = null;
    private CustomFontTextView txtResultsLabel = null;

    /**
     * Parallel lists: the label at index i names the sort whose id is at index i. Both search
     * lists carry an extra leading Relevance entry with id "0", so a sort at browse index i sits
     * at search index i + 1.
     */
    private ArrayList<String> serverSortOptionsSearchLabels = new ArrayList<String>();
    private ArrayList<String> serverSortOptionsSearchSortIds = new ArrayList<String>();
    private ArrayList<String> serverSortOptionsBrowseLabels = new ArrayList<String>();
    private ArrayList<String> serverSortOptionsBrowseSortIds = new ArrayList<String>();
    /**
     * Indices into those lists for the sort in use and the default sort. resetCurrentSort copies
     * the defaults back on every navigation through addFragment.
     */
    private int currentSortSearchOption = 0;
    private int currentSortBrowseOption = 0;
    private int defaultSortSearchOption = 0;
    private int defaultSortBrowseOption = 0;
    // Used when the server has not sent any sorting options
    String sortFallBack = "[{\"isDefault\":0,\"label\":\"Publication Date\",\"sortId\":\"1\"},{\"isDefault\":0,\"label\":\"Recently Added\",\"sortId\":\"2\"},{\"isDefault\":0,\"label\":\"Highest Rated\",\"sortId\":\"3\"},{\"isDefault\":1,\"label\":\"Best Selling this Month\",\"sortId\":\"4\"},{\"isDefault\":0,\"label\":\"Book Title [A-Z]\",\"sortId\":\"5a\"},{\"isDefault\":0,\"label\":\"Book Title [Z-A]\",\"sortId\":\"5\"}]";
    // Tutorial
    private RelativeLayout tutorial_container;
    private ViewPager tutorial_viewPager;
    private TutorialViewPagerAdapter tutorialAdapter;
    private boolean showingTutorial = false;
    /**
     * System UI flags saved by hideStatusBar before it hides the status bar.
     */
    private int SYSTEMUIVISIBLITY = 0;
    // Toolbar slide animation
    private int toolbarHeight = 0;
    /**
     * Toolbar slide state. It flips only when a hide or show animation ends, and hideToolBar and
     * showToolBar return at once when it already matches.
     */
    private boolean isToolBarShowing = true;

    /**
     * Term of the search on screen, set by setSearchTerm and rerun with a new sort id from the
     * sort dialog.
     */
    private String mSearchTerm;

    /**
     * Raised by setMenu, then read and lowered by addFragment. It tells addFragment that the call
     * switches or reselects a menu rather than opening a screen within the current one.
     */
    private boolean menuSelectRequest = false;
    // Genres
    private int genreId;
    int testCounter = 1;
    /**
     * Category of the book list on screen, -1 until one is chosen; the sort dialog reloads this
     * category with the new sort.
     */
    private int mBookListCategoryID;

    /**
     * Raised by performSearch just before addFragment so that addFragment replaces the whole
     * search stack; the inner addFragment lowers it again.
     */
    private boolean isNewSearch = false;

    /**
     * True for 2000 ms after a Back press on a menu's root screen. A second Back inside that
     * window is passed to the platform's default handling.
     */
    private boolean doubleBackToExitPressedOnce = false;

    // Looks for a book that still needs downloading and starts its downloader
    Runnable checkDownloads = new Runnable() {
        @Override
        public void run() {
            try {
                // Read with false before anything else. It later decides whether a pending book
                // may start without an explicit user request, while the call with true below
                // decides whether this pass goes on at all.
                boolean permittedToDownload = AudiobookDownloader.isPermittedToDownload(false);
                // Schedules the next pass 6000 ms ahead, before any early return. The polling
                // chain therefore continues whichever branch below ends this pass, including the
                // exception catch.
                ParentActivity.this.checkDownloads(6000);
                L.iT("TJDOWN", "checkDownloads");
                if (!AudiobookDownloader.isPermittedToDownload(true)) {
                    L.iT("TJDOWN", "isPermittedToDownload(true) returned false 3");
                    return;
                }
                // When the active downloader already holds a book, this pass ends without starting
                // another.
                AudiobookDownloader activeDownloader = AudiobookDownloader.getActiveDownloader();
                Book currentBook = null;
                if (activeDownloader != null) {
                    currentBook = activeDownloader.getBook();
                }
                if (currentBook != null) {
                    L.iT("TJDOWN", "currentBook is not null");
                    L.iT("TJDOWN", "currentBook = " + currentBook.getTitle());
                    return;
                }
                L.iT("TJDOWN", "currentBook is null");
                // The books come from a HashSet, so the pending book a pass picks first follows
                // the set's iteration order, not the order in which the user added them.
                HashSet yourBookList = YourBookHelper.getYourBookList();
                if (yourBookList == null) {
                    return;
                }
                for (Object item : yourBookList) {
                    Book book = (Book) item;
                    // Finished books and books the user paused are passed over.
                    if (AudiobookDownloader.getBookStatus(book) == AudiobookDownloader.PROGRESS_COMPLETED
                        || AudiobookDownloader.isDownloadingPaused(book)) {
                        continue;
                    }
                    // When downloading is not generally permitted, a book may still start if the
                    // preference "user_requested_" plus its id is set. For book id 42 the key is
                    // "user_requested_42".
                    if (permittedToDownload) {
                        L.iT("TJDOWN", "checkDownloads starting a downloader 1");
                        new AudiobookDownloader(book, true);
                    } else if (AudiobooksApp.getAppInstance().getBooleanPreference(
                        "user_requested_" + book.getBookId())) {
                        L.iT("TJDOWN", "checkDownloads starting a downloader 3");
                        new AudiobookDownloader(book, true);
                    }
                    // The pass stops at the first book whose status is not PROGRESS_COMPLETED and
                    // that is not paused, whether or not a downloader was started for it. Later
                    // books wait for a following pass.
                    return;
                }
            } catch (Exception e) {
                // no op
            }
        }
    };

    /**
     * Hides the notification banner. displayMessage posts it 5000 ms after showing a message and
     * also runs it when the banner is tapped.
     */
    private Runnable hideMessage = new Runnable() {
        @Override
        public void run() {
            CustomFontTextView header = (CustomFontTextView) findViewById(R.id.txt_notification);
            if (header != null) {
                header.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Safety timeout: addProgressBarIndetermineStatus posts this 15000 ms after the latest call
     * that leaves loads counted, so the indicator disappears even if a load never reports its end.
     * The counter itself is left unchanged.
     */
    protected Runnable runnableCancelProgressBarVisibility = new Runnable() {
        @Override
        public void run() {
            setProgressBarIndeterminateVisibility(false);
        }
    };

    /**
     * Drawer entry views, filled by loadMenuViews; highlightMenuItem changes their visibility and
     * backgrounds.
     */
    private LinearLayout featured_menu_item = null;
    private LinearLayout browse_menu_item = null;
    private LinearLayout menu_signup = null;
    private LinearLayout menu_login = null;
    private LinearLayout menu_logout = null;
    private LinearLayout your_books_menu_item = null;
    private LinearLayout settings_menu_item = null;
    private LinearLayout customer_service_menu_item = null;
    /**
     * Same order as arrayMenuItems, index for index. While the list is empty, highlightMenuItem
     * calls loadMenuViews first.
     */
    private ArrayList<View> menuViewsList = new ArrayList<View>();

    /**
     * -1 marks no genre and no book list category yet. The title comes from the static
     * AudiobooksApp string lookup through getString(String) rather than from this activity's
     * resources, which are not attached while the constructor runs.
     */
    public ParentActivity() {
        genreId = -1;
        mBookListCategoryID = -1;
        mTitle = getString("Audiobooks");
    }

    /**
     * Copies every element into a list and sorts it by numeric value, so each element must be a
     * String holding a decimal integer or the comparator throws. For "10", "9", "100" the result
     * runs 9, 10, 100, where plain string order would give 10, 100, 9.
     */
    public static <T> Iterator<T> getSortedIterator(Iterator<T> it) {
        List list = new ArrayList();
        Iterator<?> iter = it;
        while (iter.hasNext()) {
            list.add(iter.next());
        }
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String x, String y) {
                int first = Integer.parseInt(x);
                int second = Integer.parseInt(y);
                if (first < second) {
                    return -1;
                } else if (first > second) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        return list.iterator();
    }

    public static ParentActivity getCurrentInstance() {
        return currentInstance;
    }

    /**
     * Resolves the theme's actionBarSize to pixels with the display metrics and caches the result;
     * a 56dp size at density 2.0 gives 112. The result stays 0 while no instance exists or the
     * attribute does not resolve, and a later call tries again.
     */
    public static int getActionBarHeight() {
        if (actionBarHeight == 0 && currentInstance != null) {
            TypedValue tv = new TypedValue();
            if (currentInstance.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                    currentInstance.getResources().getDisplayMetrics());
            }
        }
        return actionBarHeight;
    }

    /**
     * With a live activity, the redemption dialog opens there, and its confirm action starts
     * playback at the book's resume position. Without one, the activity is started from the
     * application context, which needs FLAG_ACTIVITY_NEW_TASK, with the book under
     * "DisplayCreditRedemption". onCreate reads that extra and calls this method again once
     * currentInstance is set.
     */
    public static void displayCreditRedemption(final Book book) {
        if (currentInstance != null) {
            YourBookHelper.displayCreditRedemption(book, currentInstance,
                AudiobooksApp.getAppInstance().getString("stream_credits_title"),
                AudiobooksApp.getAppInstance().getString("stream_credits",
                    "1 " + AudiobooksApp.getAppInstance().getString("instacredit")),
                new Runnable() {
                    @Override
                    public void run() {
                        MediaPlayerService.startMediaPlayerService(book, MediaPlayerFragment.getResumePosition(book));
                    }
                });
            return;
        }
        Intent intent = new Intent(AudiobooksApp.getAppInstance(), ParentActivity.class);
        intent.putExtra("DisplayCreditRedemption", book);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AudiobooksApp.getAppInstance().startActivity(intent);
    }

    /**
     * A null book is ignored; any other book requires a live currentInstance.
     */
    static void displayNewSampleDialog(Book book) {
        if (book == null) {
            return;
        }
        currentInstance.displaySampleDialog(book);
    }

    /**
     * All three intent builders target SplashActivity with a launcher main intent, and none of
     * them reads its activity argument.
     */
    public static Intent getFeaturedBooksActivityIntent(Activity activity) {
        Intent intent = new Intent(AudiobooksApp.getAppInstance(), SplashActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    /**
     * Carries the message under NOTIFICATION_MESSAGE together with IS_NOTIFICATION_ACTION.
     * onCreate of this activity looks for the same NOTIFICATION_MESSAGE key in its own extras and
     * opens the message details when the message has an action.
     */
    public static Intent getMessagesActivityIntent(Activity activity, Message message) {
        Intent intent = new Intent(AudiobooksApp.getAppInstance(), SplashActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("IS_NOTIFICATION_ACTION", true);
        intent.putExtra("NOTIFICATION_MESSAGE", message);
        return intent;
    }

    public static Intent getYourBooksActivityIntent(Activity activity) {
        Intent intent = new Intent(AudiobooksApp.getAppInstance(), SplashActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    /**
     * With no live activity, or only one that is finishing, one is started carrying the term under
     * "Search Term". Otherwise the search runs in the live one.
     */
    public static void launchSearch(Context context, String searchTerm, boolean newTask) {
        // A finishing instance counts as no activity, since it will not stay to show the result.
        if (currentInstance == null || currentInstance.isFinishing()) {
            Intent intent = new Intent(context, ParentActivity.class);
            intent.putExtra("Search Term", searchTerm);
            // Callers outside an activity, such as a service or the application context, pass
            // true, because starting an activity from such a context needs FLAG_ACTIVITY_NEW_TASK.
            if (newTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return;
        }
        currentInstance.performSearch(searchTerm);
    }

    public static void resumeIntoLogin() {
    }

    /**
     * Returns whether any load is still counted, or false when there is no live activity.
     */
    static boolean setLoadingStatus(boolean loading) {
        if (getCurrentInstance() != null) {
            return getCurrentInstance().addProgressBarIndetermineStatus(loading);
        }
        return false;
    }

    public static void showSignupPage() {
        if (currentInstance != null) {
            currentInstance.displaySignupPage();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be called with a non-activity context.
     */
    public static void startParentActivity(Context context) {
        Intent intent = new Intent(context, ParentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Without a live activity, a new one is started from the application context in a new task.
     * With one, FLAG_ACTIVITY_REORDER_TO_FRONT brings the existing ParentActivity in that task
     * forward instead of stacking another copy. In both cases the extras, when given, are copied
     * into the intent.
     */
    static void startParentActivity(Bundle extras) {
        if (currentInstance == null) {
            Intent intent = new Intent(AudiobooksApp.getAppInstance(), ParentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (extras != null) {
                intent.putExtras(extras);
            }
            AudiobooksApp.getAppInstance().startActivity(intent);
            return;
        }
        Intent intent = new Intent(currentInstance, ParentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (extras != null) {
            intent.putExtras(extras);
        }
        currentInstance.startActivity(intent);
    }

    /**
     * Marks the app offline and shows the long toast only when asked and while the activity is
     * running. It then hides featured, browse, login, signup and logout and switches to Your
     * Books.
     */
    private void activateOfflineMode(boolean showToast) {
        onlineMode = false;
        L.iT("TJNET", "activateOfflineMode");
        if (ParentActivity.getCurrentInstance() != null && activityRunning) {
            if (showToast) {
                Toast.makeText(
                    this,
                    "The Audiobooks.com application requires a network connection to browse or stream books. Until you reconnect, the app can only play books that have been downloaded to this device. \n\n Connect to a network to restore full functionality",
                    Toast.LENGTH_LONG).show();
            }
        }
        if (activityStopped) {
            return; // Drop out to avoid a force close.
        }
        findViewById(R.id.featured_menu_item).setVisibility(LinearLayout.GONE);
        findViewById(R.id.browse_menu_item).setVisibility(LinearLayout.GONE);
        findViewById(R.id.menu_login).setVisibility(LinearLayout.GONE);
        findViewById(R.id.menu_signup).setVisibility(LinearLayout.GONE);
        findViewById(R.id.menu_logout).setVisibility(LinearLayout.GONE);
        // displayYourBooks calls setMenu(MYBOOKS) first, so addFragment treats this as a menu
        // switch.
        displayYourBooks(false);
    }

    /**
     * Marks the app online and shows featured and browse again, plus either login and signup or
     * logout depending on the login state. Unlike activateOfflineMode, it does not change the
     * screen on display.
     */
    private void activateOnlineMode(boolean showToast) {
        onlineMode = true;
        L.iT("TJNET", "activateOnlineMode");
        if (ParentActivity.getCurrentInstance() != null && activityRunning) {
            if (showToast) {
                Toast.makeText(this, "Internet connection working, switching to online mode",
                    Toast.LENGTH_LONG).show();
            }
        }

        findViewById(R.id.featured_menu_item).setVisibility(LinearLayout.VISIBLE);
        findViewById(R.id.browse_menu_item).setVisibility(LinearLayout.VISIBLE);
        if (!AudiobooksApp.getAppInstance().isLoggedIn()) {
            findViewById(R.id.menu_login).setVisibility(LinearLayout.VISIBLE);
            findViewById(R.id.menu_signup).setVisibility(LinearLayout.VISIBLE);
        } else {
            findViewById(R.id.menu_logout).setVisibility(LinearLayout.VISIBLE);
        }

    }

    /**
     * Shows a dismissable dialog over the live activity; onResume calls this and then finishes the
     * activity.
     */
    private void displayExternalStorageError() {
        if (getCurrentInstance() != null) {
            DialogCreator.createDismissableDialog(getCurrentInstance(),
                getString(R.string.error_sd_card_required_title),
                getString(R.string.error_sd_card_required_message));
        }
    }

    /**
     * Reuses the featured fragment while it is still softly reachable, otherwise builds a new one.
     * A null reference left by clearFragmentReferences is handled the same way as a cleared one.
     */
    private FeaturedBooksFragment getFeaturedBooksFragment() {
        if (featuredBooksFragmentReference != null && featuredBooksFragmentReference.get() != null) {
            return featuredBooksFragmentReference.get();
        }
        featuredBooksFragmentReference = new SoftReference<FeaturedBooksFragment>(FeaturedBooksFragment.newInstance());
        return featuredBooksFragmentReference.get();
    }

    /**
     * Returns the last search fragment made by performSearch while it is still reachable, or null.
     * Unlike the other getters, it never builds one.
     */
    private SearchFragment getSearchFragment() {
        if (searchFragmentReference != null && searchFragmentReference.get() != null) {
            return searchFragmentReference.get();
        }
        return null;
    }

    /**
     * Slides the toolbar container up by its own height over 180 ms. The height is read on first
     * use because a view measures 0 before layout; with a 112-pixel toolbar, y animates from 0 to
     * -112.
     */
    private void hideToolBar() {
        if (!isToolBarShowing) {
            return;
        }
        if (toolbarHeight == 0) {
            toolbarHeight = toolbar.getHeight();
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(toolbar_container, "y", 0, -toolbarHeight);
        animator.setDuration(180);
        animator.addListener(new AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The flag changes only at the end, so a call made during the animation still sees
                // the toolbar as showing.
                isToolBarShowing = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * The reverse of hideToolBar: y animates from -toolbarHeight back to 0 over 180 ms, and
     * isToolBarShowing becomes true when the animation ends.
     */
    private void showToolBar() {
        if (isToolBarShowing) {
            return;
        }
        if (toolbarHeight == 0) {
            toolbarHeight = toolbar.getHeight();
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(toolbar_container, "y", -toolbarHeight, 0);
        animator.setDuration(180);
        animator.addListener(new AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isToolBarShowing = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Builds the drawer toggle and the unread badge. It is called from onCreate, onResume and the
     * unread-messages broadcast, and each call replaces the drawer listener with a fresh toggle.
     * On open the toolbar shows the app name and the keyboard is hidden from the search field; on
     * close the screen's title and subtitle return.
     */
    private void initMenu() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mMenuLayout = (ScrollView) findViewById(R.id.menu_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                getSupportActionBar().setSubtitle(mSubTitle);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(R.string.app_name);
                getSupportActionBar().setSubtitle(null);
                InputMethodManager imm = (InputMethodManager) ParentActivity.getCurrentInstance()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mTextSearchView != null) {
                    imm.hideSoftInputFromWindow(mTextSearchView.getWindowToken(), 0);
                }
            }
        };
        // syncState aligns the toggle's indicator with whether the drawer is open.
        mDrawerToggle.syncState();
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        unreadMessagesTextView = (CustomFontTextView) findViewById(R.id.unread_messages);
        // The unread count is the size of the customer's message list fetched with arguments 0, 0.
        // With no messages the badge is hidden; otherwise it shows the number, so three messages
        // show "3".
        mNumUnreadMessages = DatabaseHandler.getMessagesForCustomer(
            AudiobooksApp.getAppInstance().getCustomerId(), 0, 0).size();
        if (mNumUnreadMessages == 0) {
            unreadMessagesTextView.setVisibility(View.GONE);
        } else {
            unreadMessagesTextView.setVisibility(View.VISIBLE);
            unreadMessagesTextView.setText("" + mNumUnreadMessages);
        }
        unreadMessagesTextView.setText("" + DatabaseHandler.getMessagesForCustomer(
            AudiobooksApp.getAppInstance().getCustomerId(), 0, 0).size());
    }

    /**
     * Commits its own transaction and returns the identifier that FragmentTransaction.commit gives
     * back.
     */
    private int removeFragment(AudiobooksFragment frag) {
        return getFragmentManager().beginTransaction().remove(frag).commit();
    }

    /**
     * Attaches the fragment whose tag is on top of the stack. The stack must not be empty, since
     * peek on an empty Stack throws EmptyStackException.
     */
    private void showFragment(Stack<String> stack, FragmentTransaction transaction) {
        String tag = stack.peek();
        transaction.attach(getFragmentManager().findFragmentByTag(tag));
    }

    /**
     * Performs the stack half of a navigation inside the caller's transaction: it names the entry,
     * adds or reattaches the fragment, optionally drops the entry beneath, pushes the tag and
     * records currentFragment. It also lowers menuSelectRequest and isNewSearch, so the outer
     * addFragment must read both before calling here.
     */
    private void addFragment(AudiobooksFragment frag, String tag, Stack<String> stack,
        FragmentTransaction transaction, boolean newEntry, boolean attached) {
        menuSelectRequest = false;
        isNewSearch = false;
        // A null tag becomes the empty string.
        String id = tag;
        if (id == null) {
            id = "";
        }
        String entryId = id;
        // Tags containing a menu root name (FEATURED, BROWSE, MYBOOKS or SEARCH) stay as given, so
        // findFragmentByTag with that name finds the root later. Any other tag gets "_" and a
        // random UUID appended, so the same screen can sit in the FragmentManager twice. A null
        // tag becomes "_" followed by the UUID, and "MESSAGE_LIST" becomes "MESSAGE_LIST_"
        // followed by one.
        if (!(id.contains(MenuType.FEATURED.toString())
            || id.contains(MenuType.BROWSE.toString())
            || id.contains(MenuType.MYBOOKS.toString()) || id
            .contains(MenuType.SEARCH.toString()))) {
            entryId = id + "_" + UUID.randomUUID().toString();
        }
        // A reused entry keeps the plain tag, whatever the check above produced.
        if (!newEntry) {
            entryId = id;
        }

        // Add the fragment
        if (attached) {
            // attached means the fragment is already known to the FragmentManager but detached, so
            // it is attached again instead of being added a second time.
            transaction.attach(frag);
        } else {
            transaction.add(R.id.main_fragment_container, frag, entryId);
        }
        // A fragment that asks for it replaces the entry beneath: that tag is popped and its
        // fragment removed in the same transaction before the new tag is pushed, so Back skips the
        // old screen. A details page opened for another abridgment thus replaces the first details
        // page instead of stacking on it.
        if (frag.getRemovePreviousFragmentFromBackStack() && !stack.isEmpty()) {
            final String str = stack.pop();
            transaction.remove(getFragmentManager().findFragmentByTag(str));
        }
        stack.push(entryId);

        // currentFragment follows the pushed fragment before the transaction is committed.
        currentFragment = frag;
    }

    /**
     * The full navigation. It resets sorting, closes the drawers and the search field, highlights
     * the drawer entry and logs the screen. It then builds a single transaction that hides the old
     * screen and shows the new one, and commits it. The branches below depend on menuSelectRequest
     * and isNewSearch, which setMenu and performSearch set just before calling here.
     */
    private void addFragment(AudiobooksFragment frag, String tag, boolean addToStack) {
        // Each navigation starts from the default sort, so a new list does not inherit the last
        // list's choice.
        resetCurrentSort();
        hideSortMode();
        closeMenuDrawer();
        closePlayerDrawer();
        setLoggedInMenuItems();
        collapseSearchView();
        highlightMenuItem(frag.menuId);
        hideMoreResults();
        trackScreen(frag.getTitle());
        // Detach, remove and add all go into this one transaction, so they animate together and
        // reach the FragmentManager in one commit.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Entering the search menu through a menu switch first trims its stack down to the bottom
        // entry, removing every search fragment above it.
        if (currentMenu.equals(MenuType.SEARCH.toString())) {
            if (menuSelectRequest) {
                Stack<String> stack = backStacks.get(currentMenu);
                while (stack.size() > 1) {
                    transaction.remove(getFragmentManager().findFragmentByTag(stack.pop()));
                }
            }
        }
        // After setMenu, currentMenu already names the menu being entered, so this is the
        // destination stack.
        Stack<String> stack = backStacks.get(currentMenu);
        transaction.setCustomAnimations(R.animator.fadein, R.animator.fadeout, R.animator.fadein,
            R.animator.fadeout);
        // hide the displayed fragment
        boolean is_First = false;
        // previousMenu is null only before the first menu switch, and that navigation is marked as
        // the first one.
        if (previousMenu == null) {
            previousMenu = currentMenu;
            is_First = true;
        }
        // On a menu switch, the top of the menu being left is detached, which keeps it in the
        // FragmentManager so coming back can attach it again. Without a switch, the current top is
        // detached before a new screen is pushed over it.
        Stack<String> selectedStack = backStacks.get(previousMenu);
        if (selectedStack.size() > 0 && menuSelectRequest) {
            // Checking if we selected another menu before.
            final String str = selectedStack.peek(); // The top menu we have
            // selected before.
            transaction.detach(getFragmentManager().findFragmentByTag(str));
        } else if (!menuSelectRequest && stack.size() > 0) {
            // Detaching the top of the stack we had selected before.
            final String str = stack.peek();
            transaction.detach(getFragmentManager().findFragmentByTag(str));
        }
        // An empty destination stack gets the fragment added as its first entry.
        if (stack == null || stack.size() < 1) {
            // Adding an empty fragment to a new stack.
            addFragment(frag, tag, stack, transaction, true, false);

        } else {

            if (menuSelectRequest) {
                menuSelectRequest = false;
                // Reselecting the menu already in use, or starting a new search, rebuilds the
                // destination stack. Any other switch restores the destination as it was left.
                if (previousMenu.equals(currentMenu) || isNewSearch) {
                    // A new search replaces the whole search stack, also when it comes from another
                    // menu. Every entry is removed from the FragmentManager and the fresh result
                    // fragment becomes the only one.
                    if (isNewSearch) {

                        // adding a new search fragment inside the search stack.

                        // we are cleaning them from the lower value to level 0
                        // in the stack.
                        while (stack.size() > 0) {
                            String str = stack.pop();
                            transaction.remove(getFragmentManager()
                                .findFragmentByTag(str));
                        }
                        stack.clear();
                        // A fragment that is neither added nor detached is new to the
                        // FragmentManager and is added; otherwise it is attached again under its
                        // plain tag.
                        if (!frag.isAdded() && !frag.isDetached()) {
                            addFragment(frag, tag, stack, transaction, false,
                                false);
                        } else {
                            addFragment(frag, tag, stack, transaction, false,
                                true);
                        }
                    } else {

                        // Reselecting a menu that shows only its root returns before the commit,
                        // so the detach built above is discarded and the screen stays as it is.
                        // Tapping Featured while on the Featured root therefore leaves that screen
                        // in place.
                        if (stack.size() == 1)
                            return;

                        // we are cleaning the whole stack.
                        stack.clear();
                        // The very first navigation adds the fragment fresh under a new entry.
                        if (is_First) {
                            addFragment(frag, tag, stack, transaction, true, false);
                        } else {
                            // The same add-or-attach choice as for a new search, except that a
                            // fragment new to the FragmentManager gets a new entry here.
                            if (!frag.isAdded() && !frag.isDetached()) {
                                addFragment(frag, tag, stack, transaction, true, false);
                            } else {
                                addFragment(frag, tag, stack, transaction, false,
                                    true);
                            }
                        }
                    }
                } else {

                    // Returning to a different menu restores the screen where the user left it.
                    // The top tag is popped and pushed back with the fragment found under it,
                    // reattached. The frag passed in is not shown in this case; a new search never
                    // comes here.
                    if (stack.size() < 1) {
                        addFragment(frag, tag, stack, transaction, true, false);
                    } else {
                        String topTag = stack.pop();
                        final AudiobooksFragment f = (AudiobooksFragment) getFragmentManager()
                            .findFragmentByTag(topTag);
                        addFragment(f, topTag, stack, transaction, false, true);
                    }
                }

            } else {

                // A screen opened within the current menu is pushed as a new entry on top.
                addFragment(frag, tag, stack, transaction, true, false);
            }
        }

        // commit schedules the change; the tag stacks above already reflect it before the
        // FragmentManager applies it.
        transaction.commit();

    }

    public void activateSubscription(View view) {
    }

    /**
     * Stores the category without opening anything.
     */
    public void actuallySetBookGenreId(int mBookListCategoryID) {
        this.mBookListCategoryID = mBookListCategoryID;
    }

    /**
     * Replaces the container contents and adds one platform back-stack entry, so
     * getBackStackEntryCount becomes non-zero. addFragmentOld and addMessageFragment use that
     * count to tell the first screen from later ones, and onCreate skips the start page when a
     * restored activity still has entries.
     */
    public void addFirstFragment(AudiobooksFragment frag, String tag, boolean addToStack) {
        getFragmentManager().beginTransaction().setCustomAnimations(R.animator.fadein, R.animator.fadeout)
            .replace(R.id.main_fragment_container, frag, tag).addToBackStack("").commit();
    }

    /**
     * Opens frag within the current menu with no tag, which the inner addFragment turns into a
     * unique entry.
     */
    public void addFragment(AudiobooksFragment frag) {
        addFragment(frag, null);
    }

    public void addFragment(AudiobooksFragment frag, String tag) {
        addFragment(frag, tag, true);
    }

    // old method used, keeping for backup purposes
    public void addFragmentOld(final AudiobooksFragment frag, final String tag, boolean addToStack) {
        // Uses the platform back stack instead of backStacks. The first screen goes through
        // addFirstFragment. Later screens are replaced from a posted runnable with
        // commitAllowingStateLoss, so the transaction runs after the current message and does not
        // throw if state was already saved.
        try {
            setTitle(frag.getTitle());
            closeMenuDrawer();
            closePlayerDrawer();
            setLoggedInMenuItems();
            collapseSearchView();
            highlightMenuItem(frag.menuId);
            final FragmentManager fm = getFragmentManager();
            hideMoreResults();

            trackScreen(frag.getTitle());
            // If it is the first fragment to be added, also add it to the back
            // stack
            if (fm.getBackStackEntryCount() == 0) {
                addFirstFragment(frag, tag, addToStack);
                return;
            } else {
                new Handler().postDelayed(new Runnable() {

                    @SuppressLint("NewApi")
                    @Override
                    public void run() {

                        // Open the fragment
                        try {

                            fm.beginTransaction().setCustomAnimations(R.animator.fadein,
                                R.animator.fadeout, R.animator.fadein, R.animator.fadeout).replace(
                                R.id.main_fragment_container, frag, tag).addToBackStack(tag).commitAllowingStateLoss();
                        } catch (Exception ex) {
                            // no op
                        }

                    }
                }, 0);

            }

            // currentFragment changes here, before the posted replacement has run.
            currentFragment = frag;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the menu in a one-element array; invalidateOptionsMenu makes the platform call
     * onCreateOptionsMenu again.
     */
    public void addMenu(Menu menu) {
        this.menuItems = new Menu[1];
        this.menuItems[0] = menu;
        invalidateOptionsMenu();
    }

    /**
     * Shows a message screen through the platform back stack rather than backStacks. Passing the
     * fragment already on screen updates the title, drawers and login items and then returns
     * without a transaction. With addToStack false, the replacement leaves no back-stack entry.
     */
    public void addMessageFragment(AudiobooksFragment frag, String tag, boolean addToStack) {
        try {
            setTitle(frag.getTitle());
            closeMenuDrawer();
            closePlayerDrawer();
            setLoggedInMenuItems();
            if (currentFragment == frag) {
                return;
            }
            collapseSearchView();
            highlightMenuItem(frag.menuId);
            final FragmentManager fm = getFragmentManager();
            hideMoreResults();
            if (fm.getBackStackEntryCount() == 0) {
                addFirstFragment(frag, tag, addToStack);
                return;
            } else {
                if (addToStack) {
                    fm.beginTransaction().setCustomAnimations(R.animator.fadein, R.animator.fadeout)
                        .replace(R.id.main_fragment_container, frag, tag).addToBackStack(tag).commit();
                } else {
                    fm.beginTransaction().setCustomAnimations(R.animator.fadein, R.animator.fadeout)
                        .replace(R.id.main_fragment_container, frag, tag).commit();
                }
            }
            currentFragment = frag;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts overlapping loads. Two starts make 2, and one end leaves 1 with the indicator still
     * showing; the second end reaches 0 and hides it. An end with nothing counted would reach -1
     * and is set back to 0. Every call that leaves the count positive restarts the 15-second
     * timeout.
     */
    public boolean addProgressBarIndetermineStatus(boolean loading) {
        if (loading) {
            progressBarIndeterminateCount++;
        } else {
            progressBarIndeterminateCount--;
        }
        if (progressBarIndeterminateCount > 0) {
            handler.removeCallbacks(runnableCancelProgressBarVisibility);
            handler.postDelayed(runnableCancelProgressBarVisibility, 15000);
            setProgressBarIndeterminateVisibility(true);
        } else {
            progressBarIndeterminateCount = 0;
            setProgressBarIndeterminateVisibility(false);
        }
        return progressBarIndeterminateCount > 0;
    }

    /**
     * Both skip buttons leave the skip length to MediaPlayerService.
     */
    public void back_click(View view) {
        MediaPlayerService.skipBackward();
    }

    /**
     * setMenu comes before the display call so addFragment sees a menu switch, as in the other
     * drawer handlers that switch menus.
     */
    public void browseMenuClick(View view) {
        setMenu(MenuType.BROWSE);
        displayBrowseFragment();
    }

    public void btnFreeTrial_click(View view) {
        displaySignupPage();
    }

    /**
     * When logged in, asks for confirmation and logs out through app.logout when the positive
     * button fires for the "logout" tag given to the dialog. When logged out, opens the login
     * screen instead.
     */
    public void btnLogout_Clicked(View view) {
        if (app.isLoggedIn()) {
            final String title = getString(R.string.confirm_logout_title);
            final String message = getString(R.string.confirm_logout);
            String logout = getString(R.string.menu_navigation_drawer_logout);
            String cancel = getString(R.string.cancel);
            DialogResponder dialogResponder = new DialogResponder() {

                @Override
                public void onDismiss(String tag) {

                }

                @Override
                public void onNegativeEvent(String tag) {

                }

                @Override
                public void onNeutralEvent(String tag) {

                }

                @Override
                public void onPositiveEvent(String tag) {
                    if (tag.equals("logout")) {
                        app.logout();
                    }
                }

            };
            DialogCreator.createChoiceDialog(this, title, message, logout, cancel, dialogResponder, "logout");
        } else {
            displayLoginFragment(false);
        }
    }

    /**
     * Fades the control panel out or in. Any running fade is cancelled first, so quick taps do not
     * queue animations. The hide path sets GONE when the fade ends or is cancelled, then removes
     * the listener: a ViewPropertyAnimator keeps its listener for later animations of the same
     * view and would otherwise hide the panel after the next fade-in.
     */
    public void button_i_click(View view) {
        final View controlPanel = findViewById(R.id.control_panel);
        if (controlPanel != null) {
            controlPanel.animate().cancel();
            if (controlPanel.getVisibility() == View.VISIBLE) {
                controlPanel.animate().alpha(0).setListener(new AnimatorListener() {

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        if (controlPanel == null) {

                            return;
                        }
                        controlPanel.setVisibility(View.GONE);
                        controlPanel.animate().setListener(null);
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        if (controlPanel == null) {

                            return;
                        }
                        controlPanel.setVisibility(View.GONE);
                        controlPanel.animate().setListener(null);

                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {

                    }

                    @Override
                    public void onAnimationStart(Animator arg0) {

                    }

                });

            } else {
                if (controlPanel != null) {
                    // Showing starts from whatever alpha the panel has and makes it visible at
                    // once.
                    controlPanel.animate().alpha(1);
                    controlPanel.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Posts on the activity handler. The runnable re-posts itself, so every call here begins its
     * own repeating chain; onDestroy removes it.
     */
    public void checkDownloads(int delay) {
        // The handler is recreated here if it is null.
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(checkDownloads, delay);
    }

    /**
     * getFeaturedBooksFragment, getMessagesListFragment and displayYourBooks handle a null
     * reference like a cleared one and build a new fragment. The search reference is left as it
     * is.
     */
    public void clearFragmentReferences() {
        featuredBooksFragmentReference = null;
        yourBooksFragmentReference = null;
        messagesListFragmentReference = null;
    }

    /**
     * Requires initMenu to have set mDrawerLayout and mMenuLayout.
     */
    protected void closeMenuDrawer() {
        mDrawerLayout.closeDrawer(mMenuLayout);
    }

    /**
     * A hidden panel stays hidden; an expanded or anchored one collapses to its bar.
     */
    public void closePlayerDrawer() {
        if (slidingLayout != null && slidingLayout.getPanelState() != PanelState.HIDDEN) {
            slidingLayout.setPanelState(PanelState.COLLAPSED);
        }
    }

    /**
     * Undoes showTutorial. It hides the pager and container, lets the adapter release its memory,
     * shows the action bar and status bar again, unlocks the drawer and restores the saved panel
     * state. tutorialAdapter is set only by showTutorial, so that method must have run first.
     */
    public void closeTutorial() {
        showingTutorial = false;

        if (tutorial_container == null)
            tutorial_container = (RelativeLayout) findViewById(R.id.tutorial_container);
        if (tutorial_viewPager == null)
            tutorial_viewPager = (ViewPager) findViewById(R.id.tutorial_viewPager);
        tutorial_viewPager.setVisibility(View.GONE);
        tutorial_viewPager.setEnabled(false);

        tutorialAdapter.freeMemory();
        tutorial_container.setVisibility(View.GONE);

        ParentActivity.this.getSupportActionBar().show();
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        if (panelState != null) {
            slidingLayout.setPanelState(panelState);
        }
        showStatusBar();
    }

    public void collapsePlayer() {
        if (slidingLayout.getPanelState() != PanelState.HIDDEN) {
            slidingLayout.setPanelState(PanelState.COLLAPSED);
        }
    }

    /**
     * Collapsing the search action view fires onMenuItemActionCollapse, which hides the keyboard.
     */
    protected void collapseSearchView() {
        if (mSearchMenuItem != null) {
            MenuItemCompat.collapseActionView(mSearchMenuItem);
        }
    }

    /**
     * The entry is highlighted here before the fragment is added; addFragment highlights it again
     * from currentMenu.
     */
    public void customerServiceMenuClick(View view) {
        setMenu(MenuType.CUSTOMERSERVICE);
        highlightMenuItem(R.id.customer_service_menu_item);
        displayCustomerServiceCentre();
    }

    // Locks the screen to its current orientation
    public void disableRotation() {
        // The configuration gives portrait or landscape, and the display rotation tells the normal
        // direction from the reversed one. A phone held upside down reports portrait with
        // ROTATION_180 and locks to reverse portrait. An undefined orientation locks to landscape.
        int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int orientation = getResources().getConfiguration().orientation;
        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            default:
                break;
        }
        setRequestedOrientation(requestedOrientation);
        // While rotation is locked, the window resizes for the keyboard; enableRotation switches
        // back to panning.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Messages fetched with arguments 1, 1 make up the archive. The tag gets a unique suffix in
     * the inner addFragment, and the screen is pushed onto the current menu's stack.
     */
    public void displayArchivedMessages() {
        addFragment(ArchivedMessagesListFragment.newInstance(
                getString(R.string.archived_messages_title),
                DatabaseHandler.getMessagesForCustomer(AudiobooksApp.getAppInstance().getCustomerId(), 1, 1)),
            "ARCHIVED_LIST", false);
    }

    void displayBookCompleteDialog(final Book book) {
        if (AudiobooksApp.getAppInstance().isLoggedIn()) {

        }
    }

    public void displayBookDetails(Book book) {
        if (book == null) {
            L.toast(getString(R.string.error_loading_book_details));
            L.stacktrace();
        }
        addFragment(BookDetailsFragmentNew.newInstance(book));
    }

    public void displayBookDetailsForAbridgment(Book book) {
        if (book == null) {
            L.toast(getString(R.string.error_loading_book_details));
            L.stacktrace();
        }
        BookDetailsFragmentNew detailsFragment = BookDetailsFragmentNew.newInstance(book);
        // The new details page takes the place of the one under it, so switching between
        // abridgments does not lengthen the stack.
        detailsFragment.setRemovePreviousFragmentFromBackStack(true);
        addFragment(detailsFragment);
    }

    public void displayBookReviewsFragment(Book book) {
        addFragment(BookReviewsFragment.newInstance(book));
    }

    /**
     * -1 asks GenreFragment for the top-level genres. The inner addFragment keeps the BROWSE tag
     * as is, so onGenresUpdated can find this fragment by that name.
     */
    public void displayBrowseFragment() {
        GenreFragment genreFragment = GenreFragment.newInstance(getString(R.string.title_genres),
            -1);
        addFragment(genreFragment, MenuType.BROWSE.toString());
    }

    /**
     * An empty tag gets a unique suffix, so each visit adds a new customer service screen.
     */
    public void displayCustomerServiceCentre() {
        addFragment(new CustomerServiceFragment(), "", false);

    }

    public void displayFeaturedBooks() {
        displayFeaturedBooks(true);
    }

    /**
     * The FEATURED tag stays unchanged so onsettingsUpdated can look the fragment up; the cached
     * instance is reused while it is reachable.
     */
    public void displayFeaturedBooks(boolean addToStack) {
        setMenu(MenuType.FEATURED);
        addFragment(getFeaturedBooksFragment(), MenuType.FEATURED.toString(), addToStack);
    }

    /**
     * Shows the relogin text through displayMessage, as a banner or a toast.
     */
    void displayForcedLogoutDialog() {
        final String message = AudiobooksApp.getStringFromIdentifier("relogin_dialog");
        displayMessage(message);
    }

    public void displayLoginFragment() {
        displayLoginFragment(false);
    }

    /**
     * force also shows the forced-logout message after the login screen is queued.
     */
    public void displayLoginFragment(boolean force) {
        addFragment(LoginFragment.newInstance(force));
        if (force) {
            displayForcedLogoutDialog();
        }
    }

    /**
     * The options are ordered cancel, login, trial, so index 1 opens login and index 2 the signup
     * page; index 0 only closes the dialog.
     */
    public void displayLoginOrSignupPrompt(String title, String message) {
        final String cancel = getString(R.string.cancel);
        final String login = getString(R.string.login);
        final String trial = getString(R.string.start_free_trial);

        ImprovedStyleDialog.DialogListener listener = new DialogListener() {

            @Override
            public boolean onDialogAction(CharSequence dialogTag, int optionSelected,
                                          int allOptionsSelected) {
                if (optionSelected == 1) {
                    displayLoginFragment(false);
                } else if (optionSelected == 2) {
                    displaySignupPage();
                    return false;
                }
                return false;
            }

        };
        CharSequence[] dialogOptions = {cancel, login, trial};
        ImprovedStyleDialog.createMultipleChoiceDialog(this, title, message, dialogOptions, 0,
            listener);
    }

    /**
     * Shows an HTML-formatted banner for 5 seconds unless the player panel is expanded. In that
     * case a custom toast shows the raw text instead.
     */
    public void displayMessage(String message) {
        CustomFontTextView header = (CustomFontTextView) findViewById(R.id.txt_notification);
        if (header != null && slidingLayout.getPanelState() != PanelState.EXPANDED) {
            // A pending hide from an earlier message is cancelled so the newest message gets its
            // full 5000 ms.
            header.removeCallbacks(hideMessage);

            header.setVisibility(View.VISIBLE);
            header.setText(Html.fromHtml(message));
            header.postDelayed(hideMessage, 5000);
            header.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideMessage.run();
                }
            });
        } else {
            // Use a toast message instead
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout, null);
            Toast toast = new Toast(this);
            // Set the message text
            CustomFontTextView txtMessage = (CustomFontTextView) layout.findViewById(R.id.toast_message);
            txtMessage.setText(message);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            // The toast sits at the bottom centre, offset 100 pixels upward.
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
            toast.show();
        }

    }

    /**
     * Reuses the cached message list while it is reachable; otherwise builds one from the
     * customer's messages fetched with arguments -1, 0.
     */
    private MessagesListFragment getMessagesListFragment() {
        if (messagesListFragmentReference != null && messagesListFragmentReference.get() != null) {
            return messagesListFragmentReference.get();
        } else {
            messagesListFragmentReference = new SoftReference<MessagesListFragment>(
                MessagesListFragment.newInstance(
                        getString(R.string.menu_navigationdrawer_no_margin_messages),
                        DatabaseHandler.getMessagesForCustomer(AudiobooksApp.getAppInstance().getCustomerId(), -1, 0)));
            return messagesListFragmentReference.get();
        }
    }

    public void displayMessageCentre() {
        // A list once added keeps its tag, and addFragment gives each entry a new one, so every
        // display gets a new list.
        messagesListFragmentReference = null;
        addFragment(getMessagesListFragment(), "MESSAGE_LIST", false);
    }

    public void displayMessageDetails(Message message) {
        if (message == null) {
            L.toast(getString(R.string.error_loading_book_details));
            L.stacktrace();
        }
        addFragment(MessageDetailsFragment.newInstance(message));
    }

    /**
     * Fades the loading-more banner in and starts the spinner. With 25 results left, the label
     * reads the loading string, then 25, a space and the more-results string.
     */
    public void displayMoreResults(int sizeLeft) {
        final View moreResultsView = findViewById(R.id.layout_loading_more_results);

        CustomFontTextView lbl_loading_results = (CustomFontTextView) findViewById(R.id.txt_loading_results);
        lbl_loading_results.setText(getString(R.string.loading_wihout_dotdotdot)
                + sizeLeft + " " + getString(R.string.more_results));
        moreResultsView.animate().alpha(1).setListener(new AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation) {

                // Visibility is set when the fade starts, so the banner appears from its current
                // alpha.
                moreResultsView.setVisibility(View.VISIBLE);
            }

        }).start();

        final ImageView imgSpinner = (ImageView) findViewById(R.id.img_loading_animation);
        imgSpinner.setImageResource(AudiobooksApp.CURRENT_BRAND.smallSpinnerImage);
        // The rotation set is inflated once and bound to the spinner image; later calls restart
        // the same set.
        if (spinnerRotationSet == null) {
            spinnerRotationSet = (AnimatorSet) AnimatorInflater
                .loadAnimator(AudiobooksApp.getAppInstance(),
                    R.animator.spinner_rotational);
            spinnerRotationSet.setTarget(imgSpinner);
        }
        spinnerRotationSet.start();

    }

    public void displayRefreshMenu() {
        // Do nothing

    }

    /**
     * Guests get a dialog whose options are login then cancel, so index 0 opens the login screen.
     */
    public void displayReviewFragment(Book book) {
        if (AudiobooksApp.getAppInstance().isLoggedIn()) {
            addFragment(ReviewFragment.newInstance(book));
        } else {
            final String title = getString(R.string.login_required_title);
            final String message = getString(R.string.login_required_to_review);
            final String login = getString(R.string.login);
            final String cancel = getString(R.string.cancel);
            ImprovedStyleDialog.DialogListener listener = new DialogListener() {

                @Override
                public boolean onDialogAction(CharSequence dialogTag, int optionSelected,
                                              int allOptionsSelected) {
                    if (optionSelected == 0) {
                        displayLoginFragment(false);
                    }
                    return false;
                }

            };
            CharSequence[] dialogOptions = {login, cancel};
            ImprovedStyleDialog.createMultipleChoiceDialog(this, title, message,
                dialogOptions, 0, listener);

        }
    }

    /**
     * Called when a sample finishes. It refuses unlimited customers who already have more than one
     * book and are sampling a book outside Your Books. It postpones itself while paused. Otherwise
     * it bookmarks the book near the sample's end and asks whether to keep listening.
     */
    void displaySampleDialog(final Book book) {
        L.iT("TJSAMPLE", "displaySampleDialog()");

        if (AudiobooksApp.getAppInstance().isUnlimitedCustomer()
            && YourBookHelper.getBookCount() > 1 && !YourBookHelper.isInYourBooks(book)) {
            final String errorMessage = getString(R.string.unlimited_limit_message);
            Alerts.displayError(errorMessage);
            return;
        }

        // Ensure didn't already display the dialog
        if (mDisplayedSampleDialog) {
            return;
        } else {
            // While paused, only the wish is recorded; onResume calls this method again.
            if (mIsPaused) {
                mShouldDisplaySampleDialog = true;
                mDisplayedSampleDialog = false;
                return;
            }
            // Bookmark just before the end of the sample
            final int skipWhere;
            // Bookmarks five seconds before the end reported by getDurationSeconds, so a
            // 300-second sample is bookmarked at 295. Continuing later starts from that point.
            skipWhere = MediaPlayerService.getDurationSeconds() - 5;
            MediaPlayerService.doBookmark(book, skipWhere);
            mDisplayedSampleDialog = true;
            mShouldDisplaySampleDialog = false;

            int messageId = R.string.liked_sample_message;
            // Logged-in subscribers on the "1 Credit/month" plan get the credit wording when the
            // book is not free.
            if (AudiobooksApp.getAppInstance().isLoggedIn()) {
                if ("1 Credit/month".equalsIgnoreCase(AudiobooksApp.getAppInstance()
                    .getSubscriptionType()) && !book.getIsFree()) {
                    messageId = R.string.liked_sample_message_credit;
                }
            }
            String itemTitles[] = new String[2];
            String continueListeningMessage = getString(R.string.continue_listening);
            String cancelMessage = AudiobooksApp.getAppInstance().getString("back_to_browsing");
            itemTitles[0] = continueListeningMessage;
            itemTitles[1] = cancelMessage;
            // dialogTag is compared with the two option labels; anything else collapses the
            // player.
            ImprovedStyleDialog.DialogListener listener = new DialogListener() {

                @Override
                public boolean onDialogAction(CharSequence dialogTag, int optionSelected,
                                              int allOptionsSelected) {
                    // Playback stops whatever the choice, before the chosen action starts it
                    // again.
                    MediaPlayerService.stopPlayer();
                    if (dialogTag.equals(getString("back_to_browsing"))) {
                        collapsePlayer();
                        return false;
                    } else if (dialogTag.equals(getString(R.string.continue_listening))) {
                        // The checks run in order. Free books are added and play without login.
                        // Guests are sent to login. Purchased books are added and play. Any other
                        // book goes to credit redemption.
                        if (book.getIsFree()) {
                            AudiobooksApp.getAppInstance().addToMyBooks(book);
                            MediaPlayerService.startMediaPlayerService(book, skipWhere, true);
                            return false;
                        }
                        if (!app.isLoggedIn()) {
                            collapsePlayer();
                            displayLoginFragment(false);
                            return false;
                        }
                        if (book.getIsPurchased()) {
                            L.iT("TJMPSTUFF", "1");
                            AudiobooksApp.getAppInstance().addToMyBooks(book);
                            MediaPlayerService.startMediaPlayerService(book, skipWhere, true);
                        } else {
                            L.iT("TJMPSTUFF", "2");
                            MediaPlayerService.redeemCredit(book, null);
                        }
                        return false;
                    } else {
                        collapsePlayer();
                        return false;
                    }
                }

            };
            ImprovedStyleDialog.createMultipleChoiceDialog(this, R.string.liked_sample_title,
                messageId, itemTitles, 0, listener);
        }
    }

    public void displaySettings(View view) {
        addFragment(SettingsFragment.newInstance());
    }

    /**
     * SIGNUP keeps its tag, and the screen is a BrowserFragment.
     */
    public void displaySignupPage() {
        setMenu(MenuType.SIGNUP);
        addFragment(BrowserFragment.newInstance(), MenuType.SIGNUP.toString(), false);
    }

    /**
     * Clears the postponed flag and shows at most one sleep dialog. Option index 1 resumes
     * playback, and either choice frees the slot for the next dialog.
     */
    public void displaySleepDialog() {
        mShouldDisplaySleepDialog = false;
        if (mSleepDialog != null) {
            return;
        }
        String title = AudiobooksApp.getStringFromIdentifier("sleeping_title");
        String message = AudiobooksApp.getStringFromIdentifier("sleeping_dialog");
        final String ok = getString(R.string.ok);
        final String resume = getString(R.string.resume);

        DialogListener listener = new DialogListener() {

            @Override
            public boolean onDialogAction(CharSequence dialogTag, int optionSelected,
                                          int allOptionsSelected) {
                // Resume is index 1
                if (optionSelected == 1) {
                    MediaPlayerService.start();
                }
                mSleepDialog = null;
                return false;
            }

        };

        CharSequence[] dialogOptions = {ok, resume};
        mSleepDialog = ImprovedStyleDialog.createMultipleChoiceDialog(this, title, message,
            dialogOptions, 0, listener);
    }

    /**
     * Shows a one-button notice on the live activity; any answer just closes it.
     */
    public void displayTooManyBooksDialog(final Book book, boolean wifiOnly) {
        if (book == null) {
            return;
        }
        final String ok = AudiobooksApp.getAppInstance().getString("ok");
        final ParentActivity theActivity = ParentActivity.getCurrentInstance();
        String title;
        String message;
        title = AudiobooksApp.getAppInstance().getString("maximum_two_books_title");
        message = AudiobooksApp.getAppInstance().getString("maximum_two_books_dialog");

        DialogListener listener = new DialogListener() {

            @Override
            public boolean onDialogAction(CharSequence dialogTag, int optionSelected,
                                          int allOptionsSelected) {
                return false;
            }
        };
        String[] dialogOptions = {ok};
        ImprovedStyleDialog.createMultipleChoiceDialog(theActivity, title, message, dialogOptions, 4, listener);
    }

    /**
     * Reuses the cached Your Books fragment while it is reachable; MYBOOKS keeps its tag.
     */
    public void displayYourBooks(boolean addToStack) {
        setMenu(MenuType.MYBOOKS);
        if (yourBooksFragmentReference == null || yourBooksFragmentReference.get() == null)
            yourBooksFragmentReference = new SoftReference<YourBooksFragment>(
                YourBooksFragment.newInstance());
        addFragment(yourBooksFragmentReference.get(), MenuType.MYBOOKS.toString(), addToStack);
    }

    /**
     * Returns control of orientation to the system and sets the keyboard back to panning, undoing
     * disableRotation.
     */
    public void enableRotation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    public void expandPlayer() {
        slidingLayout.setPanelState(PanelState.EXPANDED);
    }

    public void featuredMenuClick(View view) {
        displayFeaturedBooks();
    }

    /**
     * Does nothing while MySpinServerSDK reports a connection; otherwise the toolbar comes back
     * and the panel hides.
     */
    public void forceHidePlayer() {
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            return;
        }
        L.iT("TJDRAWER", "show() 6");
        showToolBar();
        slidingLayout.setPanelState(PanelState.HIDDEN);
    }

    public void forward_click(View view) {
        MediaPlayerService.skipForward();
    }

    public Drawable getBackgroundBlurDrawable() {
        final ImageView imgBackground = (ImageView) findViewById(R.id.background_image);
        if (imgBackground != null) {
            return imgBackground.getDrawable();
        }
        return null;
    }

    /**
     * Falls back to a lookup when init has not stored the view yet.
     */
    public ImageView getBlurCover() {
        if (blur_cover != null) {
            return blur_cover;
        } else {
            return (ImageView) findViewById(R.id.blur_cover);
        }
    }

    /**
     * The index must be valid for the lists that onResume fills.
     */
    public String getCurrentBrowseSortTitle() {
        return serverSortOptionsBrowseLabels.get((currentSortBrowseOption));
    }

    public String getCurrentSearchSortTitle() {
        return serverSortOptionsSearchLabels.get((currentSortSearchOption));
    }

    /**
     * Returns the first browse sort id, not the one flagged isDefault. With the fallback list that
     * is "1", while the default index points at "4".
     */
    public String getDefaultSortMode() {
        if (serverSortOptionsBrowseSortIds != null) {
            return serverSortOptionsBrowseSortIds.get(0);

        } else {
            return "1";
        }
    }

    public int getGenreid() {
        return genreId;
    }

    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }

    public MediaPlayerFragment getMediaPlayerFragment() {
        return mediaPlayerFragment;
    }

    public int getNumUnreadMessages() {
        return mNumUnreadMessages;
    }

    /**
     * Display width in pixels from Display.getSize.
     */
    public int getScreenWidth() {
        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Looks a string up by name through AudiobooksApp, unlike getString(int), which reads an
     * Android resource.
     */
    public String getString(String name) {
        return AudiobooksApp.getStringFromIdentifier(name);
    }

    /**
     * Returns null when the soft reference was cleared.
     */
    public YourBooksFragment getYourBooksFragment() {
        return yourBooksFragmentReference.get();
    }

    public ImageView get_now_playing_button() {
        return now_playing_button;
    }

    public RelativeLayout get_now_playing_include() {
        return now_playing_include;
    }

    /**
     * Ends the spinner and fades the loading-more banner out, setting it GONE when the fade ends
     * or is cancelled. A banner that is not visible is left alone.
     */
    public void hideMoreResults() {
        final LinearLayout moreResultsView = (LinearLayout) findViewById(R.id.layout_loading_more_results);
        if (moreResultsView != null && moreResultsView.getVisibility() == View.VISIBLE) {

            spinnerRotationSet.end();
            ViewPropertyAnimator properties = moreResultsView
                .animate()
                .alpha(0)
                .setListener(
                    new AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animator) {

                            moreResultsView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                            moreResultsView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }

                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                    });
            properties.start();
        }
    }

    /**
     * Hides the panel, brings the toolbar back and marks the player as hidden for the panel
     * listener.
     */
    public void hidePlayer() {
        slidingLayout.setPanelState(PanelState.HIDDEN);
        L.iT("TJDRAWER", "show() 5");
        showToolBar();
        mHidePlayer = true;
    }

    public void hideSortMode() {
        L.iT("TJSORTBAR", "hideSortMode");
        mSortLayout.setVisibility(View.GONE);
    }

    /**
     * Below Jelly Bean, the window full-screen flag hides the status bar. From Jelly Bean on, the
     * current flags are saved and View.INVISIBLE is set as the system UI visibility; its value 4
     * is the same bit as SYSTEM_UI_FLAG_FULLSCREEN.
     */
    public void hideStatusBar() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            View decorView = getWindow().getDecorView();
            SYSTEMUIVISIBLITY = decorView.getSystemUiVisibility();
            decorView.setSystemUiVisibility(View.INVISIBLE);
        }
    }

    // Method to hide the keyboard
    public void hideTheKeyboard() {
        // Tries three ways in turn, each in its own try so a failure does not stop the next: the
        // focused view's window with HIDE_NOT_ALWAYS, the decor view's window through the
        // application's input manager, then the focused view again. With nothing focused, the
        // first call throws a NullPointerException that is swallowed, and the decor view attempt
        // still runs.
        InputMethodManager imm;

        try {
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            // No op
        }
        try {
            imm = (InputMethodManager) AudiobooksApp.getAppInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        } catch (Exception e) {

            // No op
        }
        try {

            // Check if no view has focus:
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            // No op
        }
    }

    /**
     * Repaints the drawer. While online, login, signup and logout visibility follow the login
     * state. Every icon is reset to grey, then the entry for currentMenu is selected. For
     * FEATURED, BROWSE, SIGNUP, LOGIN, MYBOOKS, SETTINGS and CUSTOMERSERVICE, the argument is
     * replaced by that menu's entry; for other menus, such as SEARCH, the argument stands.
     * currentMenu must be non-null.
     */
    public void highlightMenuItem(int newMenuItem) {
        /** Make sure the menu items look right */
        if (onlineMode) {
            if (menu_login != null) {
                if (AudiobooksApp.getAppInstance().isLoggedIn()) {
                    menu_login.setVisibility(LinearLayout.GONE);
                    menu_signup.setVisibility(LinearLayout.GONE);
                    menu_logout.setVisibility(LinearLayout.VISIBLE);
                } else {
                    menu_logout.setVisibility(LinearLayout.GONE);
                    menu_login.setVisibility(LinearLayout.VISIBLE);
                    menu_signup.setVisibility(LinearLayout.VISIBLE);
                }
            } else {
                L.debugToast("No LOGIN?");
            }
        }

        setMenuItemToGrey();
        L.iT("TJHIGH", "currentMenu = " + currentMenu);
        if (currentMenu.equals(MenuType.FEATURED.toString())) {
            newMenuItem = R.id.featured_menu_item;
        }
        if (currentMenu.equals(MenuType.BROWSE.toString())) {

            newMenuItem = R.id.browse_menu_item;
        }
        if (currentMenu.equals(MenuType.SIGNUP.toString())) {

            newMenuItem = R.id.menu_signup;
        }
        if (currentMenu.equals(MenuType.LOGIN.toString())) {

            newMenuItem = R.id.menu_login;
        }

        if (currentMenu.equals(MenuType.MYBOOKS.toString())) {
            newMenuItem = R.id.your_books_menu_item;
        }
        if (currentMenu.equals(MenuType.SETTINGS.toString())) {
            newMenuItem = R.id.settings_menu_item;
        }
        if (currentMenu.equals(MenuType.CUSTOMERSERVICE.toString())) {
            newMenuItem = R.id.customer_service_menu_item;
        }

        // The views are loaded on demand the first time.
        if (menuViewsList.size() < 1) {
            loadMenuViews();
        }
        for (int i = 0; i < arrayMenuItems.length; i++) {
            View v = menuViewsList.get(i);

            if (v != null) {
                // The matching entry gets the brand's selection background and its active icon;
                // every other entry gets the plain selector.
                if (arrayMenuItems[i] == newMenuItem) {
                    v.setBackgroundResource(AudiobooksApp.CURRENT_BRAND.slideDrawerSelectionImage);
                    L.iT("TJMENU", "i = " + i);
                    switch (newMenuItem) {
                        case R.id.featured_menu_item:
                            menu_image_featured.setImageResource(R.drawable.icon_featured_active);
                            break;
                        case R.id.browse_menu_item:
                            menu_image_browse.setImageResource(R.drawable.icon_browse_active);
                            break;
                        case R.id.your_books_menu_item:
                            menu_image_mybooks.setImageResource(R.drawable.icon_mybooks_active);
                            break;
                        case R.id.menu_signup:
                            menu_image_signup.setImageResource(R.drawable.icon_signup_active);
                            break;
                        case R.id.menu_login:
                            menu_image_login.setImageResource(R.drawable.icon_login_active);
                            break;
                        case R.id.settings_menu_item:
                            menu_image_options.setImageResource(R.drawable.icon_options_active);
                            break;
                        case R.id.customer_service_menu_item:
                            menu_image_customer_service.setImageResource(R.drawable.icon_customerservice_active);
                            break;
                        case R.id.messages_menu_item:
                            message_icon.setImageResource(R.drawable.icon_messages_active);
                            break;
                        default:
                            break;
                    }
                } else {
                    v.setBackgroundResource(R.drawable.new_general_selector_navmenu);

                }

            }

        }
    }

    /**
     * Subclass setup with a layout id. The gesture detector's listener returns false for every
     * gesture, so it consumes nothing. Login rows are shown or hidden by login state, and the
     * drawer opens on its own during the first two calls.
     */
    protected void init(int layoutId) {
        mainLayoutId = layoutId;
        mNowPlayingGestureDetector = new GestureDetector(this,
            new GestureDetector.OnGestureListener() {

                public boolean onDown(MotionEvent e) {
                    return false;
                }

                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                       float velocityY) {
                    return false;
                }

                public void onLongPress(MotionEvent e) {
                }

                public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                        float distanceX, float distanceY) {
                    return false;
                }

                public void onShowPress(MotionEvent e) {
                }

                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }
            });
        if (findViewById(R.id.menu_login) != null) {
            if (AudiobooksApp.getAppInstance().isLoggedIn()) {
                findViewById(R.id.menu_login).setVisibility(LinearLayout.GONE);
                findViewById(R.id.menu_signup).setVisibility(LinearLayout.GONE);
            } else {
                findViewById(R.id.menu_logout).setVisibility(LinearLayout.GONE);
            }
        }
        blur_cover = (ImageView) findViewById(R.id.blur_cover);
        if (menuId > 0) {
            findViewById(menuId).setBackgroundResource(
                AudiobooksApp.CURRENT_BRAND.slideDrawerSelectionImage);
        }

        // Ensure we show the menu enough times
        int numOpens = AudiobooksApp.getAppInstance().getIntPreference("numMenuOpens");
        // numMenuOpens counts automatic openings: 0 opens the drawer and stores 1, 1 opens it and
        // stores 2, and from 2 on the drawer stays closed.
        if (numOpens < 2) {
            openMenuDrawer(true);
            AudiobooksApp.getAppInstance().setIntPreference("numMenuOpens", numOpens + 1);
        }
    }

    public boolean isPlayerVisible() {
        if (slidingLayout.getPanelState() != PanelState.HIDDEN) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * setMenuItemToGrey loads these while the featured icon is still null.
     */
    void loadMenuIconViews() {
        menu_image_featured = (ImageView) findViewById(R.id.menu_image_featured);
        menu_image_browse = (ImageView) findViewById(R.id.menu_image_browse);

        menu_image_signup = (ImageView) findViewById(R.id.menu_image_signup);
        menu_image_login = (ImageView) findViewById(R.id.menu_image_login);
        menu_image_logout = (ImageView) findViewById(R.id.menu_image_logout);

        menu_image_mybooks = (ImageView) findViewById(R.id.menu_image_mybooks);
        menu_image_options = (ImageView) findViewById(R.id.menu_image_options);
        menu_image_customer_service = (ImageView) findViewById(R.id.menu_image_customer_service);
        message_icon = (ImageView) findViewById(R.id.message_icon);
    }

    void loadMenuViews() {
        featured_menu_item = (LinearLayout) findViewById(R.id.featured_menu_item);
        browse_menu_item = (LinearLayout) findViewById(R.id.browse_menu_item);
        menu_signup = (LinearLayout) findViewById(R.id.menu_signup);
        menu_login = (LinearLayout) findViewById(R.id.menu_login);
        menu_logout = (LinearLayout) findViewById(R.id.menu_logout);
        your_books_menu_item = (LinearLayout) findViewById(R.id.your_books_menu_item);
        settings_menu_item = (LinearLayout) findViewById(R.id.settings_menu_item);
        customer_service_menu_item = (LinearLayout) findViewById(R.id.customer_service_menu_item);
        // Builds a fresh list each time, in the order of arrayMenuItems.
        menuViewsList = new ArrayList<View>();
        menuViewsList.add(your_books_menu_item);// 0
        menuViewsList.add(featured_menu_item);// 1
        menuViewsList.add(settings_menu_item);// 2
        menuViewsList.add(customer_service_menu_item);// 3
        menuViewsList.add(browse_menu_item);// 4
        menuViewsList.add(menu_login);// 5
        menuViewsList.add(menu_logout);// 6
        menuViewsList.add(menu_signup);// 7
    }

    public void login(View view) {
        displayLoginFragment();
    }

    /**
     * When logged in, confirms with OK first, and on OK clears the badge and logs out with the
     * argument true. When logged out, switches to the LOGIN menu and opens the login screen.
     */
    public void logoutMenuClick(View view) {

        if (AudiobooksApp.getAppInstance().isLoggedIn()) {
            String title = AudiobooksApp.getStringFromIdentifier("confirm_logout_title");
            String message = AudiobooksApp.getStringFromIdentifier("confirm_logout");
            final String ok = getString(R.string.ok);
            final String cancel = getString(R.string.cancel);
            DialogListener listener = new DialogListener() {

                @Override
                public boolean onDialogAction(CharSequence dialogTag, int optionSelected,
                                              int allOptionsSelected) {
                    if (optionSelected == 0) {
                        unreadMessagesTextView.setVisibility(View.GONE);
                        mNumUnreadMessages = 0;
                        AudiobooksApp.getAppInstance().logout(true);
                    }
                    return false;
                }
            };
            CharSequence[] dialogOptions = {ok, cancel};
            ImprovedStyleDialog.createMultipleChoiceDialog(this, title, message, dialogOptions,
                0, listener);
        } else {
            setMenu(ParentActivity.MenuType.LOGIN);
            displayLoginFragment();
        }
    }

    /**
     * There is no setMenu call, so the message centre is pushed onto the current menu's stack.
     */
    public void messagesMenuClick(View view) {
        highlightMenuItem(R.id.messages_menu_item);
        displayMessageCentre();
    }

    public void modifiedYourBooks(Book modifiedBook, boolean purchased) {
        if (currentFragment != null) {
            currentFragment.modifiedYourBooks(modifiedBook, purchased);
        }
    }

    /**
     * Connectivity changes switch modes with a toast, unlike onResume, which switches silently.
     */
    public void networkStatusUpdate(boolean connected) {
        if (!connected) {
            activateOfflineMode(true);
        } else {
            activateOnlineMode(true);
        }
    }

    public void nowPlayingClick(View view) {
        if (slidingLayout.getPanelState() == PanelState.EXPANDED) {
            closePlayerDrawer();
        } else {
            openPlayerDrawer();
        }
    }

    @Override
    public void onAttachFragment(Fragment f) {
        L.d("attachign fragment: " + f);
        super.onAttachFragment(f);
    }

    /**
     * Back closes things in order: the drawer, then an expanded player, then the top screen of the
     * current menu. On a menu's root, a first press only shows a toast, and a second press within
     * 2000 ms goes to the platform's default Back handling.
     */
    @Override
    public void onBackPressed() {
        hideMoreResults();
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(mMenuLayout)) {
                closeMenuDrawer();
                return;
            }
        }
        if (slidingLayout != null) {
            if (slidingLayout.getPanelState() == PanelState.EXPANDED) {

                collapsePlayer();
                return;
            }
        }
        Stack<String> stack = backStacks.get(currentMenu);
        String tagBackStack = null;
        if (stack.size() < 2) {

            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click Back again to exit the application",Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;

                }
            }, 2000);
            return;

        } else if (stack.size() > 1) {
            // The popped fragment is removed from the FragmentManager and the new top attached in
            // one transaction, so returning to that screen later means building it again.
            tagBackStack = stack.pop();
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment fragment = getFragmentManager().findFragmentByTag(tagBackStack);
        transaction.setCustomAnimations(R.animator.fadein, R.animator.fadeout, R.animator.fadein, R.animator.fadeout);
        transaction.remove(fragment);
        showFragment(stack, transaction);
        transaction.commit();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * On connection, the phone UI gives way to the head-unit activity. The toolbar slides up, the
     * splash view shows and settings are requested. After SPLASH_TIME_OUT, HMIParentActivity
     * starts with launchedBySplash false and this activity finishes. A disconnect does nothing
     * here.
     */
    @Override
    public void onConnectionStateChanged(boolean isConnected) {
        if (isConnected) {

            L.iT("TJDRAWER", "hide() 5");
            hideToolBar();
            findViewById(R.id.hmi_splash).setVisibility(View.VISIBLE);
            AudiobooksApp.getAppInstance().getSettingsFromServerJLR();
            new Handler()
                .postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(ParentActivity.this, HMIParentActivity.class);
                            Bundle extras = new Bundle();
                            extras.putBoolean("launchedBySplash", false);
                            intent.putExtras(extras);
                            L.iT("TJJLR", "ParentActivity starting HMI Activity");
                            ParentActivity.this.startActivity(intent);
                            ParentActivity.this.finish();
                        }
                    }, SplashActivity.SPLASH_TIME_OUT);
        }
    }

    /**
     * Builds the screen in order: application, analytics, currentInstance, MySpinServerSDK
     * registration, layout and toolbar, drawer, sliding panel and sort bar, then the back stacks
     * (restored or fresh), and finally the start page. mSortLayout must be found before
     * hideSortMode, and backStacks must exist before any addFragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** Getting application context */
        app = (AudiobooksApp) getApplicationContext();

        googleAnalytics = GoogleAnalytics.getInstance(this);

        // Keep reference to the current instance so other activities can try
        // and hoover onto us
        currentInstance = this;

        try {
            MySpinServerSDK.sharedInstance().registerApplication(getApplication());
        } catch (MySpinException e) {
            e.printStackTrace();
        }
        // getTitle here is the activity title, before any screen sets its own.
        trackScreen(getTitle());
        AudiobooksApp.getAppInstance().debugSettings();

        setContentView(R.layout.activity_parent);
        toolbar_container = (LinearLayout) findViewById(R.id.toolbar_container);
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        toolbar.setTitleTextAppearance(this, R.style.ActionBarTitleApperance);
        toolbar.setSubtitleTextAppearance(this, R.style.ActionSubtitleApperance);

        try {
            this.setSupportActionBar(toolbar);
        } catch (Throwable t) {
        }
        try {
            // getHeight returns 0 before layout rather than failing. The theme dimension is read
            // only when this call throws, for example when getSupportActionBar is null.
            actionBarHeight = getSupportActionBar().getHeight();
        } catch (Exception eV) {

            TypedArray styledAttributes = this.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
            actionBarHeight = (int) styledAttributes.getDimension(0, 0);
            styledAttributes.recycle();
        }

        initMenu();
        L.d("The action bar height: " + actionBarHeight);

        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // setSliderListener looks the panel up itself and installs the listener that slides the
        // toolbar.
        setSliderListener();
        mSortLayout = findViewById(R.id.sort_container);
        hideSortMode();

        mSortOptions = findViewById(R.id.sortBtn);
        txtResultsLabel = (CustomFontTextView) findViewById(R.id.txtResultsLabel);

        // Opens the sort chooser. The tag "search", set through setSortMode, selects the search
        // lists; any other tag selects the browse lists.
        mSortOptions.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CharSequence[] sortOptions;
                if (("search").equals(mSortOptions.getTag())) {
                    sortOptions = serverSortOptionsSearchLabels
                        .toArray(new CharSequence[serverSortOptionsSearchLabels.size()]);
                } else {
                    sortOptions = serverSortOptionsBrowseLabels
                        .toArray(new CharSequence[serverSortOptionsBrowseLabels.size()]);
                }

                int currentItem;

                if (("search").equals(mSortOptions.getTag())) {
                    currentItem = currentSortSearchOption;
                } else {
                    currentItem = currentSortBrowseOption;
                }

                L.iT("TJSORT", "currentItem = " + currentItem);
                AlertDialog.Builder builder = new AlertDialog.Builder(ParentActivity.this,
                    R.style.AlertDialogCustom);

                // Choosing an item reruns the screen with that sort. With the fallback lists,
                // "Highest Rated" is browse index 2 and search index 3, both with id "3". Browse
                // reloads the category with remove true so the new list replaces the old one;
                // search reruns mSearchTerm and replaces the search stack.
                builder.setSingleChoiceItems(sortOptions, currentItem,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (("search").equals(mSortOptions.getTag())) {
                                currentSortSearchOption = which;
                                String sortId = serverSortOptionsSearchSortIds.get(which);
                                performSearch(mSearchTerm, sortId);

                            } else {
                                currentSortBrowseOption = which;
                                String sortId = serverSortOptionsBrowseSortIds.get(which);
                                showBooksList(mBookListCategoryID, sortId, mTitle, "", true);
                            }

                            dialog.dismiss();
                        }
                    });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }
        });
        if (savedInstanceState != null) {

            // Restored state; onRestoreInstanceState reads currentMenu and the stacks again later.
            currentMenu = savedInstanceState.getString("currentMenu");
            backStacks = (HashMap<String, Stack<String>>) savedInstanceState
                .getSerializable("stacks");
            mPlayerExpanded = savedInstanceState.getBoolean("playerExpanded", false);

        } else {
            // One empty stack per MenuType.
            backStacks = new HashMap<String, Stack<String>>();
            backStacks.put(MenuType.FEATURED.toString(), new Stack<String>());
            backStacks.put(MenuType.BROWSE.toString(), new Stack<String>());
            backStacks.put(MenuType.MYBOOKS.toString(), new Stack<String>());
            backStacks.put(MenuType.LOGIN.toString(), new Stack<String>());
            backStacks.put(MenuType.LOGOUT.toString(), new Stack<String>());
            backStacks.put(MenuType.SETTINGS.toString(), new Stack<String>());
            backStacks.put(MenuType.CUSTOMERSERVICE.toString(), new Stack<String>());
            backStacks.put(MenuType.SIGNUP.toString(), new Stack<String>());
            backStacks.put(MenuType.SEARCH.toString(), new Stack<String>());
        }
        // Each key is checked after a restore and given an empty stack when it is absent, so later
        // lookups find a stack.
        if ((backStacks.get(MenuType.FEATURED.toString()) == null)
            || !(backStacks.get(MenuType.FEATURED.toString()) instanceof Stack)) {
            backStacks.put(MenuType.FEATURED.toString(), new Stack<String>());
        }
        if ((backStacks.get(MenuType.BROWSE.toString()) == null)
            || !(backStacks.get(MenuType.BROWSE.toString()) instanceof Stack)) {
            backStacks.put(MenuType.BROWSE.toString(), new Stack<String>());
        }
        if ((backStacks.get(MenuType.MYBOOKS.toString()) == null)
            || !(backStacks.get(MenuType.MYBOOKS.toString()) instanceof Stack)) {
            backStacks.put(MenuType.MYBOOKS.toString(), new Stack<String>());
        }
        if ((backStacks.get(MenuType.LOGIN.toString()) == null)
            || !(backStacks.get(MenuType.LOGIN.toString()) instanceof Stack)) {
            backStacks.put(MenuType.LOGIN.toString(), new Stack<String>());
        }
        if ((backStacks.get(MenuType.LOGOUT.toString()) == null)
            || !(backStacks.get(MenuType.LOGIN.toString()) instanceof Stack)) {
            backStacks.put(MenuType.LOGOUT.toString(), new Stack<String>());
        }
        if ((backStacks.get(MenuType.SETTINGS.toString()) == null)
            || !(backStacks.get(MenuType.SETTINGS.toString()) instanceof Stack)) {
            backStacks.put(MenuType.SETTINGS.toString(), new Stack<String>());
        }
        if ((backStacks.get(MenuType.CUSTOMERSERVICE.toString()) == null)
            || !(backStacks.get(MenuType.CUSTOMERSERVICE.toString()) instanceof Stack)) {
            backStacks.put(MenuType.CUSTOMERSERVICE.toString(), new Stack<String>());
        }
        if ((backStacks.get(MenuType.SIGNUP.toString()) == null)
            || !(backStacks.get(MenuType.SIGNUP.toString()) instanceof Stack)) {
            backStacks.put(MenuType.SIGNUP.toString(), new Stack<String>());
        }
        if ((backStacks.get(MenuType.SEARCH.toString()) == null)
            || !(backStacks.get(MenuType.SEARCH.toString()) instanceof Stack)) {
            backStacks.put(MenuType.SEARCH.toString(), new Stack<String>());
        }

        // A player that was expanded before the restart is reopened later by onResume; otherwise
        // the panel starts collapsed here.
        if (mPlayerExpanded == false) {
            slidingLayout.setPanelState(PanelState.COLLAPSED);
        } else {
            L.iT("TJDRAWER", "show() 1");
            this.showToolBar();
        }

        // The home button shows the drawer indicator, and onOptionsItemSelected toggles the drawer
        // for it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setCustomView(R.layout.collapsible_edittext);


        if (savedInstanceState != null) {
            FragmentManager fm = ParentActivity.this.getFragmentManager();
            // A restored activity that still has platform back-stack entries keeps its fragments
            // and stops here. No start page is added, and the download polling is not scheduled
            // from this point.
            if (fm.getBackStackEntryCount() > 0) {
                return;
            }
        }

        // The first download pass runs after 3000 ms, and each pass schedules the next one.
        this.checkDownloads(3000);

        // How the start page is chosen. A "login" extra, as sent by startNewInstance, forces the
        // login screen, a "Search Term" extra, as sent by launchSearch, shows that search, and a
        // notification message with an action opens its details. Otherwise Your Books is shown
        // when the user has books. Featured books are shown only when the network is up and the
        // launch carries STARTUP_SUCCESS; in every other case Your Books is shown.
        boolean launchingWithNewPage = true;
        if (getIntent() != null) {
            String launchFragment = getIntent().getStringExtra("fragment");
            Book bookToShow = getIntent().getParcelableExtra("DisplayCreditRedemption");

            // This will be called when starting fresh.
            if ("login".equals(launchFragment)) {
                setMenu(MenuType.LOGIN);
                displayLoginFragment(true);
                launchingWithNewPage = false;
                // Using our internal startCredit messaging scheme
            } else if (bookToShow != null) {
                // This branch leaves launchingWithNewPage true, so the start page also opens under
                // the redemption dialog.
                ParentActivity.displayCreditRedemption(bookToShow);
            } else if (getIntent().getStringExtra("Search Term") != null) {
                // As launchSearch starts it. The sort options load in onResume, so the search takes
                // the first search sort, "0" (Relevance).
                performSearch(getIntent().getStringExtra("Search Term"), "0");
                launchingWithNewPage = false;
            }
        }

        Bundle extras = getIntent().getExtras();
        L.d("Extras: " + extras);
        L.d("Intent: " + getIntent());

        // A notification whose message has an action opens its details under the MYBOOKS menu; a
        // message without an action falls through to the start page.
        if (extras != null && extras.getParcelable("NOTIFICATION_MESSAGE") != null) {
            L.d("The extras? " + extras + ":"
                + extras.getBoolean("IS_NOTIFICATION_ACTION"));
            Message notificationMessage = (Message) extras.getParcelable("NOTIFICATION_MESSAGE");
            if (notificationMessage != null && notificationMessage.getAction() != null) {
                setMenu(MenuType.MYBOOKS);
                displayMessageDetails(notificationMessage);
                launchingWithNewPage = false;
            }
        }
        // If we are not already starting to another page
        if (launchingWithNewPage) {
            // Check if user has books, if not try to display server
            // data instead
            if (YourBookHelper.getYourBooks() != null && YourBookHelper.getYourBooks().size() > 0) {
                displayYourBooks(false);
            } else {
                if (AudiobooksApp.getAppInstance().isNetworkAvailable() && extras != null
                    && extras.getBoolean("STARTUP_SUCCESS", false)) {
                    displayFeaturedBooks(false);
                } else {
                    displayYourBooks(false);
                }
            }
        }
        // Widget pick intent; it is built but never sent.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        // App ID
        int appId = 2;
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appId);
        ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
        AppWidgetProviderInfo appWidgetProviderInfo = new AppWidgetProviderInfo();
        appWidgetProviderInfo.provider = new ComponentName(getPackageName(), "XXX.YYY");
        appWidgetProviderInfo.label = this.getString(R.string.app_name);
        appWidgetProviderInfo.icon = AudiobooksApp.CURRENT_BRAND.icon;
        customInfo.add(appWidgetProviderInfo);
        intent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
        ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
        Bundle b = new Bundle();
        b.putString("a", "b");
        customExtras.add(b);
        intent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
    }

    /**
     * Adds the search item only while menuIsVisible; otherwise, returning false tells the platform
     * to show no menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        L.iT("TJNEWSORT", "onCreateOptionsMenu");
        if (menuIsVisible) {
            super.onCreateOptionsMenu(menu);

            mSearchMenuItem = menu.add(getString(R.string.search));
            mSearchMenuItem.setIcon(R.drawable.search_icon).setActionView(
                R.layout.collapsible_edittext);
            MenuItemCompat.setOnActionExpandListener(mSearchMenuItem,
                new MenuItemCompat.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // On collapse the keyboard is hidden and focus moves backward from the
                        // search field.
                        L.iT("TJNEWSORT", "onMenuItemActionCollapse");
                        searchMenuItemForCollapse = null;
                        if (findViewById(R.id.txt_search_action_bar) != null
                            && findViewById(R.id.txt_search_action_bar)
                            .getWindowToken() != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(findViewById(R.id.txt_search_action_bar)
                                .getWindowToken(), 0);
                            SearchTextView editText = (SearchTextView) item.getActionView
                                ().findViewById(
                                R.id.txt_search_action_bar);
                            editText.requestFocus(View.FOCUS_BACKWARD);
                        }
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(final MenuItem item) {
                        L.iT("TJNEWSORT", "onMenuItemActionExpand");
                        // On expand the search field is set up and the keyboard is forced up. If a
                        // search was made before and the search menu is not current, the menu
                        // switches to it and the old results come back. Returning true lets the
                        // view expand in either case.
                        searchMenuItemForCollapse = item;
                        mTextSearchView = (SearchTextView) item.getActionView()
                            .findViewById(R.id.txt_search_action_bar);
                        int backgroundColor = getResources().getColor(R.color.ABCOverScrollColor);
                        float greyScale = 1;
                        // Every row except the last is all zero apart from its constant, so each
                        // pixel takes the overscroll colour's red, green and blue and keeps its
                        // own alpha scaled by greyScale. With greyScale 1, a pixel with alpha 128
                        // stays at 128 in that colour.
                        ColorMatrix matrix = new ColorMatrix(new float[]
                            {0, 0, 0, 0, Color.red(backgroundColor),
                                0, 0, 0, 0, Color.green(backgroundColor),
                                0, 0, 0, 0, Color.blue(backgroundColor) ,
                                0, 0, 0, greyScale, 0});
                        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                        mTextSearchView.getBackground().setColorFilter(filter);
                        mTextSearchView.setMenuItem(item);
                        mTextSearchView.requestFocus();
                        // Any editor action, including Enter, hides the keyboard, runs the search
                        // and collapses the field.
                        mTextSearchView.setOnEditorActionListener(new OnEditorActionListener() {

                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                L.iT("TJSEARCH", "onEditorAction");
                                InputMethodManager imm = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                                mTextSearchView.dismissDropDown();
                                performSearch(mTextSearchView.getText().toString());
                                MenuItemCompat.collapseActionView(item);
                                return true;
                            }
                        });
                        // The search icon inside the field runs the same search.
                        if (item.getActionView().findViewById(R.id.img_search_icon) != null) {
                            item.getActionView().findViewById(R.id.img_search_icon)
                                .setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        if (mTextSearchView != null) {
                                            L.iT("TJSEARCH", "shall search now");
                                            InputMethodManager imm = (InputMethodManager)
                                                getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(getCurrentFocus()
                                                .getWindowToken(), InputMethodManager
                                                .HIDE_NOT_ALWAYS);
                                            performSearch(mTextSearchView.getText().toString());
                                            MenuItemCompat.collapseActionView(item);
                                        }
                                    }
                                });
                        }

                        // Forces the keyboard up for the field that just expanded.
                        getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        InputMethodManager mgr =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                            InputMethodManager.HIDE_IMPLICIT_ONLY);


                        L.iT("TJSEARCH", "here!!!");
                        if (getSearchFragment() != null) {
                            L.iT("TJSEARCH", "search fragment is not null");

                            if (currentMenu != ParentActivity.MenuType.SEARCH.toString()) {
                                setMenu(ParentActivity.MenuType.SEARCH);
                                getSearchFragment().setShowTapToShowRecentResults(true);
                                addFragment(getSearchFragment(), "SEARCH");
                            }
                            return true;
                        } else {
                            L.iT("TJSEARCH", "getSearchFragment = null");
                            return true;
                        }

                    }
                });
            // The item always shows on the toolbar and collapses into the expandable search field.
            mSearchMenuItem.setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            return true;
        }
        return false;
    }

    /**
     * Removes the player listener and stops the download chain. It then walks the panel's view
     * tree to drop drawable callbacks and child views before the activity goes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MediaPlayerService.removeOnPlayerStateChangeListener(this);
        handler.removeCallbacks(checkDownloads);

        try {
            unbindDrawables(findViewById(R.id.sliding_layout));
        } catch (Exception bad) {
            // no op
        }
        System.gc();
    }

    /**
     * Only the top-level genre screen, tagged BROWSE, is refreshed; other genre fragments are not
     * found by this tag.
     */
    @Override
    public void onGenresUpdated(boolean completed) {
        L.iT("TJGETCATEGORIES", "onGenresUpdated completed = " + completed);
        GenreFragment genreFragment = (GenreFragment) getFragmentManager().findFragmentByTag(
            MenuType.BROWSE.toString());
        if (genreFragment != null) {
            L.iT("TJGETCATEGORIES", "genre fragment is on");
            if (completed) {
                genreFragment.displayGenreList();
            } else {
                genreFragment.showError();
            }

        } else {
            L.iT("TJGETCATEGORIES", "genre fragment is off!");
        }
    }

    /**
     * The hardware Menu key toggles the drawer; the Search key is consumed when the search item
     * exists.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleMenu();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (mSearchMenuItem != null) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Every item is reported as handled, and only home has an action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        L.iT("TJNAV", "onOptionsItemSelected, item = " + item.getTitle());

        switch (item.getItemId()) {
            case android.R.id.home:
                toggleMenu(); // Open the menu
                break;
        }
        return true;
    }

    /**
     * Records whether the player was expanded, stops alerts and the unread-messages receiver, and
     * marks the activity paused. Unless the activity is finishing, it also detaches the current
     * menu's top fragment, which onResume attaches again.
     */
    @Override
    public void onPause() {
        if (slidingLayout.getPanelState() == PanelState.EXPANDED) {
            mPlayerExpanded = true;
        } else {
            mPlayerExpanded = false;
        }

        super.onPause();
        Alerts.unregister(this);
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored.
        if (newNotificationReceived != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(newNotificationReceived);
            } catch (IllegalArgumentException ex) {
                // no op, the receiver was not registered
            }
            newNotificationReceived = null;
        }
        mIsPaused = true;

        Stack<String> stack = backStacks.get(currentMenu);
        try {
            if (!stack.isEmpty() && !this.isFinishing()) {
                String tag = stack.peek();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.detach(getFragmentManager().findFragmentByTag(tag));
                transaction.commit();
            }
        } catch (Exception ex) {
            // no op!
        }
    }

    /**
     * Ignores errors and updates without a book. Only updates at exact multiples of 10000 ms show
     * the now-playing bar: 20000 does, 20001 does not.
     */
    @Override
    public void onPlayInformationUpdate(MediaPlayerService.MediaPlayerState state, int millisFromStart,
                                        int millisTotal, int percentBuffered) {
        if (state == MediaPlayerService.MediaPlayerState.ERROR || MediaPlayerService.getBook() == null) {
            return;
        }

        if (MediaPlayerService.isSample()) {
            // In sampling mode
        } else {
            // Playing back a full file
        }

        if (millisFromStart % 10000 == 0) {
            if (MediaPlayerService.isInPlayableState()) {
                now_playing_include.setVisibility(RelativeLayout.VISIBLE);
            }
        }
    }

    // Maintain screen orientation and scrolling position
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onStart when there is saved state, and reads the same currentMenu and stacks
        // keys that onCreate read.
        super.onRestoreInstanceState(savedInstanceState);
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        currentMenu = savedInstanceState.getString("currentMenu");
        backStacks = (HashMap<String, Stack<String>>) savedInstanceState.getSerializable("stacks");
    }

    /**
     * Order matters. When MySpinServerSDK reports a connection, the activity hands over before
     * anything else runs. Otherwise the menu is rebuilt and the receiver and player listener are
     * registered, storage is checked and a postponed sample dialog is shown. After that the top
     * fragment is reattached, the now-playing bar and panel are restored, the sort options are
     * loaded once, the network mode is applied and the tutorial is shown on first launch.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Panning is the default here; disableRotation switches to resizing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mTitle = getString(R.string.app_name);
        currentInstance = this;

        if (MySpinServerSDK.sharedInstance().isConnected()) {
            onConnectionStateChanged(true);
            return;
        }
        activityStopped = false;
        Alerts.register(this);
        loadMenuViews();
        loadMenuIconViews();
        highlightMenuItem(0);
        initMenu();
        newNotificationReceived = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                initMenu();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(newNotificationReceived,
            new IntentFilter("DRAWER_UPDATE_UNREAD_MESSAGES"));
        setSliderListener();
        MediaPlayerService.setOnPlayerStateChangeListener(this);

        now_playing_button = (ImageView) findViewById(R.id.now_playing_button);
        if (MediaPlayerService.isPlaying()) {
            now_playing_button.setImageResource(R.drawable.light_pause_icon);
        } else {
            now_playing_button.setImageResource(R.drawable.light_play_icon);
        }
        if (now_playing_include == null) {
            now_playing_include = (RelativeLayout) findViewById(R.id.now_playing_include);
        }
        if (MediaPlayerService.isInPlayableState()) {
            now_playing_include.setVisibility(RelativeLayout.VISIBLE);
        }
        // Without mounted external storage, or without a books directory, the error dialog shows
        // and the activity finishes.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            L.e("NO SD CARD");
            displayExternalStorageError();
            finish();
            return;
        }
        // Ensure we can store the book in some location
        if (AudiobooksApp.getAppInstance().getExternalDirectory("books") == null) {
            displayExternalStorageError();
            finish();
            return;
        }
        getSupportActionBar().setBackgroundDrawable(
            new ColorDrawable(Color.parseColor(AudiobooksApp.CURRENT_BRAND.actionBarColor)));
        getSupportActionBar().setIcon(AudiobooksApp.CURRENT_BRAND.actionBarIcon);
        // mIsPaused drops before the postponed sample dialog is retried; otherwise the retry would
        // postpone itself again.
        mIsPaused = false;
        if (mShouldDisplaySampleDialog) {
            displaySampleDialog(MediaPlayerService.getBook());
        }

        L.debugToast("RESUMING ACTIVITY: " + getIntent());
        AudiobookDownloader.startDownload();

        /* For the test user */
        if (getIntent() != null) {
            // A "showSampleDialog" extra, sent by the sampleDialog search command through
            // startParentActivity, shows the dialog for the first book.
            if (getIntent().getBooleanExtra("showSampleDialog", false)) {
                displaySampleDialog(YourBookHelper.getBookAtPosition(0));
                L.debugToast("Should show sample dialog");
            }

        }
        /* END : For the test user */

        // Re-attach the fragment on top of the current menu's stack
        Stack<String> stack = backStacks.get(currentMenu);
        L.iT("TJNEWNAV", stack.toString());
        // The top fragment may have been detached by onPause, and only a detached one is attached
        // again.
        if (!stack.isEmpty()) {

            String str = stack.peek();
            Fragment topFragment = getFragmentManager().findFragmentByTag(str);
            if (topFragment.isDetached()) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.attach(topFragment);
                transaction.commit();
            }

        }

        // Give the root fragment focus, otherwise the fading transition will
        // cause the search text view to be in a bungled state...
        findViewById(R.id.main_fragment_container).requestFocus();
        setLoggedInMenuItems();

        // The now-playing bar shows the cover, title and author of the last book the player had.
        Book recentBook = MediaPlayerService.getMostRecentBook();
        if (recentBook != null) {
            L.iT("TJMPF", "updating now playing parent");
            ImageHelper.loadIntoImageView(this, recentBook.getCoverUrl(), R.id.now_playing_cover);
            CustomFontTextView title = (CustomFontTextView) findViewById(R.id.now_playing_title);
            title.setText(recentBook.getTitle());
            CustomFontTextView author = (CustomFontTextView) findViewById(R.id.now_playing_author);
            author.setText(recentBook.getAuthor());
        }
        closeMenuDrawer();
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        setSliderListener();
        L.iT("TJPA", "mCanShowNowPlaying = " + mCanShowNowPlaying);
        if (mCanShowNowPlaying) {
            L.iT("TJPA", "mPlayerExpanded = " + mPlayerExpanded);
            MediaPlayerService.displayNowPlaying(this, !mPlayerExpanded);
        }

        if (mPlayerExpanded == true) {
            // just waiting a bit more for the transaction in case of a resume.
            slidingLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openPlayerDrawer();
                }
            }, 200);
        } else {

            L.iT("TJDRAWER", "showToolBar onResume");
            showToolBar();
        }
        // The flag applies to this resume only; when it was set, the panel reopens 200 ms later.
        mPlayerExpanded = false;
        /** Update the registration IDs */
        AudiobooksApp.getAppInstance().setRegistrationId(
            AudiobooksApp.getAppInstance().getGCMRegistrationId(), true);

        // Tints the platform's overscroll glow and edge drawables with the overscroll colour. The
        // glow keeps full alpha and the edge half, so an edge pixel with alpha 200 becomes 100.
        // getIdentifier returns 0 when the platform lacks the drawable, and that case is skipped.
        int backgroundColor = getResources().getColor(R.color.ABCOverScrollColor);
        float greyScale = 1;
        ColorMatrix matrix = new ColorMatrix(new float[]
            {0, 0, 0, 0, Color.red(backgroundColor),
                0, 0, 0, 0, Color.green(backgroundColor),
                0, 0, 0, 0, Color.blue(backgroundColor) ,
                0, 0, 0, greyScale, 0});
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        greyScale = 0.5f;
        ColorMatrix edgeMatrix = new ColorMatrix(new float[]
            {0, 0, 0, 0, Color.red(backgroundColor),
                0, 0, 0, 0, Color.green(backgroundColor),
                0, 0, 0, 0, Color.blue(backgroundColor) ,
                0, 0, 0, greyScale, 0});
        ColorMatrixColorFilter edgeFilter = new ColorMatrixColorFilter(edgeMatrix);

        int overScrollGlowResource = getResources().getIdentifier("overscroll_glow",
            "drawable", "android");
        if (overScrollGlowResource > 0) {
            Drawable overScrollGlow = getResources().getDrawable(overScrollGlowResource);
            overScrollGlow.setColorFilter(filter);
        }
        int overScrollEdgeResource = getResources().getIdentifier("overscroll_edge", "drawable",
            "android");
        if (overScrollEdgeResource > 0) {
            Drawable overScrollEdge = getResources().getDrawable(overScrollEdgeResource);
            overScrollEdge.setColorFilter(edgeFilter);
        }

        // With a book loaded, the button toggles playback; with none, it starts the previously
        // played book.
        now_playing_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (MediaPlayerService.getBook() != null) {
                    MediaPlayerService.togglePlay();
                } else {
                    MediaPlayerService.startMediaPlayerService(MediaPlayerService
                        .getPreviouslyPlayedBook());
                }
            }
        });
        // A false call here lowers the count by one load, brings a stray negative count back to 0,
        // and hides the indicator when nothing is left.
        addProgressBarIndetermineStatus(false);
        /** Server sort options for BOOK LISTS */
        if (serverSortOptionsBrowseLabels.isEmpty()) {
            // Filled once per activity, while the browse labels are still empty.
            try {

                JSONArray sortOptionsJson = null;
                if (AudiobooksApp.getAppInstance().getStringPreference(
                    "server_sorting_options") == null) {

                    // The stored server JSON is used when present, else sortFallBack; each object
                    // gives a label, a sortId and isDefault. With the fallback, browse gets six
                    // entries and search seven, Relevance first. The object with isDefault 1 is
                    // the fourth, so the default browse index is 3 and search stays at index 0.
                    sortOptionsJson = new JSONArray(sortFallBack);
                } else {
                    sortOptionsJson = new JSONArray(AudiobooksApp.getAppInstance().getStringPreference(
                        "server_sorting_options"));
                }
                serverSortOptionsSearchLabels.add("Relevance");
                serverSortOptionsSearchSortIds.add("0");
                int defaultOption = 0;
                currentSortSearchOption = defaultOption;
                defaultSortSearchOption = defaultOption;

                for (int i = 0; i < sortOptionsJson.length(); i++) {
                    JSONObject item = sortOptionsJson.getJSONObject(i);
                    serverSortOptionsBrowseLabels.add(item.getString("label"));
                    serverSortOptionsBrowseSortIds.add(item.getString("sortId"));
                    // The last object flagged isDefault 1 wins; with none flagged, the browse
                    // default stays 0.
                    if (item.getInt("isDefault") == 1) {
                        defaultOption = i;
                        currentSortBrowseOption = defaultOption;
                        defaultSortBrowseOption = defaultOption;
                    }
                    serverSortOptionsSearchLabels.add(item.getString("label"));
                    serverSortOptionsSearchSortIds.add(item.getString("sortId"));

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!AudiobooksApp.getAppInstance().isNetworkAvailable()) {
            activateOfflineMode(false);
        } else {
            activateOnlineMode(false);
        }
        AudiobooksApp.getAppInstance().twoStepReviewProcess(this);
        // The tutorial shows only on the first launch, and only when enabled; setFirstLaunchDone
        // below marks that launch as done.
        if (AudiobooksApp.getAppInstance().isFirstLaunch()) {
            if (AudiobooksApp.getAppInstance().getShowTutorial()) {
                showTutorial();
            }
        }
        // Keeps the status bar hidden when resuming with the tutorial still on screen.
        if (showingTutorial) {
            hideStatusBar();
        }
        AudiobooksApp.getAppInstance().setFirstLaunchDone();

        if (isPlayerVisible()) {
            L.iT("TJPA", "player is visible");
        } else {
            L.iT("TJPA", "player is not visible");
        }
        L.iT("TJPA", "slidingLayout.getPanelState() = " + slidingLayout.getPanelState());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            return;
        }
        // Works around Android issue 19917
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        outState.putBoolean("firstRun", false);
        boolean isExpanded = false;
        if (slidingLayout != null) {
            if (slidingLayout.getPanelState() == PanelState.EXPANDED) {
                isExpanded = true;
            }
        }
        outState.putBoolean("playerExpanded", isExpanded);

        // We need to save the current menu and its back stack,and other menus
        // back stacks.
        outState.putString("currentMenu", currentMenu);
        // Stack and HashMap are both Serializable, so the tag stacks survive a restart and
        // onCreate finds the same tags in the restored FragmentManager.
        outState.putSerializable("stacks", backStacks);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // activityRunning and the MySpinServerSDK listener last until onStop.
        this.activityRunning = true;
        EasyTracker.getInstance(this).activityStart(this);
        setProgressBarIndeterminate(true);
        try {
            MySpinServerSDK.sharedInstance().registerConnectionStateListener(this);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        this.activityRunning = false;
        try {
            MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(this);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
        EasyTracker.getInstance(this).activityStop(this);
        activityStopped = true;
    }

    @Override
    public void onsettingsUpdated() {

        /*
         * Force the featured page to correct itself.
         */
        FeaturedBooksFragment featuredBooksFragment = (FeaturedBooksFragment) getFragmentManager()
            .findFragmentByTag(MenuType.FEATURED.toString());
        // Only the FEATURED-tagged fragment is refreshed: its radio buttons, spotlight images and
        // layout.
        if (featuredBooksFragment != null) {
            featuredBooksFragment.initRadioButtons();
            featuredBooksFragment.loadSpotLightImages();
            featuredBooksFragment.createLayout();
        }
    }

    protected void openMenuDrawer(boolean collapsePlayer) {
        mDrawerLayout.openDrawer(mMenuLayout);
        // The player collapses whenever the drawer opens.
        closePlayerDrawer();

    }

    public void openPlayerDrawer() {
        if (slidingLayout != null) {
            slidingLayout.setPanelState(PanelState.EXPANDED);
        }
    }

    public void panelIsCollapsed() {
    }

    /**
     * Called when the panel is expanded; the toolbar slides away.
     */
    public void panelIsExpanded() {
        L.iT("TJDRAWER", "hide() 4");
        hideToolBar();
    }

    public void performSearch(String searchTerm) {
        // Uses the id at the current search index, so onResume must have filled the sort lists
        // first.
        String sortKey = serverSortOptionsSearchSortIds.get(currentSortSearchOption);
        performSearch(searchTerm, sortKey);
    }


    /**
     * Strips the term with sanitizeString and writes it back into the field. Some terms, compared
     * without regard to case, run app commands instead of a search. A blank term shows a prompt,
     * and any other term opens a new search screen.
     */
    public void performSearch(String searchTerm, String sortOption) {
        searchTerm = sanitizeString(searchTerm);
        L.iT("TJSORT", "performSearch, searchTerm = " + searchTerm + " , "
            + "sort = " + sortOption);
        if (mTextSearchView != null) {
            mTextSearchView.setText(searchTerm);
        }
        if (searchTerm == null) {
            return;
        }
        if (searchTerm.trim().equals("")) {
            // Display an error here
            L.toast(getString(R.string.enter_search_term));
        } else if (searchTerm.equalsIgnoreCase("shortsleep")) {
            // shortsleep stores a sleep timer delay of 1 and starts the timer with it.
            AudiobooksApp.getAppInstance().setIntPreference("sleepTimerDelay", 1);
            AudiobooksApp.getAppInstance().setSleepTimer(1);
        } else if (searchTerm.equalsIgnoreCase("twostepreview")) {
            AudiobooksApp.getAppInstance().twoStepReviewProcess(this);
        } else if (searchTerm.equalsIgnoreCase("displayfeedback")) {
            AudiobooksApp.getAppInstance().displayFeedbackDialog(this);
        } else if (searchTerm.equalsIgnoreCase("memoryState")) {
            AudiobooksApp.getAppInstance().isMemoryAnIssue();
        } else if (searchTerm.equalsIgnoreCase("cleardownloads")) {
            AudiobookDownloader.trimCache(AudiobooksApp.getAppInstance()
                .getExternalDirectory("books").getAbsolutePath());
        } else if (searchTerm.equalsIgnoreCase("sampleDialog")) {
            displaySampleDialog(YourBookHelper.getBookAtPosition(0));
            // sampleDialog shows the dialog now. Ten seconds later it brings this activity forward
            // with the showSampleDialog extra for onResume to read.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("showSampleDialog", true);
                    startParentActivity(bundle);
                }
            }, 10 * 1000);
        } else if (searchTerm.equalsIgnoreCase("showfeatured")) {
            addFragment(FeaturedBooksFragment.newInstance());
        } else if (searchTerm.equalsIgnoreCase("showstrings")) {
            AudiobooksApp.getAppInstance().debugStringSettings();
        } else if (searchTerm.equalsIgnoreCase("showfiles")) {
            L.toast("Files: " + AudiobooksApp.getAppInstance().debugFiles());
        } else if (searchTerm.equalsIgnoreCase("systemGC")) {
            System.gc();
        } else if (searchTerm.equalsIgnoreCase("screensize")) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;
            int width = metrics.widthPixels;
            L.debugToast("Screen Resolution: " + width + ":" + height);

        } else if (searchTerm.equalsIgnoreCase("jordan example")) {
            L.toast("The Great Mentor");
        } else {


            // Order matters: the fragment is kept for getSearchFragment, setMenu(SEARCH) raises
            // menuSelectRequest, and isNewSearch routes addFragment to the branch that replaces
            // the whole search stack.
            SearchFragment fragment = SearchFragment.newInstance(searchTerm, sortOption);
            searchFragmentReference = new SoftReference<SearchFragment>(fragment);
            setMenu(MenuType.SEARCH);
            isNewSearch = true;
            addFragment(fragment, "SEARCH");
        }
    }

    /**
     * This starts the playing process.
     */
    public void playBook(final Book book) {
        L.iT("TJNEWMP", "playBook()");
        if (book == null) {
            return;
        }
        // Streaming is refused when the streamCellular preference is off, the connection type is 2
        // and the book has no local file. A downloaded book plays whatever the connection.
        if (!AudiobooksApp.getAppInstance().getBooleanPreference(
            "streamCellular")
            && AudiobooksApp.getAppInstance().getConnectionType() == 2
            && !AudiobookDownloader.getLocalFileForBook(book).exists()
            ) {
            final String message = getString(R.string.error_cannot_stream_disabled);
            Alerts.displayError(message);
        } else {
            // Check if this book is already playing, and if it is, just continue its playing
            if (MediaPlayerService.getMostRecentBook() != null
                && MediaPlayerService.getMostRecentBook().getBookId() == book.getBookId()
                && MediaPlayerService.isInPlayableState()) {
                // The same book in a playable state only resumes if it is paused; it is not
                // restarted.
                if (!MediaPlayerService.isPlaying()) {
                    MediaPlayerService.togglePlay();
                }
            } else {
                ImageHelper.loadIntoImageView(this, book.getCoverUrl(),
                    R.id.now_playing_cover);

                // A different book stops the one playing and updates the bar. It then starts the
                // service, makes sure a MediaPlayerFragment is in fragment_container, sets its
                // cover and expands the panel.
                if (MediaPlayerService.isInPlayableState() && MediaPlayerService.isPlaying()) {
                    MediaPlayerService.getCurrentInstance().stop(false);
                }

                CustomFontTextView title = (CustomFontTextView) findViewById(R.id.now_playing_title);
                if (title != null) {
                    title.setText(book.getTitle());
                }
                CustomFontTextView author = (CustomFontTextView) findViewById(R.id.now_playing_author);
                if (author != null) {
                    author.setText(book.getAuthor());
                }

                MediaPlayerService.startMediaPlayerService(book);
                // The player fragment is created once and then kept through
                // setMediaPlayerFragment.
                MediaPlayerFragment fragment = this.getMediaPlayerFragment();
                if (fragment == null) {
                    // We need to replace...
                    fragment = MediaPlayerFragment.newInstance(book);
                    this.getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, fragment).commit();
                    this.setMediaPlayerFragment(fragment);
                }

                L.iT("TJMPF", "calling setCoverImage");
                fragment.setCoverImage(book.getCoverUrl());

                if (slidingLayout != null) {
                    slidingLayout.setPanelState(PanelState.EXPANDED);
                }
            }
        }
    }

    public void play_click(View view) {
        ImageView playButton = (ImageView) view;
        MediaPlayerService.togglePlay();
        if (MediaPlayerService.isPlaying()) {
            playButton.setImageResource(R.drawable.play);
        } else {
            playButton.setImageResource(R.drawable.pause);
        }
    }

    @Override
    public void playerStateChanged(MediaPlayerService.MediaPlayerState state, Book book) {
        // While paused, only a finished sample is handled, through displaySampleDialog, which
        // records the wish for onResume.
        if (mIsPaused) {
            if (MediaPlayerService.isSample() && MediaPlayerService.getBook() != null) {
                if (state.equals(MediaPlayerService.MediaPlayerState.PLAYBACK_COMPLETED)) {
                    displaySampleDialog(MediaPlayerService.getBook());
                }
            }
            return;
        }
        if (MediaPlayerService.isInPlayableState()) {
            // The first time playback becomes playable while the bar is hidden, the panel expands
            // once.
            if (now_playing_include.getVisibility() != RelativeLayout.VISIBLE) {
                mNeedToExpand = true;
            }
            now_playing_include.setVisibility(RelativeLayout.VISIBLE);
            now_playing_button.setVisibility(RelativeLayout.VISIBLE);
            if (mNeedToExpand) {
                slidingLayout.setPanelState(PanelState.EXPANDED);
                mNeedToExpand = false;
            }
        }
        // PREPARING shows the bar. STARTED or PREPARED closes a sleep dialog, and PAUSED for SLEEP
        // opens one. PLAYBACK_COMPLETED opens the sample dialog for samples and collapses the
        // panel otherwise.
        if (state == MediaPlayerService.MediaPlayerState.PREPARING) {
            MediaPlayerService.displayNowPlaying(this, false);
        } else if (state == MediaPlayerService.MediaPlayerState.STARTED
            || state == MediaPlayerService.MediaPlayerState.PREPARED) {
            displayedSampleDialog = false;
            if (mSleepDialog != null && mSleepDialog.isShowing()) {
                mSleepDialog.cancel();
                mSleepDialog = null;
            }
            L.debugToast("playing");
        } else if (state == MediaPlayerService.MediaPlayerState.PAUSED) {
            if (MediaPlayerService.getPauseReason() == MediaPlayerService.PauseReason.SLEEP) {
                displaySleepDialog();
            }
            L.debugToast("pause");
        } else if (state == MediaPlayerService.MediaPlayerState.PLAYBACK_COMPLETED) {
            if (MediaPlayerService.isSample()) {
                L.iT("TJSAMPLE", "about to call displaySampleDialog");
                displaySampleDialog(MediaPlayerService.getBook());
            } else {
                closePlayerDrawer();
            }
        }

        // Switch our play pause icon if we need to
        now_playing_button.setImageResource(R.drawable.light_pause_icon);
        // The icon follows isPlaying, and playing again also lets the next sample end show its
        // dialog.
        if (MediaPlayerService.isPlaying()) {
            now_playing_button.setImageResource(R.drawable.light_pause_icon);
            mDisplayedSampleDialog = false;
        } else {
            now_playing_button.setImageResource(R.drawable.light_play_icon);
        }
    }

    /**
     * Called by addFragment on every navigation.
     */
    public void resetCurrentSort() {
        // Reset the current sort to default
        currentSortSearchOption = defaultSortSearchOption;
        currentSortBrowseOption = defaultSortBrowseOption;
    }

    /**
     * Removes illegal characters (punctuation, indisible) from string. HTTP
     * encoding should be done on top of this to avoid encoding twice.
     */
    String sanitizeString(String input) {
        input.trim();
        // Keeps only letters, digits, spaces, underscores and hyphens, then drops the underscores
        // and hyphens too, so "Tom's Cat-Tales_2" becomes "Toms CatTales2". The input must not be
        // null.
        input = input.replaceAll("[^a-zA-Z0-9_ -]", "").replaceAll("_", "").replaceAll("-", "");
        return input;
    }

    public void setCurrentBrowseSort(String sortType) {
        L.iT("TJSORTBAR", "setCurrentBrowseSort: currentBrowseSort = " + sortType);
        // sortType must be one of the loaded ids; indexOf gives -1 for any other, here and in
        // setCurrentSearchSort.
        currentSortBrowseOption = serverSortOptionsBrowseSortIds.indexOf(sortType);
    }

    public void setCurrentSearchSort(String sortType) {
        currentSortSearchOption = serverSortOptionsSearchSortIds.indexOf(sortType);
    }

    /**
     * Stores the genre. For a top-level genre (parent id 0 or less), it also sets the title and
     * opens that genre's GenreFragment; a sub-genre opens nothing here. Genre.getGenreAtId must
     * find the id.
     */
    public void setGenreId(int genreid) {
        L.iT("TJGENRE", "setGenreId");
        genreId = genreid;
        Genre genre = Genre.getGenreAtId(genreid);
        if (genre.getParentGenreId() > 0) {
            // we should display sub genre.
        } else {
            setTitle(genre.getName());
            GenreFragment genreFragment = GenreFragment.newInstance(getString(R.string.title_genres), genreid);
            addFragment(genreFragment, "GENRES_FRAGMENT");
        }

    }

    public void setLoggedInMenuItems() {
        findViewById(R.id.menu_login);
    }

    public void setMediaPlayerFragment(MediaPlayerFragment frag) {
        mediaPlayerFragment = frag;
    }

    /**
     * Raises menuSelectRequest on every call. The first call only names currentMenu, leaving
     * previousMenu null so addFragment handles the next navigation as the first; later calls shift
     * the old menu into previousMenu. Reselecting the same menu makes both equal, which
     * addFragment reads as a reselect.
     */
    public void setMenu(MenuType menuType) {
        L.iT("TJNAV", "setMenu m = " + menuType.toString());
        if (currentMenu == null) {
            menuSelectRequest = true;
            currentMenu = menuType.toString();
            return;
        }
        menuSelectRequest = true;
        previousMenu = currentMenu;
        currentMenu = menuType.toString();
    }

    private ImageView menu_image_featured = null;
    private ImageView menu_image_browse = null;
    private ImageView menu_image_signup = null;
    private ImageView menu_image_login = null;
    private ImageView menu_image_logout = null;
    private ImageView menu_image_mybooks = null;
    private ImageView menu_image_options = null;
    private ImageView menu_image_customer_service = null;
    private ImageView message_icon = null;

    /**
     * Resets every drawer icon to its inactive image, loading the views first if needed; a failure
     * is logged and ignored.
     */
    void setMenuItemToGrey() {

        try {
            if (menu_image_featured == null) {
                loadMenuIconViews();
            }
            menu_image_featured.setImageResource(R.drawable.icon_featured);
            menu_image_browse.setImageResource(R.drawable.icon_browse);
            menu_image_signup.setImageResource(R.drawable.icon_signup);
            menu_image_login.setImageResource(R.drawable.icon_login);
            menu_image_logout.setImageResource(R.drawable.icon_logout);
            menu_image_mybooks.setImageResource(R.drawable.icon_mybooks);
            menu_image_options.setImageResource(R.drawable.icon_options);
            menu_image_customer_service.setImageResource(R.drawable.icon_customerservice);
            message_icon.setImageResource(R.drawable.icon_messages);
        } catch (Exception ev) {
            L.iT("TJMENU", "problem = " + ev.toString());
        }
    }

    protected void setMenuVisiblity(boolean isVisible) {
        menuIsVisible = isVisible;
    }

    public void setSearchTerm(String mSearchTerm) {
        this.mSearchTerm = mSearchTerm;
    }

    /**
     * setSliderListener replaces the given panel with the one found by id in this layout when it
     * attaches the listener.
     */
    public void setSlideUpPanel(SlidingUpPanelLayout newLayout) {
        slidingLayout = newLayout;
        setSliderListener();
    }

    protected SlidingUpPanelLayout setSliderListener() {
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        slidingLayout.setPanelSlideListener(new PanelSlideListener() {

            @Override
            public void onPanelAnchored(View arg0) {
                L.e("Panel is anchored");
            }

            @Override
            public void onPanelCollapsed(View arg0) {
                L.e("PAnel is collapsed");
                if (mHidePlayer) {
                    mHidePlayer = false;
                }
            }

            @Override
            public void onPanelExpanded(View arg0) {

            }

            @Override
            public void onPanelHidden(View arg0) {
            }

            @Override
            public void onPanelSlide(View arg0, float offSet) {
                // The toolbar slides away once the panel is more than 0.6 open and comes back
                // below that, so 0.8 hides it and 0.3 shows it; exactly 0.6 changes nothing.
                if (offSet > 0.6) {
                    hideToolBar();
                } else if (offSet < 0.6) {
                    showToolBar();
                }
            }

        });
        return slidingLayout;
    }

    protected void setSlidingLayout(SlidingUpPanelLayout newLayout) {
        slidingLayout = newLayout;
        setSliderListener();
    }

    /**
     * The tag decides which lists the sort dialog uses. The results label updates only for a
     * non-empty sortedBy, and the sort bar becomes visible.
     */
    public void setSortMode(String sortMode, int numResults, String sortedBy) {
        L.iT("TJSORTBAR", "setSortMode: sortMode = " + sortMode);
        mSortOptions.setTag(sortMode);

        if (!sortedBy.isEmpty()) {
            txtResultsLabel.setText("Sorted By: " + sortedBy);
        }

        showSortButton();
        this.mSortLayout.invalidate();
    }

    public void setTitle(String title) {
        // An empty title leaves the toolbar as it is; a non-empty one also clears the subtitle.
        if (!title.isEmpty())
            this.setTitle(title, null);
    }

    /**
     * A null title falls back to the app name, and a blank subtitle becomes null so no subtitle
     * line shows. Both values are kept for the drawer to restore on close.
     */
    public void setTitle(String title, String subTitle) {
        L.d("Setting title: " + title + ": " + subTitle);
        if (title == null) {
            title = getString(R.string.app_name);
        }
        super.setTitle(title);
        mTitle = title;
        mSubTitle = subTitle;
        if (mSubTitle != null && "".equals(mSubTitle.trim())) {
            mSubTitle = null;
        }
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setSubtitle(mSubTitle);
    }

    public void settingsMenuClick(View view) {
        setMenu(MenuType.SETTINGS);
        addFragment(SettingsFragment.newInstance());
    }

    /**
     * Opens the share intent built by PlusShare with the message and link. When no activity can
     * handle it, a dialog offers the store page, trying the market: URI first and the web page if
     * that also has no handler.
     */
    public void shareOnGooglePlus(String apiKey, String message, String url,
                                  Bitmap image) {
        Uri.parse(apiKey);
        getContentResolver();

        PlusShare.Builder builder = new PlusShare.Builder(this);

        // Set the pre-filled message.
        builder.setText(message);

        builder.setContentUrl(Uri.parse(url));

        // Set the share target.
        builder.setType("text/plain");

        // Call startActivityForResult since we expect a result to come back with
        // status information.
        try {
            L.d("The intent: " + builder.getIntent() + " : " + builder.getIntent().getExtras());
            startActivityForResult(builder.getIntent(), 0);
        } catch (final ActivityNotFoundException e) {

            final String ok = this.getString(R.string.ok);
            final String cancel = this.getString(R.string.cancel);

            // alert the user
            ImprovedStyleDialog.DialogListener listener = new DialogListener() {

                @Override
                public boolean onDialogAction(CharSequence dialogTag,
                                              int optionSelected, int allOptionsSelected) {
                    if (optionSelected == 0) {

                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id="
                                            + "com.google.android.apps.plus")));
                        } catch (ActivityNotFoundException anf) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("http://play.google.com/store/apps/details?id="
                                            + "com.google.android.apps.plus")));
                        }

                    }
                    return false;
                }
            };
            String[] dialogOptions = {ok, cancel};
            ImprovedStyleDialog.createMultipleChoiceDialog(this,
                    "Google+ not installed",
                    "You do not have Google+ installed. Would you like to go to the Play Store now and install the app?",
                    dialogOptions, 0, listener);
        }
    }

    /**
     * Fetches the book's info by id and, when the JSON has a data object, opens its details on the
     * live activity. Parse failures are printed and request errors are ignored.
     */
    public void showBookDetailsPage(int bookId) {
        NetworkBridge nb = new NetworkBridge();
        nb.doJSONObjectRequest("/mobile/info/"
                + bookId, null, false, new Waiter() {

            @Override
            public void executionCompleted(String caller, JSONObject jsonObject) {
                try {
                    Book book = new Book(jsonObject.getJSONObject("data"), AudiobooksApp
                            .getAppInstance().getImageBaseUrl());
                    ParentActivity.getCurrentInstance().displayBookDetails(book);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void executionError(String caller, int statusCode) {

            }
        }, 0, 110);
    }

    public void showBookListView(String title, String url) {

        // url must be a decimal integer, the category id, and the list uses the current browse
        // sort.
        BrowseBooksFragment browsePage = BrowseBooksFragment.newInstance(title,
                Integer.parseInt(url), serverSortOptionsBrowseSortIds.get(currentSortBrowseOption), "");
        addFragment(browsePage);
    }

    /**
     * Shows a book list based on a categoryId.
     */
    public void showBooksList(int categoryId, String title) {
        // Keeps the entry beneath, since remove is false.
        showBooksList(categoryId, serverSortOptionsBrowseSortIds.get((currentSortBrowseOption)),
                title, "", false);
    }

    /**
     * Shows a book list based on params.
     */
    public void showBooksList(int categoryId, String sortMode, String title,
                              String subTitle, boolean remove) {
        L.iT("TJSORT", "performSearch, categoryId = " + categoryId + " ," + "sortMode = "
            + sortMode + " , title = " + title);
        // A known genre records its id as the list's category; an unknown one leaves the previous
        // mBookListCategoryID in use.
        Genre genre = Genre.getGenreAtId(categoryId);
        String listTitle = getString(R.string.title_books);
        if (title != null) {
            listTitle = title;
        }
        if (genre != null) {
            mBookListCategoryID = genre.getId();
        }
        L.iT("TJTITLE", "title = " + title);
        // A null title has already fallen back to the generic books title.
        BrowseBooksFragment fragment = BrowseBooksFragment.newInstance(listTitle, mBookListCategoryID, sortMode, subTitle);
        // remove true, as the sort dialog sends, replaces the list beneath instead of stacking a
        // second one.
        fragment.setRemovePreviousFragmentFromBackStack(remove);
        addFragment(fragment);
    }

    public void showBooksList(String title, String categoryId) {
        BrowseBooksFragment bookListFragment = BrowseBooksFragment.newInstance(title,
                categoryId, serverSortOptionsBrowseSortIds.get((currentSortBrowseOption)));
        addFragment(bookListFragment);
    }

    public void showBooksListForLinks(String url, String title, String subTitle) {
        String[] splitLinks = url.split("/");
        // The category is the third path segment: "/genre/123" splits into "", "genre" and "123",
        // giving 123. That segment must be a decimal integer.
        int categoryId = Integer.parseInt(splitLinks[2]);
        mBookListCategoryID = categoryId;
        showBooksList(categoryId, serverSortOptionsBrowseSortIds.get((currentSortBrowseOption)),
                title, subTitle, false);
    }

    public void showDebug() {


    }

    /**
     * Shows the book list of a genre, or the main genre list when the genre
     * is unknown.
     */
    public void showGenreList(int categoryId) {
        // An unknown id such as 999 becomes -1 and opens the top-level genre list. A known id
        // opens its book list with the current browse sort and the generic title.
        if (Genre.getGenreAtId(categoryId) == null) {
            // Bad genre, display everything!
            categoryId = -1;
        }
        if (categoryId == -1) {
            // Show main genre
            ParentActivity.getCurrentInstance().displayBrowseFragment();
            return;
        }
        ParentActivity.getCurrentInstance().showBooksList(categoryId, null);
    }

    public void showLandingPage(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        ParentActivity.getCurrentInstance().startActivity(browserIntent);
    }

    /**
     * Shows the message with OK and cancel, and OK runs its action. bookdetailspage and genrelist
     * parse the parameter as an integer, booklist opens a list titled by the message, and
     * externalurl and search both open the parameter in a browser. Other actions, and cancel, do
     * nothing.
     */
    public void showNotificationDialog(final Message msg) {
        final String title = msg.getMessageTitle();
        final String message = msg.getShortMessage();
        final String actionParam = msg.getActionParameterString();
        final String action = msg.getAction();
        final String ok = AudiobooksApp.getAppInstance().getString(this.getString(R.string.ok));
        final String cancel = AudiobooksApp.getAppInstance().getString(this.getString(R.string.cancel));

        ParentActivity parentActivity = ParentActivity.getCurrentInstance();
        ImprovedStyleDialog.DialogListener listener = new DialogListener() {

            @Override
            public boolean onDialogAction(CharSequence dialogTag, int optionSelected,
                                          int allOptionsSelected) {
                switch (optionSelected) {
                    case 0:
                        if (action.equals("bookdetailspage")) {
                            showBookDetailsPage(Integer.parseInt(actionParam));

                        } else if (action.equals("booklist")) {
                            showBookListView(msg.getAciontPageTitle(), actionParam);
                        } else if (action.equals("externalurl")) {
                            showLandingPage(actionParam);

                        } else if (action.equals("genrelist")) {
                            showGenreList(Integer.parseInt(actionParam));
                        } else if (action.equals("search")) {
                            showLandingPage(actionParam);
                        }
                        break;
                }
                return false;
            }
        };
        String[] dialogOptions = {ok, cancel};
        ImprovedStyleDialog.createMultipleChoiceDialog(parentActivity, title, message, dialogOptions, 3, listener);
    }

    /**
     * Collapses the player panel.
     */
    public void showPlayerCollapsed() {
        slidingLayout.setPanelState(PanelState.COLLAPSED);
    }

    public void showRateBook(View v) {

        if (MediaPlayerFragment.getInstance().mBook != null) {
            displayBookReviewsFragment(MediaPlayerFragment.getInstance().mBook);
        }

    }

    public void showSearchResults(String terms, String mode) {
        addFragment(SearchFragment.newInstance(mode, "popularity"));
    }

    /**
     * The item index maps to minutes through {0, 15, 30, 45, 60, 90}, so the sleep_timer_values
     * array must list its labels in that order; index 2 sets 30 minutes. Index 0 cancels a running
     * timer and otherwise does nothing.
     */
    public void showSleepPicker(final View v) {
        String[] delayStrings = getResources().getStringArray(R.array.sleep_timer_values);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.set_sleep_timer));
        builder.setItems(delayStrings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int[] delayTimes = {0, 15, 30, 45, 60, 90};
                final int delay = delayTimes[which];
                if (delay == 0) {
                    // Off..
                    if (app.isSleepTimerOn()) {
                        app.cancelSleepTimer();
                        L.toast(getString(R.string.sleep_timer_cancelled));
                    }
                } else {
                    app.setIntPreference("sleepTimerDelay", delay);
                    app.setSleepTimer(delay);
                    L.toast(getString(R.string.sleep_timer_delay_set_to) + delay
                            + " " + getString(R.string.minutes));
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showSortButton() {
        L.iT("TJSORTBAR", "showSortButton");
        mSortLayout.setVisibility(View.VISIBLE);
    }

    public void showStatusBar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

    }


    /**
     * Shows the tutorial.
     */
    public void showTutorial() {
        // Shows the tutorial full screen over the app: the status bar is hidden, the pager is
        // visible and opaque, and the drawer stays locked closed until closeTutorial.
        showingTutorial = true;
        hideStatusBar();
        tutorial_container = (RelativeLayout) findViewById(R.id.tutorial_container);
        tutorial_container.setVisibility(View.VISIBLE);
        tutorial_viewPager = (ViewPager) findViewById(R.id.tutorial_viewPager);
        tutorial_viewPager.setVisibility(View.VISIBLE);
        tutorial_viewPager.setAlpha(1);
        /** Replace the pager's scroller through reflection */
        try {
            // Swaps the pager's private mScroller for a FixedSpeedScroller through reflection. If
            // the field is missing or inaccessible, the default scroller stays.
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            DecelerateInterpolator sInterpolator = new DecelerateInterpolator();
            FixedSpeedScroller scroller = new FixedSpeedScroller(tutorial_viewPager.getContext(),
                    sInterpolator);
            mScroller.set(tutorial_viewPager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        tutorialAdapter = new TutorialViewPagerAdapter(this);

        tutorial_viewPager.getAdapter();
        tutorialAdapter.setView(tutorial_viewPager);
        final int count = tutorialAdapter.getCount();
        // Three pages are kept alive on each side of the one shown.
        tutorial_viewPager.setOffscreenPageLimit(3);
        tutorial_viewPager.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }
        });
        tutorial_viewPager.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
                L.iT("TJPAGE", "onPageScrollStateChanged position = " + arg0);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                L.iT("TJPAGE", "position = " + position);
                L.iT("TJPAGE", "positionOffset = " + positionOffset);
                L.iT("TJPAGE", "positionOffsetPixels = " + positionOffsetPixels);
                // Reaching the last page closes the tutorial, and the page before it fades with
                // the swipe. With five pages, position 3 at offset 0.4 gives alpha 0.6, and
                // position 4 closes the tutorial.
                if (position == count - 1) {
                    closeTutorial();
                } else if (position == count - 2) {
                    tutorial_viewPager.setAlpha(1 - positionOffset);
                } else {
                    tutorial_viewPager.setAlpha(1);
                }
            }

            @Override
            public void onPageSelected(int state) {
                L.iT("TJPAGE", "state = " + state);
            }
        });
        tutorial_viewPager.setAdapter(tutorialAdapter);

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void signupMenuClick(View view) {
        displaySignupPage();
    }

    public void startNewInstance() {
        startNewInstance(null);
    }

    /**
     * Restarts the activity in a cleared task as its only screen. A null argument means "login",
     * which onCreate reads from the "fragment" extra to force the login screen.
     */
    public void startNewInstance(String fragmentToOpenPerhaps) {
        Intent intent = new Intent(this, ParentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (fragmentToOpenPerhaps == null) {
            fragmentToOpenPerhaps = "login";
        }

        intent.putExtra("fragment", fragmentToOpenPerhaps);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        this.finish();
    }

    /**
     * Captures clicks so we accept them instead of allowing them to fall
     * through to another pane.
     */
    public void swallowClick(View v) {

    }

    /**
     * Returns whether the drawer is open afterwards.
     */
    public boolean toggleMenu() {
        if (mDrawerLayout.isDrawerOpen(mMenuLayout)) {
            // Close the menu
            closeMenuDrawer();
            return false;
        } else {
            openMenuDrawer(true);
            return true;
        }
    }

    /**
     * A loaded, playable book toggles. A loaded book that is not playable starts again through
     * playBook. With no book, the previously played one starts.
     */
    public void togglePlay(View view) {
        L.iT("TJNEWMP", "PA.togglePlay()");

        if (MediaPlayerService.getBook() != null && MediaPlayerService.isInPlayableState()) {
            MediaPlayerService.togglePlay();
        } else if (MediaPlayerService.getBook() != null) {
            ParentActivity.getCurrentInstance().playBook(MediaPlayerService.getBook());
        } else {
            // Play previous book
            MediaPlayerService.startMediaPlayerService(MediaPlayerService.getPreviouslyPlayedBook());
        }
    }

    /**
     * Flips between VISIBLE and GONE, so an INVISIBLE view becomes VISIBLE; a missing view is
     * ignored.
     */
    protected void toggleViewVisiblity(int viewId) {
        View v = findViewById(viewId);
        if (v == null) {
            return;
        }
        if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
        }
    }

    protected void trackScreen(CharSequence screen) {
        // Only the first non-null screen name is set on the tracker, as the "&cd" screen name
        // field; later calls change nothing.
        if (screen != null && tracker == null) {
            String screenString = screen.toString();
            tracker = EasyTracker.getInstance(this);
            tracker.set("&cd", screenString);
        }
    }

    public void txt_remaining_click(View view) {
        L.toast(this, getString(R.string.floating_help_remaining_time));
    }

    /**
     * Works depth first: drawable callbacks of each view and of all its children are cleared
     * before a group removes its children.
     */
    protected void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    public void updateGenreId(int genreId) {
        this.genreId = genreId;
    }

    public void yourBooksMenuClick(View view) {
        displayYourBooks(true);
    }

    // To keep the transaction states on one place
    enum MenuType {
        /**
         * The constant names, through toString, serve as backStacks keys, currentMenu values and
         * fragment tags.
         */
        FEATURED, BROWSE, MYBOOKS, SIGNUP, LOGIN, LOGOUT, SETTINGS, CUSTOMERSERVICE, SEARCH
    }


    /**
     * Saves messages in the background from a server JSON object whose keys run from "0" to
     * totalMessagesOnServer - 1; for a total of 3 it reads "0", "1" and "2". It then broadcasts
     * DRAWER_UPDATE_UNREAD_MESSAGES when at least one was saved, and the receiver registered in
     * onResume rebuilds the drawer badge. A missing key throws JSONException, which keeps the
     * messages saved so far and skips the broadcast.
     */
    private class UpdateMessagesTask extends AsyncTask<String, Void, String> {

        private String mSearchTerm;
        int totalMessagesOnServer = 0;

        public UpdateMessagesTask(int totalMessagesOnServer) {
            this.totalMessagesOnServer = totalMessagesOnServer;
        }

        @Override
        protected String doInBackground(String... params) {
            String messagesJSON = params[0];
            try {
                JSONObject jsonObject = new JSONObject(messagesJSON);
                int currentNewMessges = 0;
                for (int i = 0; i < totalMessagesOnServer; i++) {
                    JSONObject jsonMessageFromServer = jsonObject.getJSONObject(Integer.toString(i));
                    DatabaseHandler.saveMessage(AudiobooksApp.getAppInstance().getCustomerId(),
                            jsonMessageFromServer.toString(), false); // false means a server request to save
                    currentNewMessges++;
                }
                if (currentNewMessges > 0) {
                    //broadcast to say we have new messages
                    LocalBroadcastManager.getInstance(AudiobooksApp.getAppInstance()).sendBroadcast(new Intent("DRAWER_UPDATE_UNREAD_MESSAGES"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String feed) {
        }

    }
}
