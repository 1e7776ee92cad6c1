/*
 * Shows the user's books in a list with its own scroll thumb and press-and-hold up and down
 * arrows. init runs from onCreateView; it wires the listeners, fills the adapter from a copy of
 * YourBookHelper's list and, when that list is empty, shows a dialog and goes back. A tap opens
 * Now Playing at once for a completed download, and otherwise checks the cellular streaming
 * preference first. The onScroll listener sizes and moves the thumb from the row height, while the
 * arrows run a Timer that posts smoothScrollBy calls to the UI thread until the touch ends.
 */
package com.lanvedex.androidapp;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lanvedex.androidapp.lazylist.HMIBookListAdapter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class HMIMyBooksFragment extends HMIAudiobooksFragment {

    int mTTL = 0 ;
    private View mView = null;
    private ListView mListView = null;
    private String mAction = null;
    private ImageView scroll_up;
    private ImageView scroll_down;
    /**
     * Pixels moved per timer tick, with the sign taken from the scroll direction; the constructor
     * sets it to 20.
     */
    private int mScrollSpeed;
    /**
     * Duration in milliseconds passed to each smoothScrollBy call; the constructor sets it to 1.
     */
    private int mScrollDuration;
    /**
     * Measured height of the first visible child, read again on every onScroll; the thumb maths
     * treats all rows as this height.
     */
    private int rowHeight;
    /**
     * Arrow-scroll timer, replaced on every start because a cancelled java.util.Timer cannot
     * schedule new tasks.
     */
    Timer scrollTimer;

    /**
     * Backing list handed to the adapter; init replaces it with a fresh copy of the helper's list.
     */
    ArrayList<Book> mBooks = new ArrayList<Book>();
    ArrayList<Book> mBooksMain = new ArrayList<Book>();
    private int totalBooks;
    private int totalPages;
    private int currentPage = 1;
    private int lastPageLoaded = 1;
    HMIBookListAdapter mHMIBookListAdapter = null;
    private boolean initialized = false;
    /**
     * Loaded on the first showLoadingAnimations call and reused after that.
     */
    private AnimatorSet spinnerRotationSet ;
    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment HMIMyBooksFragment.
     */
    public static HMIMyBooksFragment newInstance() {
        HMIMyBooksFragment fragment = new HMIMyBooksFragment();

        return fragment;
    }


    /**
     * Sets the arrow-scroll defaults: 20 pixels per tick with a 1 ms smooth scroll each.
     */
    public HMIMyBooksFragment() {
        // Required public no-argument constructor
        mScrollSpeed =20;
        mScrollDuration =1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getArguments();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        mView = inflater.inflate(R.layout.hmi_my_books, container, false);

        // init needs the inflated view, so the list, listeners and adapter all exist before the
        // view is returned.
        init(mView);

        return mView;
    }

    @Override
    public void onPause(){
        super.onPause();


    }

    @Override
    public void onResume(){
        super.onResume();
        getAudiobooksActivity().setTitle("My Books");
    }

    void init(final View mainView)
    {
        mListView = (ListView) mainView.findViewById(R.id.hmi_listview_book_list);

        final RelativeLayout scrollerLayout = (RelativeLayout)mainView.findViewById(R.id.hmi_scroller_layout);
        final ImageView scrollThumb = (ImageView)mainView.findViewById(R.id.hmi_scroll_thumb);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The book is read from the adapter at the tapped position, so it matches the list
                // as currently shown.
                int currentStatus = AudiobookDownloader.getBookStatus((Book) parent.getAdapter().getItem(position));
                // A completed download opens Now Playing directly. Any other status first goes
                // through the cellular streaming preference check.
                if (currentStatus == AudiobookDownloader.PROGRESS_COMPLETED) {
                    getAudiobooksActivity().showNowPlaying((Book) parent.getAdapter().getItem(position), true);
                }
                else
                {
                    //is streaming enabled

                    if((AudiobooksApp.getAppInstance().getBooleanPreference("streamCellular") == false)) {
                        // The tapped book is passed to the dialog; Now Playing is not opened from
                        // this branch.
                        HMIParentActivity.getCurrentInstance().showStreamingDisabledDialogMyBooks("","Cellular streaming disabled, turn it on and continue?",(Book) parent.getAdapter().getItem(position));
                    }
                    else
                    {
                        getAudiobooksActivity().showNowPlaying((Book) parent.getAdapter().getItem(position), true);

                    }
                }
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With no visible rows there is no first child to measure, so the thumb is left as
                // it is.
                if(visibleItemCount > 0) {
                    float mListViewHeight = mListView.getMeasuredHeight();
                    float mScrollerLayoutHeight = scrollerLayout.getMeasuredHeight();
                    float mTotalRows = totalItemCount;
                    rowHeight = mListView.getChildAt(0).getMeasuredHeight();
                    // Full list length counts each row plus 1 pixel per row, e.g. 50 rows of 100
                    // px give 5050 px.
                    float listViewLength = (rowHeight* mTotalRows) + (1*mTotalRows);
                    float scrollerHeightFactor = (mScrollerLayoutHeight/mListViewHeight);
                    // The thumb gets the visible share of the list, e.g. a 1000 px list view over
                    // 5050 px gives about 198 px, before it is scaled to the scroller by
                    // scrollerHeightFactor.
                    float mScrollThumbLength = (mListViewHeight/listViewLength) * mListViewHeight;

                    // Maps list scroll pixels to thumb travel; e.g. with a 1000 px scroller
                    // (factor 1), (1000 - 198) / (5050 - 1000) is about 0.198 px of thumb per list
                    // pixel.
                    float scrollFactor = (mScrollerLayoutHeight - (scrollerHeightFactor * mScrollThumbLength))/(listViewLength - mListViewHeight);
                    // Absolute scroll offset from the first child's top and the rows above it,
                    // e.g. item 3 with top -40 and 100 px rows gives |-40 - 300 - 3| = 343.
                    int firstVisiblePixel =  Math.abs( mListView.getChildAt(0).getTop() - (rowHeight* firstVisibleItem) - (1*firstVisibleItem));
                    ViewGroup.LayoutParams params = scrollThumb.getLayoutParams();
                    // Only a new height is set: setting it asks for a layout, and this also runs
                    // in every layout of the list.
                    if (params.height != (int) (scrollerHeightFactor * mScrollThumbLength)) {
                        params.height = (int) (scrollerHeightFactor * mScrollThumbLength);
                        scrollThumb.setLayoutParams(params);
                    }
                    // Following the example, 343 × 0.198 moves the thumb about 68 px down the
                    // track.
                    scrollThumb.setTranslationY((firstVisiblePixel * scrollFactor) );

                }

            }
        });


        scroll_up = (ImageView) mainView.findViewById(R.id.hmi_scroll_up);

        scroll_up.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Returning true on ACTION_DOWN keeps this view receiving the matching UP or
                // CANCEL, which is where the timer gets stopped.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    startScrolling(mListView, -1);
                    return true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopScrolling();
                    return true;
                }

                return false;
            }
        });

        scroll_down = (ImageView) mainView.findViewById(R.id.hmi_scroll_down);

        scroll_down.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                    // Same as the up arrow, with a positive direction.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        startScrolling(mListView, 1);
                        return true;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        stopScrolling();
                        return true;
                    }
                return false;
            }
        });


            // The ArrayList copy means later adds or removals in the helper's list do not change
            // the adapter's list.
            mBooks = new ArrayList<Book>(YourBookHelper.HMIgetYourBookList());
            mHMIBookListAdapter = new HMIBookListAdapter(getAudiobooksActivity(), mBooks, mListView, AudiobooksApp.getAppInstance());
            mHMIBookListAdapter.setCanDisableItems(true);
            mListView.setAdapter(mHMIBookListAdapter);

        // An empty list shows a dialog and navigates back at once, while onCreateView is still
        // running.
        if(mBooks.size() < 1)
        {
            HMIParentActivity.getCurrentInstance().showNowPlayingNoBookDialog("", "You do not have a book in progress");
            HMIParentActivity.getCurrentInstance().back_clicked(null);
        }
    }
    @Override
    public void displayError(String errorMessage)
    {

    }
    void loadPage(int pageToLoad)
    {




    }


    /**
     * Any running timer is cancelled and replaced, so only one scroll loop runs at a time. The
     * task fires now and then every 1 ms. Each tick posts smoothScrollBy(direction × mScrollSpeed)
     * to the UI thread, because Timer tasks run on a background thread and views must be touched
     * on the UI thread.
     */
    void startScrolling( final ListView listView, final int direction)
    {
        if(scrollTimer == null)
        {
            scrollTimer = new Timer();
        }
        else
        {
            scrollTimer.cancel();
            scrollTimer = new Timer();
        }

        scrollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getAudiobooksActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollBy(direction * mScrollSpeed, mScrollDuration);
                    }
                });
            }
        }, 0, 1);


    }

    void stopScrolling()
    {
        // The timer is null until the first arrow press; ticks already posted to the UI thread can
        // still run after the cancel.
        if(scrollTimer != null) {
            scrollTimer.cancel();
        }
    }

    void showLoadingAnimations()
    {
        // Returns without doing anything when called before onCreateView has inflated the layout.
        if(mView == null)
        {
            return;
        }
        ImageView spinner = (ImageView)mView.findViewById(R.id.hmi_loading_spinner);
        spinner.setVisibility(View.VISIBLE);
        // The animator is built and bound to the spinner only once; later calls just start it
        // again.
        if(spinnerRotationSet == null) {
            spinnerRotationSet = (AnimatorSet) AnimatorInflater.loadAnimator(AudiobooksApp.getAppInstance(), R.animator.hmi_spinner_rotational);
            spinnerRotationSet.setTarget(spinner);
        }
        spinnerRotationSet.start();
    }


    void setCurrentPage(int currentPageIndex)
    {
        currentPage =currentPageIndex;
    }

    void stopLoadingAnimations()
    {
        // The local variable hides the field, so this reads the live view from getView and does
        // nothing when no view exists.
        View mView = getView();
        if(mView == null)
        {
            return;
        }
        // end() moves the animation to its final state before the spinner is hidden; this is
        // skipped if the spinner was never shown.
        if(spinnerRotationSet != null) {
            spinnerRotationSet.end();
        }
        mView.findViewById(R.id.hmi_loading_spinner).setVisibility(View.GONE);
    }



}
