/*
 * Shows a paged list of search results for a term passed in the fragment arguments. On each
 * resume, loadList either restores the lists and counters that onPause wrote into the arguments,
 * or fires the first-page request through doAction. loadPage serves pages up to lastPageLoaded by
 * slicing mBooksMain, and fetches later pages from the server with an offset. mBooksMain
 * accumulates every distinct book fetched, while mBookList holds only the rows the adapter shows.
 * Timer-driven scroll buttons and a drawn scroll thumb follow the list's position.
 */
package com.lanvedex.androidapp;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvedex.androidapp.lazylist.HMIBookListAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.jdt.annotation.NonNull;
import org.json.JSONException;
import org.json.JSONObject;

public class HMISearchResultsFragment extends HMIAudiobooksFragment
{

	private View mView = null;

	private ListView mListView = null;
    private String mSearchTerm = null;
	/**
	 * Rows handed to the adapter; loadPage refills it with only the chosen page's books.
	 */
	ArrayList<Book> mBookList = new ArrayList<Book> ();
	/**
	 * Every distinct book fetched so far, in arrival order; loadPage slices it by page index, so
	 * its order has to match page order.
	 */
	ArrayList<Book> mBooksMain = new ArrayList<Book>();

	int mTTL = 0;

	/**
	 * currentPage is the page on screen; lastPageLoaded is the highest page already fetched, and
	 * decides whether loadPage can serve a page without a request.
	 */
	private int currentPage = 1;
	private int lastPageLoaded = 1;

	private int totalPages, totalBooks, rowHeight;

	private RelativeLayout hmi_list_navigation_controls_layout;
	TextView hmi_list_navigation_information;

	private Button backButton, nextButton;
	HMIBookListAdapter mHMIBookListAdapter = null;
	/**
	 * Set once a result list has been shown; until then loadPage returns at once.
	 */
	private boolean initialized = false;
	/**
	 * The term is stored under "searchTerm", which onCreate reads back.
	 */
	public static HMISearchResultsFragment newInstance(String searchTerm)
	{

		HMISearchResultsFragment fragment = new HMISearchResultsFragment();
		Bundle args = new Bundle ();
		args.putString("searchTerm", searchTerm);
		fragment.setArguments(args);
		return fragment;
	}

	void init(View view)
	{
		mListView = (ListView) view
				.findViewById(R.id.hmi_listview_book_list);

		hmi_list_navigation_controls_layout = (RelativeLayout) view
				.findViewById(R.id.hmi_list_navigation_controls_layout);

		nextButton = (Button) view.findViewById(R.id.hmi_next_button);

		backButton = (Button) view.findViewById(R.id.hmi_back_button);

		nextButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Taps are ignored while a request is running and on the last page; for example,
				// with totalPages 3 and currentPage 3 nothing happens.
				if (mLoadingData) return;
				if (totalPages == currentPage)
				{
					return;
				}
				loadPage(currentPage + 1);
				return;
			}
		});

		backButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				if (currentPage == 1)
				{
					return;
				}

				loadPage(currentPage - 1);
			}
		});

		hmi_list_navigation_information = (TextView) view
				.findViewById(R.id.hmi_list_navigation_information);



		final RelativeLayout scrollerLayout = (RelativeLayout) view
				.findViewById(R.id.hmi_scroller_layout);
		final ImageView scrollThumb = (ImageView) view
				.findViewById(R.id.hmi_scroll_thumb);

		// A tapped row passes the adapter's Book at that position to showNowPlaying.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{

				getAudiobooksActivity()
						.showNowPlaying(((Book) parent.getAdapter().getItem(
								position)));

			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{

			}

			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
				// Rows count as rowHeight plus one pixel. With list 800, scroller 400, rowHeight
				// 99 and 20 items: content is 2000, the factor 0.5, the thumb 800/2000*800*0.5 =
				// 160 px. That leaves 240 px of travel over 1200 px of scrollable content, a
				// scrollFactor of 0.2. With item 5 first and its top at -30, the position is
				// |-30-495-5| = 530, so the thumb moves down 106 px.
				if (visibleItemCount > 0)
				{

					float listHeight = mListView.getMeasuredHeight();

					float scrollerHeight = scrollerLayout.getMeasuredHeight();

					rowHeight = mListView.getChildAt(0).getMeasuredHeight();

					float contentHeight = (rowHeight * totalItemCount)
							+ (1 * totalItemCount);

					float scrollerHeightFactor = (scrollerHeight / listHeight);
					float scrollThumbHeight = (listHeight / contentHeight)
							* listHeight;

					float thumbRollingHeight = scrollerHeight
							- (scrollThumbHeight * scrollerHeightFactor);

					float scrollContentHeight = contentHeight - listHeight;

					float scrollFactor = thumbRollingHeight
							/ scrollContentHeight;

					int scrollPosition = Math.abs(mListView.getChildAt(0)
							.getTop()
							- (rowHeight * firstVisibleItem)
							- (1 * firstVisibleItem));

					ViewGroup.LayoutParams params = scrollThumb
							.getLayoutParams();
					// Only a new height is set: setting it asks for a layout, and this also runs in
					// every layout of the list.
					if (params.height != (int) (scrollThumbHeight * scrollerHeightFactor)) {
						params.height = (int) (scrollThumbHeight * scrollerHeightFactor);
						scrollThumb.setLayoutParams(params);
					}
					scrollThumb.setTranslationY(scrollPosition * scrollFactor);
				}
			}
		});

		// scroller buttons

		scroll_up = (ImageView) view.findViewById(R.id.hmi_scroll_up);
		scroll_down = (ImageView) view.findViewById(R.id.hmi_scroll_down);

		// Pressing starts a continuous upward scroll. Releasing or cancelling stops it. Any other
		// action returns false and is left unhandled.
		scroll_up.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					startScrolling(mListView, -1);
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					stopScrolling();
					return true;
				}
				return false;
			}
		});

		scroll_down.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					startScrolling(mListView, 1);
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					stopScrolling();
					return true;
				}
				return false;
			}
		});
	}

	int mTotalResults = 0;

	/**
	 * Requests the first page with no offset and numberOfBooks set to HMI_RESULTS_PER_PAGE, for
	 * the term in mSearchTerm. The tag "search" lets cancelApiCalls drop the request.
	 */
	private void doAction(String searchTerm)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair> ();
		params.add(new BasicNameValuePair ("numberOfBooks", ""+AudiobooksApp.HMI_RESULTS_PER_PAGE));
		
		APIWaiter waiter = new APIWaiter()
		{

			@Override
			public void executionCompleted(@NonNull String url,
					@NonNull JSONObject apiResponse,
					boolean cachedResult, String tag)
			{
				// A response that arrives after the fragment is detached is dropped, since the
				// code below needs the activity and the views.
				if (!isAdded ()) return;
				mLoadingData = false;
				
				HMISearchResultsFragment.this.stopLoadingAnimations();
				JSONObject books = null;
				try
				{
					JSONObject coreObject = apiResponse.getJSONObject("data");
					books = coreObject.getJSONObject("books");

					// keep the highest total reported so far
					mTotalResults = Math.max (coreObject.optInt("totalBooks"), mTotalResults) ;
					totalBooks = mTotalResults;
					// totalPages is rounded up. If the page size were 10, 25 books would give 2
					// here and then 3 after the remainder check.
					totalPages = totalBooks / AudiobooksApp.HMI_RESULTS_PER_PAGE;
					if (totalBooks - (totalPages * AudiobooksApp.HMI_RESULTS_PER_PAGE) > 0)
						totalPages++;

					if (books == null)
						books = new JSONObject();

				} catch (JSONException e)
				{
				}

				// A missing or empty book set, with no positive total seen so far, counts as no
				// results: an error is shown and the screen goes back.
				if (books == null || books.length() == 0)
				{
					if (mTotalResults < 1)
					{
						HMIParentActivity.getCurrentInstance().showError("", "No results found");
						HMIParentActivity.getCurrentInstance().back_clicked(null);

						return;
					}
				}

				
				
				Iterator<String> keys = ParentActivity.getSortedIterator (books.keys());
				
				
				
				try
				{
					while (keys.hasNext ())
					{
						String key = keys.next();
										
						Book book = new Book(books.getJSONObject (key), AudiobooksApp.getAppInstance().getImageBaseUrl());
						

						
						// Books new to mBooksMain go into both lists. A book already there is
						// added to mBookList only if that list lacks it, so repeats across
						// responses are not shown twice. contains compares with Book's equals.
						if (!mBooksMain.contains(book))
						{
							mBooksMain.add (book);
							mBookList.add (book);
						}
						else
						{
							if (!mBookList.contains(book))
							{
								mBookList.add (book);
							}
						}
						
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				// On the first page a new adapter over mBookList is set, and the page state is
				// reset to page 1.
				mHMIBookListAdapter = new HMIBookListAdapter(
						getAudiobooksActivity(), mBookList, mListView,
						AudiobooksApp.getAppInstance());

				mListView.setAdapter(mHMIBookListAdapter);	
				mHMIBookListAdapter.notifyDataSetChanged ();
				
				initialized = true;
				setCurrentPage (1);
				lastPageLoaded = 1;
				
			}

			@Override
			public void executionError(String url,
					final int errorCode)
			{
				if (!isAdded ()) return;
				mLoadingData = false;
				
				HMISearchResultsFragment.this.stopLoadingAnimations();
				
				// A connection type of 0 selects the error_no_internet_cannot_load_book message;
				// any other value selects error_cannot_load_list.
				if (AudiobooksApp.getAppInstance().getConnectionType() == 0)
					HMIParentActivity.getCurrentInstance().showError("", AudiobooksApp.getStringFromIdentifier("error_no_internet_cannot_load_book"));
				else
					HMIParentActivity.getCurrentInstance().showError("", AudiobooksApp.getStringFromIdentifier("error_cannot_load_list"));
					
				// A failed first load leaves this screen, unlike a failed page load in loadPage,
				// which keeps the current page.
				HMIParentActivity.getCurrentInstance().back_clicked(null);
			}
		};

		
			mLoadingData = true;
			APIRequest.connect(APIRequests.V2_SEARCH).addToUri("/"+mSearchTerm).setIsForJLR(true).setTag("SearchResuls")
					.withPostParameters(params).setTTL(3600).setTag("search")
					.setCacheBehaviour(APIRequest.CacheBehaviour.SOFT_CACHE)
					.fire(waiter);

		}

	private ImageView scroll_up, scroll_down;

	/**
	 * Pixels moved per timer tick, and the duration in milliseconds of each smooth scroll.
	 */
	private int mScrollSpeed = 20, mScrollDuration = 1;

	/**
	 * Whether or not a loading operation is in progress.
	 */
	private boolean mLoadingData = false;
	
	
	/**
	 * Any earlier timer is cancelled first, so only one scroll loop runs. A new Timer ticks every
	 * millisecond from no delay on its own thread. Each tick posts smoothScrollBy(direction * 20,
	 * 1) to the UI thread, because list views may only be touched there; direction 1 scrolls down
	 * and -1 scrolls up.
	 */
	void startScrolling(final ListView listView, final int direction)
	{
		if (scrollTimer != null)
			scrollTimer.cancel();

		scrollTimer = new Timer();
		scrollTimer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				getAudiobooksActivity().runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						listView.smoothScrollBy(direction * mScrollSpeed,
								mScrollDuration);
					}
				});
			}

		}, 0, 1);
	}

	Timer scrollTimer = null;

	/**
	 * A cancelled Timer cannot be scheduled again, which is why startScrolling always makes a new
	 * one; cancelling twice has no effect.
	 */
	void stopScrolling()
	{
		if (scrollTimer != null)
			scrollTimer.cancel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Saved state wins over the arguments; onSaveInstanceState writes only the term.
		Bundle args = savedInstanceState;
		
		if (args == null) args = this.getArguments();

		if (args != null)
		{
			mSearchTerm = args.getString ("searchTerm");
		}		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		mView = inflater.inflate(R.layout.hmi_search_results_fragment,
				container, false);

		init(mView);

		return mView;
	}

	/**
	 * The pending request is cancelled, then the lists and page counters go into the arguments
	 * bundle set by newInstance. The "resuming" flag lets the next loadList restore them without a
	 * request.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		cancelApiCalls();
		
		
		Bundle args = getArguments();
		args.putParcelableArrayList("books", mBookList);
		args.putParcelableArrayList("mainBooks", mBooksMain);
		args.putString("searchTerm", mSearchTerm);

		args.putInt("currentPage", currentPage);
		args.putInt("totalBooks", totalBooks);
		args.putInt("totalPages", totalPages);

		args.putBoolean("resuming", true);
		
		
		
	}

	void loadList()
	{
		Bundle args = getArguments ();
		
				
		// Restoring also needs totalBooks to be nonzero. That field lives only as long as this
		// instance, so a recreated fragment starts at 0 and fetches again.
		if (args.getBoolean("resuming") && totalBooks != 0)
		{
			mBookList = args.getParcelableArrayList("books");
			mBooksMain = args.getParcelableArrayList("mainBooks");
			currentPage = args.getInt ("currentPage");

			totalPages = args.getInt ("totalPages");
			totalBooks = args.getInt ("totalBooks");
			
			mHMIBookListAdapter = new HMIBookListAdapter(
					getAudiobooksActivity(), mBookList, mListView,
					AudiobooksApp.getAppInstance());

			mListView.setAdapter(mHMIBookListAdapter);	
			mHMIBookListAdapter.notifyDataSetChanged ();
			
			initialized = true;			
			setCurrentPage (currentPage);
			lastPageLoaded = currentPage;
		}
		else
		{
			// Otherwise the spinner is shown and the first page is requested.
			showLoadingAnimations();
			doAction(mSearchTerm);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// loadList runs on every resume, so coming back to this screen shows the state saved by
		// onPause.
		loadList();
		
		HMIParentActivity.getCurrentInstance().setTitle("Search Results");
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("searchTerm", mSearchTerm);
	}

	/**
	 * Pages up to lastPageLoaded are cut from mBooksMain. If the page size were 10, page 2 would
	 * take indices 10 to 19, stopping early when mBooksMain is shorter. Later pages are requested
	 * from the server.
	 */
	void loadPage(final int page)
	{
		if (!initialized) return;
		
		// Any pending response for another page is cancelled first, so it cannot overwrite this
		// page; this also clears mLoadingData and the spinner.
		cancelApiCalls();

		if (page <= lastPageLoaded)
		{
			mBookList.clear();

			for (int i = (page - 1) * AudiobooksApp.HMI_RESULTS_PER_PAGE; i < ((page - 1) * AudiobooksApp.HMI_RESULTS_PER_PAGE)
					+ AudiobooksApp.HMI_RESULTS_PER_PAGE; i++)
			{
				if (i < mBooksMain.size())
					mBookList.add(mBooksMain.get(i));
				else
					// no need to continue because we won't have any more from the main book list
					break;
			}

			stopLoadingAnimations();
			mHMIBookListAdapter.setCurrentPage(page);
			mHMIBookListAdapter.notifyDataSetChanged();
			mListView.setAdapter(mHMIBookListAdapter);

			if (page > lastPageLoaded)
				lastPageLoaded = page;

			setCurrentPage(page);
			return;
		}

		// The request offset skips earlier pages; if the page size were 10, page 3 would use
		// offset 20.
		showLoadingAnimations();

		APIWaiter waiter = new APIWaiter()
		{

			@Override
			public void executionCompleted(@NonNull String url,
					@NonNull JSONObject apiResponse,
					boolean cachedResult, String tag)
			{
				if (!isAdded ()) return;
				HMISearchResultsFragment.this.mLoadingData = false;
				
				HMISearchResultsFragment.this.stopLoadingAnimations();
				JSONObject books = null;
				try
				{
					JSONObject coreObject = apiResponse.getJSONObject("data");
					books = coreObject.getJSONObject("books");

					
					// keep the highest total reported so far
					mTotalResults = Math.max (coreObject.optInt("totalBooks"), mTotalResults) ;
					totalBooks = mTotalResults;
					totalPages = totalBooks / AudiobooksApp.HMI_RESULTS_PER_PAGE;
					if (totalBooks - (totalPages * AudiobooksApp.HMI_RESULTS_PER_PAGE) > 0)
						totalPages++;

					if (books == null)
						books = new JSONObject();

				} catch (JSONException e)
				{
					// A page without data or books is shown as a failed load; the page on screen stays.
					HMIParentActivity.getCurrentInstance().showError("", AudiobooksApp.getStringFromIdentifier("error_cannot_load_list"));
					return;
				}

				if (books.length() == 0  && mTotalResults < 1)
				{
					HMIParentActivity.getCurrentInstance().showError("", "No results found");
					HMIParentActivity.getCurrentInstance().back_clicked(null);
					return;
				}

				// The list is cleared, so only this response's books are shown. New books are
				// appended to mBooksMain, and since next moves one page at a time, the slices used
				// later stay in page order.
				mBookList.clear();
				
				Iterator<String> keys = ParentActivity.getSortedIterator (books.keys());
				
				try
				{
					while (keys.hasNext ())
					{
						String key = keys.next();
										
						
						Book book = new Book(books.getJSONObject (key), AudiobooksApp.getAppInstance().getImageBaseUrl());
						

						
						if (!mBooksMain.contains(book))
						{
							mBooksMain.add (book);
							mBookList.add (book);
						}
						else
						{
							if (!mBookList.contains(book))
							{
								mBookList.add (book);
							}
						}
						
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				
				
				

				// The existing adapter is reused and told the new page before it is set on the
				// list again.
				mHMIBookListAdapter.setCurrentPage(page);
				mHMIBookListAdapter.notifyDataSetChanged();
				mListView.setAdapter(mHMIBookListAdapter);

				if (page > lastPageLoaded)
					lastPageLoaded = page;

				setCurrentPage(page);
				return;
					
			}

			
			
			@Override
			public void executionError(String url,
					final int errorCode)
			{
				// A failed page load shows an error and keeps the current page and its counters.
				if (!isAdded ()) return;
				
				HMISearchResultsFragment.this.mLoadingData = false;
				
				HMISearchResultsFragment.this.stopLoadingAnimations();
				
				if (AudiobooksApp.getAppInstance().getConnectionType() == 0)
					HMIParentActivity.getCurrentInstance().showError("", AudiobooksApp.getStringFromIdentifier("error_no_internet_cannot_load_book"));
				else
					HMIParentActivity.getCurrentInstance().showError("", AudiobooksApp.getStringFromIdentifier("error_cannot_load_list"));
					
				return;
						
			}
		};
	

		
		List<NameValuePair> params = new ArrayList<NameValuePair> ();
		params.add(new BasicNameValuePair ("numberOfBooks", ""+AudiobooksApp.HMI_RESULTS_PER_PAGE));
		params.add(new BasicNameValuePair ("offset", ""+((page - 1) * AudiobooksApp.HMI_RESULTS_PER_PAGE )));

		mLoadingData = true;
		
		APIRequest.connect(APIRequests.V2_SEARCH).addToUri("/"+mSearchTerm).setIsForJLR(true)
		.withPostParameters(params).setTTL(3600).setTag("search")
		.setCacheBehaviour(APIRequest.CacheBehaviour.SOFT_CACHE)
		.fire(waiter);


	}

	/**
	 * Cancels requests tagged "search" and Volley requests tied to this fragment, then resets the
	 * loading flag and hides the spinner.
	 */
	void cancelApiCalls()
	{
		APIRequest.cancelRequests("search");
		APIVolleyRequest.cancel(this);
		
		mLoadingData = false;
		stopLoadingAnimations();
	}
	
	public void displayError(String error)
	{

	}

	/**
	 * Hides the navigation controls when all books fit on one page; nothing here shows them again.
	 * Back is dimmed on page 1 and next on the last page. Dimming is only visual; the click
	 * handlers do the bound checks.
	 */
	void setCurrentPage(int page)
	{
		currentPage = page;

		if (totalBooks <= AudiobooksApp.HMI_RESULTS_PER_PAGE)
			hmi_list_navigation_controls_layout.setVisibility(View.GONE);

		if (currentPage == 1)
		{
			backButton.setAlpha(0.5f);

		} else
		{
			backButton.setAlpha(1);
		}

		if (currentPage == totalPages)
		{
			nextButton.setAlpha(0.5f);
			// disable next button
		} else
		{
			nextButton.setAlpha(1);
			// enable next button
		}

		hmi_list_navigation_information.setText("Page " + currentPage + " of "
				+ totalPages);
	}

	/**
	 * Spins the loader one turn per second, repeating until stopLoadingAnimations ends it and hides
	 * the spinner view.
	 */
	void showLoadingAnimations()
	{
		// Before the view exists there is no spinner to show.
		if (mView == null) return;

			ImageView loadingSpinner = (ImageView) mView
					.findViewById(R.id.hmi_loading_spinner);
			loadingSpinner.setVisibility(View.VISIBLE);
	
		ObjectAnimator anim = ObjectAnimator.ofFloat(loadingSpinner, "rotation",
				0f, 360f);
		anim.setDuration(1000);
	
		anim.setRepeatCount(Animation.INFINITE);
	
		// Each call replaces the stored set, so stopLoadingAnimations ends only the most recent
		// one.
		spinnerRotationSet = new AnimatorSet();
		spinnerRotationSet.play(anim);
		spinnerRotationSet.start();
	}

	private AnimatorSet spinnerRotationSet;

	/**
	 * Ends the spinner animation if one was started, then hides the spinner through getView, or
	 * through mView when getView returns null.
	 */
	void stopLoadingAnimations()
	{
		if (spinnerRotationSet != null)
			spinnerRotationSet.end();

	
			if (getView () != null) getView().findViewById(R.id.hmi_loading_spinner).setVisibility(View.GONE);
			else
				if (mView != null) mView.findViewById(R.id.hmi_loading_spinner).setVisibility(View.GONE);
	}
}
