/*
 * Shows keyword search results in a list, fetching them page by page from V2_SEARCH and adding
 * more as the user scrolls near the end. onCreate builds the waiter first. onCreateView then runs
 * init, which either reuses a book list passed in the arguments or fires the first request with
 * that waiter. The waiter merges each response's books into mBookList, refreshes the adapter and
 * calls doPagination to advance pageNum. paginate fires the next page only when pageNum is ahead
 * of lastRequestedPage and the row count is below mTotalResults. The scroll listener is detached
 * after each request is fired and reattached by the waiter.
 */
package com.lanvedex.androidapp;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.jdt.annotation.NonNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a keyword search against V2_SEARCH and shows the books in a list that loads more pages as
 * the user scrolls. Results arrive through the fragment's own waiter, which is built in onCreate.
 */
public class SearchFragment extends AudiobooksFragment {

	/**
	 * Built by init when books come in the arguments, by the waiter on its first books, or again
	 * in onResume; setSearchTerm sets it to null so the next response builds a fresh one.
	 */
	com.lanvedex.androidapp.lazylist.BookAdapter				adapter;
	AudiobooksApp												app					= null;
	boolean														canPaginate			= false;
	private boolean												showKeyboard		= false;
	/**
	 * The next page to request; each response with books raises it by one, so after the first
	 * response it is 2 while lastRequestedPage is still 1, which lets paginate run.
	 */
	private int													pageNum				= 1;
	ArrayList<Book>												mBookList			= null;
	private APIWaiter											waiter;
	/**
	 * The server's totalBooks for this search, only ever raised by the waiter; paginate compares
	 * the list's row count against it.
	 */
	int															mTotalResults		= 0;

	String		mAction					= "";
	/**
	 * Starts at 1 because init requests the first page itself, so paginate waits until a response
	 * has moved pageNum to 2.
	 */
	int			lastRequestedPage		= 1;
	int			mStartingPoint			= 0;
	ListView	mListView;
	int			previousNum				= 0;
	String																mSearchTerm				= "";
	private	View														view						= null;
	CustomFontTextView								txtView;
	private int													mPreviousScrollPosition	= -1;
	private String	mSortMode;
	private boolean													isSearching				= false;
	private boolean													hasSearched				= false;
	/**
	 * First visible row saved in onPause and restored by onResume, where 0 doubles as nothing to
	 * restore.
	 */
	int																mPausedSelection		= 0;

	private AnimatorSet	spinnerRotationSet;

	private OnScrollListener	scrollListener	= new OnScrollListener(){
		@Override
		public void onScroll(final AbsListView listview, final int firstVisibleItem, final int visibleItemCount,
				final int totalItemCount) {
			// getCount includes the footer, so with 20 books plus the footer the count is 21, and
			// this fires only once position 20 (the footer) is on screen; onScroll runs on every
			// scroll step, and paginate's own checks stop repeat requests.
			if (listview.getLastVisiblePosition() > (listview.getCount() - 2)) {
				paginate();
			}
		}

		@Override
		public void onScrollStateChanged(final AbsListView view, final int scrollState) {
			// Only a user's scroll gets here, and never while a request is out (the listener is
			// detached then). A page whose request failed left pageNum at lastRequestedPage; it
			// counts as not requested again, and paginate asks for it.
			if (lastRequestedPage == pageNum) {
				lastRequestedPage = pageNum - 1;
				paginate();
			}
		}

	};

	private void handleIntent(final Intent intent) {
		final boolean isSearchAction = Intent.ACTION_SEARCH.equals(intent.getAction());

	}

	private void init(final View view) {
		mListView = (ListView) view.findViewById(R.id.list);

		// A 200-pixel spacer footer that cannot be selected; it is the last row that triggers
		// paging, and paginate removes it once no more results are due.
		txtView = new CustomFontTextView(mListView.getContext());
		txtView.setHeight(200);
		mListView.addFooterView(txtView, null, false);
		txt_show_list = (CustomFontTextView) view.findViewById(R.id.txt_show_list);
		// Tapping the prompt that onResume shows in place of the list collapses the search view
		// and brings the list back.
		txt_show_list.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				ParentActivity.getCurrentInstance().collapseSearchView();
				v.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);

			}
		});

		Bundle args = getArguments();
		this.view = view;

		if (args != null) { // We got search parameters
			mSearchTerm = args.getString("Search Term", "").trim();
			mSortMode = args.getString("Sort").trim();
			L.v("Sort PAram: "+ mSortMode);
			// A book list passed in the arguments is shown as it is, with no network request.
			if (args.getParcelableArrayList("books") != null) {
				mBookList = args.getParcelableArrayList("books");
				mAction = args.getString("action");
				mTotalResults = args.getInt("totalResults");
				adapter = new com.lanvedex.androidapp.lazylist.BookAdapter(getActivity(), mBookList, getActivity());
				adapter.setListItem(mBookList);
				adapter.notifyDataSetChanged();
				mListView.setAdapter(adapter);

			} else if (!mSearchTerm.equals("")) {
				final ArrayList<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
				valuePairs.add(new BasicNameValuePair("numberOfBooks", "" + AudiobooksApp.RESULTS_PER_PAGE));
				valuePairs.add(new BasicNameValuePair("offset", "" + 0));
				valuePairs.add(new BasicNameValuePair("sort", mSortMode));
				ParentActivity.getCurrentInstance().setSearchTerm(mSearchTerm);
				try {
					// getCount stays 0 until an adapter is set, so a view that already shows
					// results is not searched again.
					if(mListView.getCount() == 0){
						// The term goes into the URI path; the "search" plus term tag is shared
						// with paginate, so cancelRequests stops the first request and later pages
						// alike.
						APIRequest.connect(APIRequests.V2_SEARCH).addToUri("/" + mSearchTerm)
						.withPostParameters(valuePairs).setTTL(3600).setTag("search" + mSearchTerm)
						.setCacheBehaviour(APIRequest.CacheBehaviour.SOFT_CACHE).showSpinner(getAudiobooksActivity())
						.fire(waiter);
						// Stays detached until the waiter reattaches it, so scrolling cannot start
						// paging before the first page arrives.
						mListView.setOnScrollListener(null);
						isSearching = true;
						animateLoadingImage(view);
					} else {
						L.debugToast("no point in re-searching");
					}
				} catch (Exception e) {
					e.printStackTrace();
					view.findViewById(R.id.txt_invalid_characters).setVisibility(View.VISIBLE);
					view.findViewById(R.id.loading_activity_search_layout).setVisibility(View.GONE);
				}
			} else {
				L.errorToast(getString(R.string.error_search_processing));
			}
		} else {
			L.errorToast(getString(R.string.error_search_processing));
		}

	}

	/**
	 * The search runs in ParentActivity, which holds this fragment. FLAG_ACTIVITY_NEW_TASK is
	 * needed when the context is not an Activity.
	 */
	public static void launchSearch(Context context, String searchTerm, boolean isNewTask){
		ParentActivity.launchSearch(context, searchTerm, isNewTask);
	}

	/**
	 * init reads these two keys; because no "books" list is set, init fires the first request
	 * itself.
	 */
	public static SearchFragment newInstance(String searchTerm, String sortMode) {
		SearchFragment fragment = new SearchFragment();
		Bundle args = new Bundle();
		args.putString("Search Term", searchTerm);
		args.putString("Sort", sortMode);
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public void animateLoadingImage(View view) {
		if (view == null) {
			return;
		}

		ImageView animateLoader = (ImageView) view.findViewById(R.id.rotational_spinner);
		animateLoader.setImageResource(AudiobooksApp.CURRENT_BRAND.bigSpinnerImage);
		// The set is kept in a field so stopLoadingImageAnimation can end it later.
		spinnerRotationSet = (AnimatorSet) AnimatorInflater.loadAnimator(AudiobooksApp.getAppInstance(),
				R.animator.spinner_rotational);

		spinnerRotationSet.setTarget(animateLoader);
		spinnerRotationSet.start();

	}

	public void cancelRequests() {
		APIRequest.cancelRequests("search" + mSearchTerm);
	}

	/**
	 * The row count includes the footer, so canPaginate is true only while count is above books
	 * plus one.
	 */
	protected void doPagination(final int count, final int page, final String action) {
		final int currentNum = mListView.getCount();
		mTotalResults = count;
		pageNum = page;
		mAction = action;
		if (count > currentNum) {
			canPaginate = true;
		} else {
			canPaginate = false;
		}
	}

	@Override
	public View getView() {
		// Falls back to the view inflated in onCreateView while the fragment's own view is still
		// null, for example during onCreateView itself.
		return super.getView() != null ? super.getView() : view;
	}


	protected int increaseAndGetPageNum() {
		// Pre-increment: the caller gets the raised value, so page 1 becomes 2 before doPagination
		// stores it.
		return ++pageNum;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		L.iT("TJCLASS", "SearchFragment");
		super.onCreate(savedInstanceState);
		// Restored state marks the search as done, so onResume rebuilds the list from the saved
		// books.
		if (savedInstanceState != null) {
			mBookList = savedInstanceState.getParcelableArrayList("books");
			mSearchTerm = savedInstanceState.getString("searchTerm");
			mAction = savedInstanceState.getString("action");
			mTotalResults = savedInstanceState.getInt("totalResults");
			hasSearched = true;
		}

		// Must exist before onCreateView, because init fires the first request with it.
		waiter = new APIWaiter(){
			@Override
			public void executionCompleted(@NonNull final String requestedFor, @NonNull final JSONObject data,
					final boolean cached, final String tag) {

				final SearchFragment fragment = SearchFragment.this;
				// A response that arrives after the fragment has lost its view or activity is
				// dropped.
				if (fragment.getView() == null || fragment.getActivity() == null) {
					return;
				}
				fragment.hasSearched = true;

				fragment.getView().findViewById(R.id.loading_activity_search_layout).setVisibility(View.GONE);
				fragment.stopLoadingImageAnimation();
				fragment.getView().findViewById(R.id.txt_invalid_characters).setVisibility(View.GONE);

				((ParentActivity) fragment.getActivity()).hideMoreResults();
				AudiobooksApp.getAppInstance();
				L.e("The response: " + data);

				if (fragment.mBookList == null) {
					fragment.mBookList = new ArrayList<Book>();

				}

				JSONObject jsonBooks = null;

				final CustomFontTextView txtView = (CustomFontTextView) fragment.getView().findViewById(R.id.txt_no_results);
				txtView.setText(R.string.no_results_found);

				try {
					final JSONObject rawData = data.getJSONObject("data");
					jsonBooks = rawData.optJSONObject("books");
					// optInt gives 0 when totalBooks is missing, and max keeps the larger total
					// from an earlier page.
					fragment.mTotalResults = Math.max(rawData.optInt("totalBooks"), fragment.mTotalResults);
					if (fragment.mTotalResults > 0) {
						fragment.setTitle(fragment.getString(R.string.search) + ": " + fragment.mSearchTerm);
					}
				} catch (final JSONException e) {
					// A response without "data" leaves jsonBooks null; the no-results text shows
					// only if no total is known yet.
					if (fragment.mTotalResults < 1) {

						txtView.setVisibility(View.VISIBLE); // You have no
																// audiobooks...
																// wah wah.
					}

					L.e("Error parsing json data " + e.toString());

					e.printStackTrace();
				}

				if (jsonBooks == null) {
					jsonBooks = new JSONObject();
				}

				if (jsonBooks.length() != 0) {
					fragment.mListView.setVisibility(View.VISIBLE);
					// Books clear the error that a failed page left above the list.
					txtView.setVisibility(View.GONE);
					Book tempBook = null;
					// Keys are read in the order getSortedIterator gives, and each book is parsed
					// on its own, so one bad entry is logged and skipped.
					for (final Iterator i = ParentActivity.getSortedIterator(jsonBooks.keys()); i.hasNext();) {
						try {
							tempBook = new Book(jsonBooks.getJSONObject((String) i.next()), AudiobooksApp
									.getAppInstance().getImageBaseUrl());
							L.v("Got this book back: " + tempBook);
							// Compared with Book's equals, so a page that overlaps earlier ones
							// adds no duplicates.
							if (!fragment.mBookList.contains(tempBook)) {
								fragment.mBookList.add(tempBook);
							}

						} catch (final JSONException e) {
							Log.e("com.lanvedex.androidapp", "Error parsing data " + e.toString());
						}
					}

					fragment.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override
						public void onItemClick(final AdapterView<?> parent, final View view, final int position,
								final long id) {
							// The footer has an id below 0 in the wrapped adapter, so tapping it
							// does nothing.
							if (id > 0) {
								ParentActivity.getCurrentInstance().collapseSearchView();
								final Book book = (Book) parent.getAdapter().getItem(position);
								fragment.displayBookDetails(book);
								fragment.mStartingPoint = position;
								// Pending page requests are cancelled once the user opens a book,
								// and mStartingPoint keeps the tapped row.
								fragment.cancelRequests();
							}
						}
					});

					if (fragment.adapter == null) {
						fragment.adapter = new com.lanvedex.androidapp.lazylist.BookAdapter(fragment.getActivity(),
								fragment.mBookList, fragment.getActivity());
						fragment.mListView.setAdapter(fragment.adapter);
					} else {
						fragment.adapter.setListItem(fragment.mBookList);
						fragment.adapter.notifyDataSetChanged();
					}
					// Reattached only after the books are in, so the next scroll can ask for the
					// next page.
					fragment.mListView.setOnScrollListener(fragment.scrollListener);
					fragment.isSearching = false;
					// Advancing pageNum past lastRequestedPage is what lets paginate fire again.
					fragment.doPagination(fragment.mTotalResults, fragment.increaseAndGetPageNum(), "search/"
							+ fragment.mSearchTerm);
					return;
				}
				// This shouldn't happen unless there are 0 books: print error
				// message
				if (fragment.mTotalResults < 1) {

					// Reached when the response has no books; pageNum is not advanced and the
					// scroll listener is not reattached on this path.
					txtView.setVisibility(View.VISIBLE); // There's no data
															// here...
				}

			}

			@Override
			public void executionError(@NonNull final String requestedFor, final int errorCode) {
				final SearchFragment fragment = SearchFragment.this;
				if (fragment.getView() == null || fragment.getActivity() == null) {
					return;
				}

				((ParentActivity) fragment.getActivity()).hideMoreResults();

				fragment.getView().findViewById(R.id.loading_activity_search_layout).setVisibility(View.GONE);

				final CustomFontTextView txtView = (CustomFontTextView) fragment.getView().findViewById(R.id.txt_no_results);

				// A connection type of 0 picks the not-connected message, and any other type picks
				// the general search-problem text.
				if (AudiobooksApp.getAppInstance().getConnectionType() == 0) {
					txtView.setText(fragment.getString(R.string.error_no_results_not_connected));
				} else {
					txtView.setText(fragment.getString(R.string.error_search_problem_this_time));
				}
				txtView.setVisibility(View.VISIBLE);

				fragment.mListView.setOnScrollListener(fragment.scrollListener);

			}
		};
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_sort_actionprovider, menu);
	}

	private CustomFontTextView	txt_show_list;
	private boolean	showTapToShowRecentResults	= false;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The inflated view is kept in the field so getView can return it before the fragment's
		// own view is set.
		view = inflater.inflate(R.layout.activity_search, container, false);
		init(view);
		return view;

	}

	


	@Override
	public void onDetach() {
		super.onDetach();
		// Cancels every request with this term's tag, so no response comes back to a detached
		// fragment.
		cancelRequests();
	}

	
	@Override
	public void onPause() {
		super.onPause();
		mPausedSelection = mListView.getFirstVisiblePosition();
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(getString(R.string.search)+": "+ mSearchTerm);
		if(mTotalResults > 0){
			ParentActivity.getCurrentInstance().setSearchTerm(mSearchTerm);
		}
		// Only after a response or restored state; before that the loading spinner is left
		// running.
		if (hasSearched) {
			stopLoadingImageAnimation();
			if (mBookList != null) {
				if (mBookList.size() > 0) {
					L.v("Search reused");
					// A new adapter wraps the same mBookList, so the rows survive the fragment
					// being paused.
					adapter = new com.lanvedex.androidapp.lazylist.BookAdapter(getActivity(), mBookList, getActivity());
					adapter.notifyDataSetChanged();
					mListView.setAdapter(adapter);
					mListView.setVisibility(View.VISIBLE);
					mListView.setOnScrollListener(scrollListener);
					if(mPausedSelection > 0){
						mListView.setSelectionFromTop(mPausedSelection, 0);
						mPausedSelection = 0;
					}
				} else {
					L.v("Search not reused");
					final CustomFontTextView txtView = (CustomFontTextView) getView().findViewById(R.id.txt_no_results);
					txtView.setText(R.string.no_results_found);

					txtView.setVisibility(View.VISIBLE); // You have no
															// audiobooks...
															// wah wah.
				}
			}
			// A one-shot flag from setShowTapToShowRecentResults: the list is hidden behind a tap
			// prompt showing the term, and the flag is cleared so this happens once.
			if (showTapToShowRecentResults) {
				txt_show_list.setVisibility(View.VISIBLE);
				txt_show_list.setText("\n" +
				
						getString(R.string.search_results_tap) + " \n\n"
						+ "\"" + mSearchTerm + "\""
						);
				mListView.setVisibility(View.GONE);
				showTapToShowRecentResults = false;
			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// These keys differ from the "Search Term" argument key; onCreate reads them back.
		outState.putString("searchTerm", mSearchTerm);
		outState.putParcelableArrayList("books", mBookList);
		outState.putString("action", mAction);
		outState.putInt("totalResults", mTotalResults);
	}
	
	/**
	 * Each page is requested once, and again only after its request failed and the user scrolled
	 * (onScrollStateChanged). pageNum only moves past lastRequestedPage after a response arrives,
	 * and the request stops for good once the rows, footer included, reach mTotalResults.
	 */
	@SuppressWarnings("unchecked")
	public void paginate() {
		// Don't search if we're asking for something we already have...
		if (lastRequestedPage < pageNum) {
			// Don't search if we know there are no more results
			if (mListView.getCount() >= mTotalResults) {
				// Example: with mTotalResults 25 and 24 books plus the footer, the count is 25, so
				// the footer goes and no request is made.
				mListView.removeFooterView(txtView);

				return;
			} else {
				// We should not try to paginate until we've gotten SOME SEARCH RESULTS
				if (mListView.getCount() != 0) {
					// Display "more results coming" indicator
					if (((previousNum = mListView.getCount()) < mTotalResults)) {

						// previousNum counts the footer, hence the +1: with 25 total, 20 books and
						// a page size of 20, this gives min(20, 25 - 21 + 1) = 5 more results.
						final int newCount = Math.min(AudiobooksApp.RESULTS_PER_PAGE, mTotalResults - previousNum + 1);
						((ParentActivity) getActivity()).displayMoreResults(newCount);
					}
					// Set before the request so the many onScroll calls that follow do not fire
					// the same page twice.
					lastRequestedPage = pageNum;

					L.v("Search page: " + pageNum);

					final ArrayList<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
					valuePairs.add(new BasicNameValuePair("numberOfBooks", "" + AudiobooksApp.RESULTS_PER_PAGE));
					if (pageNum == 1) {
						valuePairs.add(new BasicNameValuePair("offset", "" + pageNum));
					} else {
						// Page 2 with a page size of 20 asks for offset 20, which follows the
						// first request's offset of 0.
						valuePairs.add(new BasicNameValuePair("offset", "" + (pageNum - 1) * AudiobooksApp.RESULTS_PER_PAGE));
					}
					valuePairs.add(new BasicNameValuePair("sort", mSortMode));
					// Unlike the first request, this one sets no TTL or cache behaviour; it shares
					// the same tag for cancelling.
					APIRequest.connect(APIRequests.V2_SEARCH).addToUri("/" + mSearchTerm).withPostParameters(valuePairs)
					.setTag("search" + mSearchTerm).showSpinner(getAudiobooksActivity()).fire(waiter);

					mListView.setOnScrollListener(null);
					isSearching = true;

				}
			}
		}
	}

	/**
	 * Runs init again on the current view with the new term; mBookList, pageNum and mTotalResults
	 * are left as they are.
	 */
	public void setSearchTerm(final String newSearch) {
		mSearchTerm = newSearch;
		mListView = null;
		adapter = null;
		init(getView());
	}

	public void setShowTapToShowRecentResults(boolean showTapToShowRecentResults) {
		this.showTapToShowRecentResults = showTapToShowRecentResults;

	}



	/**
	 * Returns the previous flag and then sets it, so the first call gives false and every later
	 * call gives true.
	 */
	public boolean showKeyboard() {

		final boolean showKeyboard = this.showKeyboard;
		this.showKeyboard = true;
		return showKeyboard;
	}

	@Override
	public void stopLoadingImageAnimation() {
		if (getView() == null) {
			return;
		}
		if (spinnerRotationSet != null) {
			// end() jumps the rotation to its final state instead of leaving it running.
			spinnerRotationSet.end();

		}
		getView().findViewById(R.id.loading_activity_search_layout).setVisibility(View.GONE);

	}
}
