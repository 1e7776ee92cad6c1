/*
 * Shows genres one page at a time, with next/back buttons, a "Page x of y" label, a custom scroll
 * thumb and hold-to-scroll arrows. With a positive genreId argument it pages through that genre's
 * child genres, dropping the first child; otherwise it fetches the category list from the server,
 * builds the app-wide genre list from the response and pages through that. The full list lives in
 * genreList, and loadPage copies one page-sized slice into adapterList for a fresh adapter.
 * mLoadingData marks a fetch in flight; onPause cancels the fetch, and onResume runs init again if
 * nothing has loaded.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvedex.androidapp.lazylist.HMIGenreAdapter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jdt.annotation.NonNull;
import org.json.JSONObject;

public class HMIGenresFragment extends HMIAudiobooksFragment{
	private ListView mListView = null;
	private int mScrollSpeed = 20;
	private int mScrollDuration = 1;

	private ImageView scroll_up,scroll_down;
	private Button nextButton,backButton;
	private String mTitle;
	private int mGenreId;
	/**
	 * currentPage is 1-based; totalPages is the ceiling of genreList.size() over the page size.
	 */
	private int currentPage = 1,lastPageLoaded = 1,totalPages,totalBooks;
	ArrayList<Genre> genreList = new ArrayList<Genre>();
	ArrayList<Genre> adapterList = new ArrayList<Genre>();
	TextView hmi_list_navigation_information;
	HMIGenreAdapter mAdapter;
	private boolean initialized = false;
	/**
	 * True while the category fetch is in flight; the next button ignores taps while it is set.
	 */
	private boolean mLoadingData = false;
	private int rowHeight;
	private AnimatorSet spinnerRotationSet;
	Timer scrollTimer;

	public static HMIGenresFragment newInstance() {
		HMIGenresFragment frag = new HMIGenresFragment();
		return frag;
	}

	/**
	 * The title and genreId travel in the arguments Bundle and are read back in onCreate, so they
	 * survive the fragment being recreated.
	 */
	public static HMIGenresFragment newInstance(final String title,final int genreId) {
		HMIGenresFragment frag = new HMIGenresFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putInt("genreId", genreId);
		frag.setArguments(args);
		return(frag);
	}

	/**
	 * Cancels requests tagged "Genres" and this fragment's Volley requests, then clears the
	 * loading flag, so loadPage always ends any pending fetch before showing a page.
	 */
	void cancelApiCalls()
	{
		APIRequest.cancelRequests("Genres");
		APIVolleyRequest.cancel(this);
		mLoadingData = false;
	}

	void init(View view)
	{
		final AudiobooksApp app = AudiobooksApp.getAppInstance();

		nextButton = (Button)view.findViewById(R.id.hmi_next_button);
		backButton = (Button)view.findViewById(R.id.hmi_back_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				if(mLoadingData)
					return;
				// On the last page a tap does nothing.
				if(totalPages == currentPage)
					return;
				loadPage(currentPage+1); //if we aren't on the last page, up the page count and load it.
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// On page 1 the back button does nothing.
				if(currentPage != 1)
					loadPage(currentPage-1);
			}
		});
		mListView = (ListView)view.findViewById(R.id.hmi_listview_genres);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id){
				// The item comes from the adapter, so the position refers to the current page
				// only, not to genreList as a whole.
				Genre genre = (Genre) parent.getAdapter().getItem(position);
				getAudiobooksActivity().addFragment(HMIBrowseBooksFragment.newInstance(genre.getId()), "TAG");
			}
		});


		final CustomLinearLayout scrollerLayout = (CustomLinearLayout)view.findViewById(R.id.hmi_scroller_layout);
		final ImageView scrollThumb = (ImageView)view.findViewById(R.id.hmi_scroll_thumb);
		//Smooth scrolling stuff
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {  }

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if(visibleItemCount > 0)
				{
					final float listHeight = (float)mListView.getMeasuredHeight();
					final float scrollerMaxHeight = (float)scrollerLayout.getMeasuredHeight();

					rowHeight = mListView.getChildAt(0).getMeasuredHeight();
					// Same thumb geometry as in the featured screen: content height is (row height
					// + 1 px divider) times the item count, which here is the current page's rows.
					final float contentsHeight = ((rowHeight + 1)*totalItemCount);

					final int divider = 1;
					float scrollerHeightFactor = scrollerMaxHeight / listHeight;
					float thumbHeightPixels = listHeight / contentsHeight * listHeight;
					float scrollFactor = (scrollerMaxHeight - thumbHeightPixels * scrollerHeightFactor)/(contentsHeight - listHeight);
					// Offset of the first visible row plus its dividers, corrected by its top
					// position; multiplied by scrollFactor it gives the thumb's translation.
					int scrollYPixels =  Math.abs(mListView.getChildAt(0).getTop() - (rowHeight * firstVisibleItem) - (divider*firstVisibleItem));
					int thumbTranslateVarPixels = (int)(scrollYPixels * scrollFactor);

					scrollerLayout.drawThumb((int)(thumbHeightPixels * scrollerHeightFactor), thumbTranslateVarPixels);}
			}
        });


		
		scroll_up = (ImageView)view.findViewById(R.id.hmi_scroll_up); //when we touch the up arrow
		scroll_up.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					// Holding the arrow starts the repeating timer; direction -1 makes each step
					// negative, which scrolls up.
					startScrolling(mListView,-1); //start scrolling the list view upward
					return true;
				}
				else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
					stopScrolling(); //when we let go, stop scrolling.
					return true;
				}
				return false;
			}
		});

		scroll_down = (ImageView)view.findViewById(R.id.hmi_scroll_down);
		scroll_down.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					startScrolling(mListView,1);
					return true;
				}
				else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
					stopScrolling();
					return true;
				}
				return false;
			}
		});

		hmi_list_navigation_information = (TextView)view.findViewById(R.id.hmi_list_navigation_information);
		//Update shelf list or show loading spinner
		if(mGenreId > 0)
		{

			Genre genre = Genre.getGenreAtId(mGenreId); //look up the genre for this id
			this.genreList = new ArrayList<Genre>(genre.getChildGenres());
			// Index 0 of the child genres is dropped before paging, so it is never listed or
			// counted.
			genreList.remove(0);
			// Integer division plus one extra page for any remainder is a ceiling. Example: 23
			// genres at 10 per page gives 2 full pages, remainder 3, so 3 pages.
			this.totalPages = genreList.size()/AudiobooksApp.HMI_RESULTS_PER_PAGE;
			int rem = genreList.size()-(totalPages*AudiobooksApp.HMI_RESULTS_PER_PAGE);
			if(rem>0)
				totalPages++;
			loadPage(1);
		}
		else
		{
			loadGenres();
			// Set before the request fires so a next tap made while waiting is ignored.
			mLoadingData = true;
			showLoadingAnimations();
			// Tagged "Genres" so cancelApiCalls and onPause can cancel it; the response is cached
			// for a day with the soft cache behaviour.
			APIRequest.connect(APIRequests.V2_GET_CATEGORIES)
			.setTag("Genres")
			.setIsForJLR(true)
			.setIsSecure(false)
			.cacheForADay()
			.setCacheBehaviour(APIRequest.CacheBehaviour.SOFT_CACHE)
			.fire(new APIWaiter(){
				@Override
				public void executionCompleted(@NonNull String url, @NonNull JSONObject json, boolean isCached, String info) {
					// The response may arrive after the fragment was detached, in which case
					// touching views or resources must be skipped.
					if(!isAdded())
						return;
					stopLoadingAnimations();
					mLoadingData = false;
					// The response is turned into the app's genre list, and this fragment reads it
					// back through getGenres.
					app.createGenreList(json);
					genreList = app.getGenres();
					L.iT("TJGENRE",genreList.toString());
					L.iT("TJGENRE",genreList.get(0).toString());
					totalPages = genreList.size()/AudiobooksApp.HMI_RESULTS_PER_PAGE;
					int rem = genreList.size()-(totalPages*AudiobooksApp.HMI_RESULTS_PER_PAGE);
					if(rem>0)
						totalPages++;
					loadPage(1);
				}
				@Override
				public void executionError(@NonNull String url, int errorCode)
				{
					if(!isAdded())
						return;
					stopLoadingAnimations();
					mLoadingData = false;
					// On failure an error is shown and the screen navigates back, since there is
					// nothing to page through.
					HMIParentActivity.getCurrentInstance().showError("",AudiobooksApp.getStringFromIdentifier("error_server_problem"));
					HMIParentActivity.getCurrentInstance().back_clicked(null);
				}});
		}

	}

	void loadGenres()
	{
	}

	void loadPage(int pageNumber)
	{
		cancelApiCalls();
		adapterList.clear();
		// Page p covers indices (p-1)*size up to p*size minus one. Example: page 3 at 10 per page
		// covers 20 to 29; with 23 genres only 20 to 22 exist, and the bounds check skips the
		// rest.
		for(int i = (pageNumber-1)*AudiobooksApp.HMI_RESULTS_PER_PAGE; i < ((pageNumber-1)*AudiobooksApp.HMI_RESULTS_PER_PAGE)+AudiobooksApp.HMI_RESULTS_PER_PAGE;i++)
		{
			if(i < genreList.size())
			{
				adapterList.add(genreList.get(i));
			}
		}

		// A new adapter is made for every page over the reused adapterList, which was cleared and
		// refilled above.
		mAdapter = new HMIGenreAdapter(this, this.adapterList);
		// The free-books entry is only shown on the first page and only for users who are not
		// logged in.
		if(pageNumber == 1 && !AudiobooksApp.getAppInstance().isLoggedIn())
			mAdapter.showFreeBooks(true);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		// Updates the page state after the adapter is set, so the buttons and label match the page
		// just shown.
		setCurrentPage(pageNumber);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if(args != null)
        {
        	this.mTitle = args.getString("title");
        	this.mGenreId = args.getInt("genreId");
        }
        if(HMIParentActivity.getCurrentInstance() != null)
        	HMIParentActivity.getCurrentInstance().setTitle(mTitle);
	}

	private View mView = null;

	 @Override
	 public View onCreateView(final LayoutInflater inflater,final ViewGroup container, Bundle savedInstanceState) {
		 mView = inflater.inflate(R.layout.hmi_genres_fragment, container, false);

		 init(mView);
		 return mView;
	 }

	@Override
	public void onPause() {
	    super.onPause();
	    // Pending requests are dropped on pause, and onResume loads again what they left unloaded.
	    // The isAdded checks in the callbacks cover responses already in flight.
	    APIRequest.cancelRequests("Genres");
	    APIVolleyRequest.cancel(this);
	    mLoadingData = false;
	}

	@Override
	 public void onResume() {
	    super.onResume();
	    // A fetch cancelled in onPause leaves genreList empty, so init runs again here to restart
	    // it; while a fetch is still in flight nothing is redone.
	    if(!mLoadingData && genreList.isEmpty())
	    	init(mView);
	    getAudiobooksActivity().setTitle(mTitle != null ? mTitle : "Browse");
	 }
	 void setCurrentPage(int page)
	 {
		 currentPage = page;

		 // The button is dimmed at the first page and at the last page; its click handler does the
		 // actual blocking.
		 if(currentPage == 1)
			 backButton.setAlpha(0.5f);
		 else
			 backButton.setAlpha(1.0f);

		 if(currentPage == totalPages)
			 nextButton.setAlpha(0.5f);
		 else
			 nextButton.setAlpha(1.0f);

		 hmi_list_navigation_information.setText("Page " + currentPage + " of " + totalPages);
	 }
	 void showLoadingAnimations()
	 {
	    if(mView == null)
	    	return;
	    ImageView spinner = (ImageView)mView.findViewById(R.id.hmi_loading_spinner);
	    spinner.setVisibility(View.VISIBLE);
	    // The animator is loaded once and reused for later spinner shows.
	    if(spinnerRotationSet == null)
	    {
	    	spinnerRotationSet = (AnimatorSet) AnimatorInflater.loadAnimator(AudiobooksApp.getAppInstance(), R.animator.hmi_spinner_rotational);
	    	spinnerRotationSet.setTarget(spinner);
	    }
	    spinnerRotationSet.start();
	 }
	 void startScrolling(final ListView listView,final int direction)
	 {
	 	if(scrollTimer!=null)
	 		scrollTimer.cancel();

	 	scrollTimer = new Timer();
	 	TimerTask task = new TimerTask() {
	 		@Override
	 		public void run() {
	 			// TimerTask runs on the Timer thread, so the scroll is posted to the UI thread.
	 			getAudiobooksActivity().runOnUiThread(new Runnable() {
	 				@Override
	 				public void run() {
	 					listView.smoothScrollBy(direction*mScrollSpeed,mScrollDuration);
	 				}
	 			});
	 		}
	 	};
	 	// Runs immediately and then every millisecond until stopScrolling cancels it.
	 	scrollTimer.schedule(task, 0, 1);
	 }
	 void stopLoadingAnimations()
	 {
        if(spinnerRotationSet != null)
            spinnerRotationSet.end();
        // Falls back to the inflated mView while getView() is still null, such as during
        // onCreateView.
        if(getView()!=null)
        	getView().findViewById(R.id.hmi_loading_spinner).setVisibility(View.GONE);
        else if(mView!=null)
        {// Sometimes 'getView' will return null
            mView.findViewById(R.id.hmi_loading_spinner).setVisibility(View.GONE);
            return;
        }
	 }

	 void stopScrolling()
	 {
		 if(scrollTimer != null)
			 scrollTimer.cancel();
	 }
}
