/*
 * Shows the books of one category as a paged list, with next and back buttons, a page label, a
 * loading spinner, and a custom scroll thumb that has press-and-hold arrows. onResume calls
 * loadList, which either restores the lists that onPause wrote into the fragment arguments or
 * fetches the first page through doAction. After that, loadPage serves any page up to
 * lastPageLoaded from mBooksMain and asks the server only for a page beyond it, which the buttons
 * reach one step at a time. Both requests carry the "BrowseBooks" tag so that cancelApiCalls can
 * drop them. mLoadingData, currentPage, totalPages and lastPageLoaded are the state shared by the
 * buttons and the response callbacks. init must run in onCreateView before any load, because the
 * callbacks use the views it looks up.
 */
package com.lanvedex.androidapp;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import org.json.JSONException;
import org.json.JSONObject;

public class HMIBrowseBooksFragment extends HMIAudiobooksFragment {

	/**
	 * Root view from onCreateView; showLoadingAnimations checks it and does nothing while it is
	 * null.
	 */
	private View mView = null;
	private ListView mListView = null;
	TextView hmi_list_navigation_information;
	private Button nextButton;
	private Button backButton;
	/**
	 * Rows of the page on screen. The adapter is built over this list, so loadPage clears and
	 * refills it in place and then notifies the adapter.
	 */
	ArrayList<Book> mBooks = new ArrayList<Book>();
	/**
	 * Every book fetched so far, appended in the order the pages arrived, so page p starts at
	 * index (p - 1) * HMI_RESULTS_PER_PAGE; loadPage slices it for pages it already has.
	 */
	ArrayList<Book> mBooksMain = new ArrayList<Book>();
	private int rowHeight;
	private int totalBooks;
	private int currentPage = 1;
	private int totalPages;
	/**
	 * Highest page fetched from the server; pages up to this one are rebuilt from mBooksMain
	 * without a request.
	 */
	private int lastPageLoaded = 1;
	private int id;
	private ImageView scroll_up;
	private ImageView scroll_down;

	HMIBookListAdapter mHMIBookListAdapter = null;

	int mTTL = 0;
	/**
	 * Set once an adapter is attached to the list; loadPage does nothing before that.
	 */
	private boolean initialized = false;
	/**
	 * True while a request is in flight; the next button ignores presses until a callback or
	 * cancelApiCalls clears it.
	 */
	private boolean mLoadingData = false;
	private AnimatorSet spinnerRotationSet;

	/**
	 * Each scroll timer tick moves the list by this many pixels, times the direction, over
	 * mScrollDuration milliseconds.
	 */
	private int mScrollSpeed = 20;
	private int mScrollDuration = 1;

	Timer scrollTimer;

	public HMIBrowseBooksFragment() {
	}

	/**
	 * Fetches the first page of category id, computes totalBooks and totalPages, attaches a new
	 * adapter and shows page 1. On any failure it shows an error and leaves the screen.
	 */
	private void doAction(int id) {

		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// No offset is sent here; the result is treated as page 1 and lastPageLoaded is reset to 1
		// below.
		postParams.add(new BasicNameValuePair("numberOfBooks", ""
				+ AudiobooksApp.HMI_RESULTS_PER_PAGE));
		mLoadingData = true;

		APIRequest.connect(APIRequests.V2_BOOKS_IN_CATEGORY)
				.addToUri("/" + id).setTag("BrowseBooks").setIsForJLR(true)
				.withPostParameters(postParams).fire(new APIWaiter() {
					@Override
					public void executionCompleted(String url,
							JSONObject response, boolean isCached,
							String tag) {
						// The response can arrive after the fragment has left the screen;
						// returning early keeps it away from views and the activity.
						if (!isFragmentUIActive()
								|| HMIParentActivity.getCurrentInstance() == null) {
							return;
						}
						mLoadingData = false;
						stopLoadingAnimations();

						try {
							JSONObject dataObject = response
									.getJSONObject("data");
							JSONObject bookList = dataObject
									.getJSONObject("books");
							totalBooks = dataObject.optInt("totalBooks", 0);

							// Ceiling division. With 10 per page, 25 books give 2 and then,
							// because 5 are left over, 3 pages. 20 books give exactly 2, and 0
							// books give 0.
							totalPages = totalBooks
									/ AudiobooksApp.HMI_RESULTS_PER_PAGE;
							if (totalBooks
									- (totalPages * AudiobooksApp.HMI_RESULTS_PER_PAGE) > 0) {
								totalPages++;
							}

							stopLoadingImageAnimation();

							if (mBooks == null) {
								mBooks = new ArrayList<Book>();
							}

							// JSONObject key order is unspecified, so the keys are sorted first to
							// give the books a stable order.
							Iterator<String> keys = ParentActivity
									.getSortedIterator(bookList.keys());
							while (keys.hasNext()) {
								String currentKey = keys.next();
								JSONObject book = bookList
										.getJSONObject(currentKey);

								Book boObject = new Book(book, AudiobooksApp
										.getAppInstance().getImageBaseUrl());

								// A book already in mBooksMain, as judged by contains, is not
								// stored twice, but it is still put on the current page if it is
								// not there yet.
								if (!mBooksMain.contains(boObject)) {
									mBooksMain.add(boObject);
									mBooks.add(boObject);
								} else {
									if (!mBooks.contains(boObject)) {
										mBooks.add(boObject);
									}
								}
							}

							mHMIBookListAdapter = new HMIBookListAdapter(
									getAudiobooksActivity(), mBooks, mListView,
									AudiobooksApp.getAppInstance());
							mListView.setAdapter(mHMIBookListAdapter);
							mHMIBookListAdapter.notifyDataSetChanged();
							initialized = true;

							setCurrentPage(1);
							lastPageLoaded = 1;
						} catch (JSONException e) {
							// A response without "data" or "books" ends up here. A connection type
							// of 0 selects the no-internet message, and the screen is then left
							// because there is no list to show.
							L.toast(AudiobooksApp
									.getStringFromIdentifier("error_retrieving_book_list"));
							if (AudiobooksApp.getAppInstance()
									.getConnectionType() == 0) {
								HMIParentActivity
										.getCurrentInstance()
										.showError(
												"",
												AudiobooksApp
														.getStringFromIdentifier("error_no_internet_cannot_load_book"));
							} else {
								HMIParentActivity
										.getCurrentInstance()
										.showError(
												"",
												AudiobooksApp
														.getStringFromIdentifier("error_cannot_load_list"));
							}
							e.printStackTrace();
							HMIParentActivity.getCurrentInstance()
									.back_clicked(null);
						}
					}

					@Override
					public void executionError(String url, int respCode) {
						if (!isFragmentUIActive()
								|| HMIParentActivity.getCurrentInstance() == null) {
							return;
						}
						// Clearing the flag before the error lets the next button work again if
						// the screen stays up.
						mLoadingData = false;

						stopLoadingAnimations();
						if (AudiobooksApp.getAppInstance().getConnectionType() == 0) {
							HMIParentActivity
									.getCurrentInstance()
									.showError(
											"",
											AudiobooksApp
													.getStringFromIdentifier("error_no_internet_cannot_load_book"));
						} else {
							HMIParentActivity
									.getCurrentInstance()
									.showError(
											"",
											AudiobooksApp
													.getStringFromIdentifier("error_cannot_load_list"));
						}
						// A failed first load also leaves the screen, the same as a malformed
						// response.
						HMIParentActivity.getCurrentInstance().back_clicked(
								null);
					}
				});

	}

	/**
	 * True only while the fragment is attached and not being detached or removed; both first-load
	 * callbacks check it before touching views.
	 */
	private boolean isFragmentUIActive() {
		if (isAdded() && !isDetached() && !isRemoving()) {
			return true;
		}
		return false;
	}

	/**
	 * The category id goes into the arguments, where onCreate reads it when there is no saved
	 * state.
	 */
	public static HMIBrowseBooksFragment newInstance(int id) {
		HMIBrowseBooksFragment fragment = new HMIBrowseBooksFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * Drops both kinds of pending request, clears the loading flag and hides the spinner, so a
	 * late response cannot overwrite a newer page.
	 */
	void cancelApiCalls() {
		APIRequest.cancelRequests("BrowseBooks");
		APIVolleyRequest.cancel(this);
		mLoadingData = false;

		stopLoadingAnimations();
	}

	public void displayError(String message) {
	}

	void init(View view) {

		mListView = (ListView) view.findViewById(R.id.hmi_listview_book_list);
		nextButton = (Button) view.findViewById(R.id.hmi_next_button);
		backButton = (Button) view.findViewById(R.id.hmi_back_button);
		nextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Presses are ignored while a page is loading and on the last page.
				if (mLoadingData) {
					return;
				} else if (totalPages == currentPage) {
					return;
				}
				loadPage(currentPage + 1);
			}
		});

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only page 1 stops the back button. A pending fetch does not block it, because
				// loadPage cancels that fetch first.
				if (currentPage == 1) {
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

		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The tapped Book comes from the adapter at the tapped position and is handed to
				// the activity to play.
				Book item = (Book) parent.getAdapter()
						.getItem(position);

				getAudiobooksActivity().showNowPlaying(item);

			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {
			}

			@Override
			public void onScroll(AbsListView absListView,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {

				// Size and move the custom scroll thumb to mirror the list's
				// scroll position (rows are separated by a 1px divider)
				if (visibleItemCount > 0) {
					// Worked example: list height 400, scroller 300, rows 79 px, 10 items. Content
					// is 79*10 + 10 = 800, so the thumb is 400 * 0.5 * 0.75 = 150 px, it can move
					// 150 px, and the list can scroll 400 px. That gives a ratio of 0.375.
					float listHeight = mListView.getMeasuredHeight();
					float scrollerHeight = scrollerLayout.getMeasuredHeight();
					rowHeight = mListView.getChildAt(0).getMeasuredHeight();

					// Each row is counted with its 1 px divider.
					float listContentHeight = rowHeight * totalItemCount
							+ 1 * totalItemCount;
					float scrollRatio = scrollerHeight / listHeight;
					float thumbHeightRatio = listHeight / listContentHeight;
					float thumbHeight = listHeight * thumbHeightRatio
							* scrollRatio;
					float movableHeight = scrollerHeight - thumbHeight;
					float movableListHeight = listContentHeight - listHeight;
					float translateRatio = movableHeight / movableListHeight;

					View currentView = mListView.getChildAt(0);
					int row = firstVisibleItem;
					// Pixels scrolled: all full rows above the first visible one, each with its
					// divider, plus the part of that row above the top. Row 2 with a top of -20
					// gives 20 + 158 + 2 = 180, so the thumb moves 67.5 px.
					int y = -currentView.getTop() + row * rowHeight
							+ 1 * row;
					y = Math.abs(y);
					ViewGroup.LayoutParams params = scrollThumb
							.getLayoutParams();
					// Only a new height is set: setting it asks for a layout, and this also runs in
					// every layout of the list.
					if (params.height != (int) thumbHeight) {
						params.height = (int) thumbHeight;
						scrollThumb.setLayoutParams(params);
					}
					scrollThumb
							.setTranslationY(translateRatio * (float) y);
				}

			}
		});

		scroll_up = (ImageView) view.findViewById(R.id.hmi_scroll_up);
		scroll_up.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning true for ACTION_DOWN keeps the rest of the gesture coming to this
				// listener, so UP or CANCEL can stop the timer.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startScrolling(mListView, -1);
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					stopScrolling();
					return true;
				}
				return false;
			}
		});

		scroll_down = (ImageView) view.findViewById(R.id.hmi_scroll_down);
		scroll_down.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startScrolling(mListView, 1);
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					stopScrolling();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Restores from the arguments only when onPause has marked them "resuming" and this instance
	 * still holds a nonzero totalBooks. A fresh instance has totalBooks 0, so it fetches again
	 * through doAction.
	 */
	void loadList() {
		Bundle bundle = getArguments();

		if (bundle.getBoolean("resuming") && totalBooks != 0) {

			// The lists, page and counts are the ones onPause stored; a new adapter is built over
			// the restored mBooks.
			mBooks = bundle.getParcelableArrayList("books");
			mBooksMain = bundle.getParcelableArrayList("mainBooks");
			currentPage = bundle.getInt("currentPage");
			totalPages = bundle.getInt("totalPages");
			totalBooks = bundle.getInt("totalBooks");
			mHMIBookListAdapter = new HMIBookListAdapter(
					getAudiobooksActivity(), mBooks, mListView,
					AudiobooksApp.getAppInstance());
			mListView.setAdapter(mHMIBookListAdapter);
			mHMIBookListAdapter.notifyDataSetChanged();
			initialized = true;

			setCurrentPage(currentPage);
			lastPageLoaded = currentPage;
			return;
		}

		showLoadingAnimations();
		doAction(id);

	}

	/**
	 * Shows page number page. Pages up to lastPageLoaded are cut from mBooksMain; any later page
	 * is requested from the server with an offset.
	 */
	void loadPage(final int page) {

		if (!initialized) {
			return;
		}

		// Any fetch still pending is dropped first, so its response cannot replace the page chosen
		// here.
		cancelApiCalls();

		// Cached page: with 10 per page, page 2 copies indices 10 to 19, or fewer if mBooksMain
		// ends sooner.
		if (page <= lastPageLoaded) {
			mBooks.clear();
			for (int i = (page - 1) * AudiobooksApp.HMI_RESULTS_PER_PAGE; i < (page - 1)
					* AudiobooksApp.HMI_RESULTS_PER_PAGE
					+ AudiobooksApp.HMI_RESULTS_PER_PAGE
					&& i < mBooksMain.size(); i++) {
				mBooks.add(mBooksMain.get(i));
			}

			stopLoadingAnimations();
			mHMIBookListAdapter.setCurrentPage(page);
			mHMIBookListAdapter.notifyDataSetChanged();
			mListView.setAdapter(mHMIBookListAdapter);
			if (page > lastPageLoaded) {
				lastPageLoaded = page;
			}
			setCurrentPage(page);
			return;
		}

		showLoadingAnimations();

		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("numberOfBooks", ""
				+ AudiobooksApp.HMI_RESULTS_PER_PAGE));
		// The offset skips the earlier pages, so page 3 with 10 per page asks from offset 20.
		postParams.add(new BasicNameValuePair("offset", ""
				+ ((page - 1) * AudiobooksApp.HMI_RESULTS_PER_PAGE)));
		mLoadingData = true;
		APIRequest.connect(APIRequests.V2_BOOKS_IN_CATEGORY)
				.addToUri("/" + id).setTag("BrowseBooks").setIsForJLR(true)
				.withPostParameters(postParams).fire(new APIWaiter() {
					@Override
					public void executionCompleted(String url,
							JSONObject response, boolean isCached,
							String tag) {

						// Unlike the first load, this check only tests isAdded.
						if (!isAdded()) {
							return;
						}

						mLoadingData = false;
						stopLoadingAnimations();

						try {
							JSONObject dataObject = response
									.getJSONObject("data");

							JSONObject bookList = dataObject
									.getJSONObject("books");
							dataObject.optInt("totalBooks", 0);

							stopLoadingImageAnimation();

							if (mBooks == null) {
								mBooks = new ArrayList<Book>();
							}
							// mBooks is emptied so that it holds only the books of this page.
							mBooks.clear();
							Iterator<String> keys = ParentActivity
									.getSortedIterator(bookList.keys());
							// A bad book entry stops the loop but keeps the books added so far,
							// and the page is still shown with them.
							try {
								while (keys.hasNext()) {
									String currentKey = keys.next();
									JSONObject book = bookList
											.getJSONObject(currentKey);
									Book boObject = new Book(book, AudiobooksApp
											.getAppInstance().getImageBaseUrl());

									if (!mBooksMain.contains(boObject)) {
										mBooksMain.add(boObject);
										mBooks.add(boObject);
									} else {
										if (!mBooks.contains(boObject)) {
											mBooks.add(boObject);
										}
									}

								}

							} catch (JSONException e) {
								L.e("Error parsing data " + e.getMessage());
							}

							mHMIBookListAdapter.setCurrentPage(page);
							mHMIBookListAdapter.notifyDataSetChanged();
							mListView.setAdapter(mHMIBookListAdapter);

							// Once fetched, the page is within lastPageLoaded, so returning to it
							// later takes the cached branch.
							if (page > lastPageLoaded) {
								lastPageLoaded = page;
							}
							setCurrentPage(page);
						} catch (JSONException e) {
							L.toast(AudiobooksApp
									.getStringFromIdentifier("error_retrieving_book_list"));
							if (AudiobooksApp.getAppInstance()
									.getConnectionType() == 0) {
								HMIParentActivity
										.getCurrentInstance()
										.showError(
												"",
												AudiobooksApp
														.getStringFromIdentifier("error_no_internet_cannot_load_book"));
							} else {
								HMIParentActivity
										.getCurrentInstance()
										.showError(
												"",
												AudiobooksApp
														.getStringFromIdentifier("error_cannot_load_list"));
							}
							e.printStackTrace();
						}
					}

					@Override
					public void executionError(String url, int respCode) {
						// A failed page fetch leaves currentPage and the list as they were, apart
						// from the error message.
						if (!isAdded()) {
							return;
						}
						mLoadingData = false;
						stopLoadingAnimations();
						if (AudiobooksApp.getAppInstance().getConnectionType() == 0) {
							HMIParentActivity
									.getCurrentInstance()
									.showError(
											"",
											AudiobooksApp
													.getStringFromIdentifier("error_no_internet_cannot_load_book"));
						} else {
							HMIParentActivity
									.getCurrentInstance()
									.showError(
											"",
											AudiobooksApp
													.getStringFromIdentifier("error_cannot_load_list"));
						}
					}
				});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the id comes from the saved state, which onSaveInstanceState fills;
		// otherwise it comes from the arguments.
		if (savedInstanceState != null) {
			Bundle b = savedInstanceState;
			if (b != null) {
				id = b.getInt("id");

			}

		} else {
			Bundle b = getArguments();
			if (b != null) {
				id = b.getInt("id");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(
				R.layout.hmi_browse_books_fragment, container, false);
		init(mView);

		return mView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pending requests are cancelled so that no callback runs while paused.
		cancelApiCalls();

		// The arguments bundle serves as storage across the pause; loadList reads these keys when
		// "resuming" is set.
		Bundle bundle = getArguments();
		bundle.putParcelableArrayList("books", mBooks);
		bundle.putParcelableArrayList("mainBooks", mBooksMain);
		bundle.putInt("id", id);
		bundle.putInt("currentPage", currentPage);
		bundle.putInt("totalBooks", totalBooks);
		bundle.putInt("totalPages", totalPages);
		bundle.putBoolean("resuming", true);
	}

	@Override
	public void onResume() {
		super.onResume();

		loadList();
		String title = "Browse";
		// A positive id titles the screen with that genre's name; otherwise it keeps "Browse".
		if (id > 0) {
			Genre genre = Genre.getGenreAtId(id);
			title = genre.getName();
		}
		getAudiobooksActivity().setTitle(title);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the id is saved here; the book lists are kept in the arguments by onPause.
		outState.putInt("id", id);
	}

	/**
	 * Records the page and refreshes the controls: back is at half alpha on page 1, next is at
	 * half alpha when page equals totalPages, and the label reads "Page 2 of 3".
	 */
	void setCurrentPage(int page) {
		this.currentPage = page;

		if (currentPage == 1) {
			backButton.setAlpha(.5f);
		} else {
			backButton.setAlpha(1);
		}
		if (currentPage == totalPages) {
			nextButton.setAlpha(.5f);
		} else {
			nextButton.setAlpha(1);
		}
		hmi_list_navigation_information.setText("Page " + currentPage + " of "
				+ totalPages);
	}

	/**
	 * The spinner turns 360 degrees every second and repeats until stopLoadingAnimations ends it. A
	 * fragment without a view is skipped.
	 */
	void showLoadingAnimations() {
		if (mView == null) {
			return;
		}

		ImageView spinner = (ImageView) mView
				.findViewById(R.id.hmi_loading_spinner);
		spinner.setVisibility(View.VISIBLE);

		ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(spinner,
				"rotation", 0f, 360f);
		rotationAnim.setDuration(1000);
		rotationAnim.setRepeatCount(Animation.INFINITE);
		// Each call makes a new set and the field keeps only the latest, which is the one
		// stopLoadingAnimations ends.
		spinnerRotationSet = new AnimatorSet();
		spinnerRotationSet.play(rotationAnim);
		spinnerRotationSet.start();
	}

	/**
	 * Holding an arrow runs a Timer with no delay and a 1 ms period, and each tick scrolls by
	 * direction times mScrollSpeed. Direction -1 scrolls up and 1 scrolls down. Any previous timer
	 * is cancelled so that only one drives the list.
	 */
	void startScrolling(final ListView listView, final int direction) {
		if (scrollTimer != null) {
			scrollTimer.cancel();
		}

		scrollTimer = new Timer();
		scrollTimer.schedule(new TimerTask() {

			@Override
			public void run() {

				// TimerTask runs on the Timer's own thread, so the scroll is posted to the UI
				// thread.
				getAudiobooksActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						listView.smoothScrollBy(direction * mScrollSpeed,
								mScrollDuration);

					}
				});

			}
		}, 0, 1);
	}

	/**
	 * Ends the spinner's rotation and hides it; it returns early once the fragment has no view.
	 */
	void stopLoadingAnimations() {
		if (getView() == null) {
			return;
		}
		if (spinnerRotationSet != null) {
			spinnerRotationSet.end();
		}
		getView().findViewById(R.id.hmi_loading_spinner).setVisibility(
				View.GONE);
	}

	/**
	 * Cancelling stops further ticks; startScrolling replaces the timer on the next press.
	 */
	void stopScrolling() {
		if (scrollTimer != null) {
			scrollTimer.cancel();
		}
	}

}
