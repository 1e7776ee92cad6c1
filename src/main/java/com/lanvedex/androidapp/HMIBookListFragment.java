/*
 * Shows one category's books as a paged list on the HMI screen, with page buttons, a custom scroll
 * thumb and hold-to-scroll arrows. Each onResume calls loadList, which either restores the list
 * state that onPause wrote into the arguments bundle or fetches the first page through doAction.
 * The next and back buttons call loadPage, which serves pages already fetched from mBooksMain and
 * requests later pages from the server by offset. currentPage, totalPages and lastPageLoaded are
 * shared by these paths, and setCurrentPage turns them into button dimming and the "Page x of y"
 * label.
 */
package com.lanvedex.androidapp;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HMIBookListFragment extends HMIAudiobooksFragment {
	private View mView = null;
	private ListView mListView = null;
	private int mAction = 0;
	private String mTitle = null;
	/**
	 * Rows of the page now on screen; it is the list the adapter shows, so loadPage clears and
	 * refills it in place rather than replacing it.
	 */
	ArrayList<Book> mBooks = new ArrayList<Book>();
	/**
	 * Every distinct book fetched so far, in fetch order; loadPage slices it by index, so page n's
	 * books are expected at indices (n-1)*HMI_RESULTS_PER_PAGE onward.
	 */
	ArrayList<Book> mBooksMain = new ArrayList<Book>();
	private int currentPage = 1;
	private int totalPages;
	/**
	 * Highest page fetched from the server; any page up to it is rebuilt from mBooksMain without a
	 * request.
	 */
	private int lastPageLoaded = 1;
	HMIBookListAdapter mHMIBookListAdapter = null;
	private int totalBooks;
	private Button nextButton;
	private Button backButton;
	/**
	 * Set once the first page has arrived or been restored; loadPage does nothing before that.
	 */
	private boolean initialized = false;
	TextView hmi_list_navigation_information;
	private int rowHeight;
	/**
	 * True while a page request is in flight; the next button ignores clicks meanwhile.
	 */
	private boolean mLoadingData = false;
	private AnimatorSet spinnerRotationSet;
	int mTTL = 0;
	Timer scrollTimer;
	/**
	 * Pixels per timer tick and duration in milliseconds passed to smoothScrollBy while an arrow
	 * is held.
	 */
	private int mScrollSpeed = 20;
	private int mScrollDuration = 1;
	private ImageView scroll_up;
	private ImageView scroll_down;

	/**
	 * Requests the first page (offset 0) of the category whose id is action, then sets the totals,
	 * builds a new adapter over mBooks and resets paging to page 1.
	 */
	private void doAction(int action) {

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("numberOfBooks", "" + AudiobooksApp.HMI_RESULTS_PER_PAGE));
		params.add(new BasicNameValuePair("offset", "0"));
		mLoadingData = true;

		final String category = action + "";
		APIRequest.connect(APIRequests.V2_BOOKS_IN_CATEGORY).addToUri("/" + category).withPostParameters(params).setIsForJLR(true).setTag("BookList").fire(new APIWaiter() {
			@Override
			public void executionCompleted(String url, JSONObject response, boolean local, String tag) {
				// The response can arrive after the fragment was detached, when its views and
				// activity may be gone.
				if (!isAdded())
					return;

				mLoadingData = false;
				stopLoadingAnimations();
				try {
					String status = response.getString("status");
					JSONObject data = response.getJSONObject("data");
					totalBooks = data.optInt("totalBooks", 0);
					// Ceiling division: with 10 per page, 45 books give 45/10 = 4 and a remainder
					// of 5, so the next line raises totalPages to 5; 40 books stay at 4.
					totalPages = totalBooks / AudiobooksApp.HMI_RESULTS_PER_PAGE;
					
					if (totalBooks - AudiobooksApp.HMI_RESULTS_PER_PAGE * totalPages > 0)
						totalPages++;
					stopLoadingImageAnimation();

					String message = data.optString("message", "");
					if (mBooks == null)
						mBooks = new ArrayList<Book>();

					int mBooksSize = mBooks.size();
					JSONObject bookList = data.getJSONObject("books");
					// Keys are walked through ParentActivity.getSortedIterator rather than in the
					// JSON object's own iteration order, which org.json does not define.
					Iterator<?> keyStrings = ParentActivity.getSortedIterator(bookList.keys());

					while (keyStrings.hasNext()) {
						String key = (String) keyStrings.next();
						Book temp = new Book(bookList.getJSONObject(key), AudiobooksApp.getAppInstance().getImageBaseUrl());
						// A book not seen before goes into both lists; one already in mBooksMain
						// is added to the page only if it is not there yet. Both checks rely on
						// Book's equals.
						if (!mBooksMain.contains(temp)) {
							mBooksMain.add(temp);
							mBooks.add(temp);
						} else {
							if (!mBooks.contains(temp)) {
								mBooks.add(temp);
							}
						}
					}
					mHMIBookListAdapter = new HMIBookListAdapter(getAudiobooksActivity(), mBooks, mListView, AudiobooksApp.getAppInstance());
					mListView.setAdapter(mHMIBookListAdapter);
					mHMIBookListAdapter.notifyDataSetChanged();
					initialized = true;
					// Paging state is reset to page 1, with only that page counted as fetched.
					setCurrentPage(1);
					lastPageLoaded = 1;
				} catch (JSONException e) {
					// A connection type of 0 selects the no-internet message; any other type gets
					// the generic list error.
					L.toast(AudiobooksApp.getStringFromIdentifier("error_retrieving_book_list"));
					if (AudiobooksApp.getAppInstance().getConnectionType() == 0)
						HMIParentActivity.getCurrentInstance().showError("", AudiobooksApp.getStringFromIdentifier("error_no_internet_cannot_load_book"));
					else
						HMIParentActivity.getCurrentInstance().showError("", AudiobooksApp.getStringFromIdentifier("error_cannot_load_list"));
					e.printStackTrace();
				}
			}

			public void executionError(String url, int responseCode) {
				mLoadingData = false;
				stopLoadingAnimations();
				if (AudiobooksApp.getAppInstance().getConnectionType() == 0)
					HMIParentActivity.getCurrentInstance().showError("", AudiobooksApp.getStringFromIdentifier("error_no_internet_cannot_load_book"));
				else
					HMIParentActivity.getCurrentInstance().showError("", AudiobooksApp.getStringFromIdentifier("error_cannot_load_list"));
				// With the first page failed there is nothing to show, so the screen navigates
				// back.
				HMIParentActivity.getCurrentInstance().back_clicked(null);
			};
		});
	}

	/**
	 * Stores action and title in the arguments bundle that onCreate reads; onPause later adds the
	 * saved list state to this same bundle.
	 */
	public static HMIBookListFragment newInstance(int mAction, String mTitle) {
		HMIBookListFragment mHMIBookListFragment = new HMIBookListFragment();
		Bundle args = new Bundle();
		args.putInt("action", mAction);
		args.putString("title", mTitle);
		mHMIBookListFragment.setArguments(args);
		return mHMIBookListFragment;
	}

	/**
	 * Cancels requests tagged "BookList" plus those registered for this fragment, and clears the
	 * loading flag so the next button responds again.
	 */
	void cancelApiCalls() {
		APIRequest.cancelRequests("BookList");
		APIVolleyRequest.cancel(this);
		mLoadingData = false;
		stopLoadingAnimations();
	}

	void init(View view) {
		mListView = (ListView) view.findViewById(R.id.hmi_listview_book_list);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// opens the now playing screen for the clicked book
			@Override
			public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
				Book mBook;
				// The item is read from the adapter so the position matches the row that was
				// tapped.
				mBook = (Book) (parent.getAdapter()).getItem(position);

				getAudiobooksActivity().showNowPlaying(mBook);
			}
		});
		nextButton = (Button) view.findViewById(R.id.hmi_next_button);
		backButton = (Button) view.findViewById(R.id.hmi_back_button);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mLoadingData)
					return;

				// Already on the last page, so there is nothing further to load.
				if (totalPages == currentPage)
					return;
				loadPage(currentPage + 1);
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (currentPage == 1)
					return;
				loadPage(currentPage - 1);
			}
		});

		hmi_list_navigation_information = (TextView) view.findViewById(R.id.hmi_list_navigation_information);
		final RelativeLayout scrollerLayout = (RelativeLayout) view.findViewById(R.id.hmi_scroller_layout);
		final ImageView scrollThumb = (ImageView) view.findViewById(R.id.hmi_scroll_thumb);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// With no visible rows getChildAt(0) would be null, so the thumb is left as it is.
				if (visibleItemCount > 0) {
					int dividerHeight = 1;
					float mListViewHeight = (float) mListView.getMeasuredHeight();
					float mScrollViewHeight = scrollerLayout.getMeasuredHeight();
					rowHeight = mListView.getChildAt(0).getMeasuredHeight();

					// Every row is assumed to be as tall as the first plus a 1-pixel divider: 20
					// rows of 99 pixels give 2000.
					float contentHeight = (totalItemCount * rowHeight) + (totalItemCount * dividerHeight);
					float scrollerHeightFactor = (mScrollViewHeight / mListViewHeight);
					// Thumb height is the visible share of the content: a 500-pixel list over 2000
					// of content gives 125, scaled below by scrollerHeightFactor to the track's
					// height.
					float scrollThumbHeight = mListViewHeight / contentHeight * mListViewHeight;
					// Maps scrolled pixels to thumb travel, (track height − thumb height) /
					// (content height − list height), so a fully scrolled list puts the thumb at
					// the track's end.
					float sizeProportion = (mScrollViewHeight - scrollThumbHeight * scrollerHeightFactor) / (contentHeight - mListViewHeight);
					// Scrolled distance: rows above times row height plus divider, plus how far
					// the first visible row is cut off, since its top is zero or negative.
					float startFrom = Math.abs(mListView.getChildAt(0).getTop() - (rowHeight * firstVisibleItem) - (firstVisibleItem * dividerHeight));
					LayoutParams layoutParams = scrollThumb.getLayoutParams();
					// Only a new height is set: setting it asks for a layout, and this also runs in
					// every layout of the list.
					if (layoutParams.height != (int) (scrollThumbHeight * scrollerHeightFactor)) {
						layoutParams.height = (int) (scrollThumbHeight * scrollerHeightFactor);
						scrollThumb.setLayoutParams(layoutParams);
					}

					// The thumb is moved by translation, which needs no new layout.
					scrollThumb.setTranslationY((startFrom) * sizeProportion);
				}
			}
		});

		scroll_up = (ImageView) view.findViewById(R.id.hmi_scroll_up);
		scroll_up.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true on ACTION_DOWN keeps the later UP or CANCEL events coming here,
				// which stop the timer.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startScrolling(mListView, -1);
						scroll_up.setPressed(true);
						return true;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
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
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startScrolling(mListView, 1);
						return true;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						stopScrolling();
						return true;
				}
				return false;
			}

		});
	}

	/**
	 * Restores only when onPause has flagged "resuming" and this instance still holds a nonzero
	 * totalBooks; a new instance starts with 0 and always refetches.
	 */
	void loadList() {
		Bundle bundle = getArguments();
		if (bundle.getBoolean("resuming") && totalBooks != 0) {
			// The saved lists replace the fields and a new adapter is bound to the restored page
			// list.
			mBooks = bundle.getParcelableArrayList("books");
			mBooksMain = bundle.getParcelableArrayList("mainBooks");
			currentPage = bundle.getInt("currentPage");
			totalPages = bundle.getInt("totalPages");
			totalBooks = bundle.getInt("totalBooks");
			mHMIBookListAdapter = new HMIBookListAdapter(getAudiobooksActivity(), mBooks, mListView, AudiobooksApp.getAppInstance());
			mListView.setAdapter(mHMIBookListAdapter);
			mHMIBookListAdapter.notifyDataSetChanged();
			initialized = true;
			setCurrentPage(currentPage);
			lastPageLoaded = currentPage;
		} else {
			// Fetches afresh from the first page, with the spinner shown until the response or an
			// error arrives.
			showLoadingAnimations();
			doAction(mAction);
		}
	}

	void loadPage(final int page) {
		if (!initialized) {
			return;
		}
		// Any pending request is cancelled first, so a late response for another page cannot
		// overwrite this one.
		cancelApiCalls();
		// Pages already fetched are cut from mBooksMain: with 10 per page, page 2 copies indices
		// 10 to 19 and stops early if mBooksMain is shorter.
		if (page <= lastPageLoaded) {
			mBooks.clear();
			for (int i = (page - 1) * AudiobooksApp.HMI_RESULTS_PER_PAGE; i < (page - 1) * AudiobooksApp.HMI_RESULTS_PER_PAGE + AudiobooksApp.HMI_RESULTS_PER_PAGE; i++) {
				if (i < mBooksMain.size()) {
					mBooks.add(mBooksMain.get(i));
				} else
					break;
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
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("numberOfBooks", "" + AudiobooksApp.HMI_RESULTS_PER_PAGE));
		// Offset of the page's first book: page 3 with 10 per page asks from offset 20.
		params.add(new BasicNameValuePair("offset", "" + ((page - 1) * AudiobooksApp.HMI_RESULTS_PER_PAGE)));
		mLoadingData = true;
		APIRequest.connect(APIRequests.V2_BOOKS_IN_CATEGORY).addToUri("/" + mAction).withPostParameters(params).setIsForJLR(true).setTag("BookList").fire(new APIWaiter() {
			@Override
			public void executionCompleted(String url, JSONObject response, boolean local, String tag) {
				if (!isAdded())
					return;
				mLoadingData = false;
				stopLoadingAnimations();
				try {
					JSONObject data = response.getJSONObject("data");
					JSONObject bookList = data.getJSONObject("books");
					data.optInt("totalBooks", 0);
					stopLoadingImageAnimation();

					String message = data.optString("message", "");
					if (mBooks == null)
						mBooks = new ArrayList<Book>();

					int mBooksSize = mBooks.size();
					// The page list is replaced by this response, while mBooksMain keeps growing
					// with each new book.
					mBooks.clear();
					Iterator<?> keyStrings = ParentActivity.getSortedIterator(bookList.keys());

					while (keyStrings.hasNext()) {
						String key = (String) keyStrings.next();
						Book temp = new Book(bookList.getJSONObject(key), AudiobooksApp.getAppInstance().getImageBaseUrl());
						if (!mBooksMain.contains(temp)) {
							mBooksMain.add(temp);
							mBooks.add(temp);
						} else {
							if (!mBooks.contains(temp)) {
								mBooks.add(temp);
							}
						}
					}
					mHMIBookListAdapter.setCurrentPage(page);
					mHMIBookListAdapter.notifyDataSetChanged();
					mListView.setAdapter(mHMIBookListAdapter);
					if (page > lastPageLoaded) {
						lastPageLoaded = page;
					}
					setCurrentPage(page);
				} catch (JSONException e) {
					if (AudiobooksApp.getAppInstance().getConnectionType() == 0)
						HMIParentActivity.getCurrentInstance().showError("", AudiobooksApp.getStringFromIdentifier("error_no_internet_cannot_load_book"));
					else
						HMIParentActivity.getCurrentInstance().showError("", AudiobooksApp.getStringFromIdentifier("error_cannot_load_list"));

					e.printStackTrace();
				}
			}

			public void executionError(String url, int responseCode) {
				// Unlike the first-page failure, this keeps the current page on screen and does
				// not navigate back.
				if (!isAdded())
					return;
				mLoadingData = false;
				stopLoadingAnimations();
				if (AudiobooksApp.getAppInstance().getConnectionType() == 0)
					HMIParentActivity.getCurrentInstance().showError("", AudiobooksApp.getStringFromIdentifier("error_no_internet_cannot_load_book"));
				else
					HMIParentActivity.getCurrentInstance().showError("", AudiobooksApp.getStringFromIdentifier("error_cannot_load_list"));
			};
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the saved state is used, since onSaveInstanceState writes action and title
		// there.
		Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
		if (args != null) {
			mAction = args.getInt("action");
			mTitle = args.getString("title");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hmi_book_list, container, false);
		// Kept so that showLoadingAnimations can find the spinner.
		mView = view;
		init(view);
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pending requests are dropped and the list state goes into the arguments bundle, flagged
		// "resuming" for loadList on the next onResume.
		cancelApiCalls();
		Bundle args = getArguments();
		args.putParcelableArrayList("books", mBooks);
		args.putParcelableArrayList("mainBooks", mBooksMain);
		args.putInt("action", mAction);
		args.putInt("currentPage", currentPage);
		args.putInt("totalBooks", totalBooks);
		args.putInt("totalPages", totalPages);
		args.putBoolean("resuming", true);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume either restores the saved list or fetches it again.
		loadList();
		HMIParentActivity.getCurrentInstance().setTitle(mTitle);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only action and title go here; the list itself is kept in the arguments bundle by
		// onPause.
		outState.putInt("action", mAction);
		outState.putString("title", mTitle);
	}

	/**
	 * Dims back on page 1 and next on the last page to half opacity; both stay clickable, and
	 * their listeners do the bounds checks.
	 */
	void setCurrentPage(int page) {
		currentPage = page;
		if (currentPage == 1)
			backButton.setAlpha(0.5f);
		else
			backButton.setAlpha(1f);

		if (currentPage == totalPages)
			nextButton.setAlpha(0.5f);
		else
			nextButton.setAlpha(1f);

		hmi_list_navigation_information.setText("Page " + currentPage + " of " + totalPages);
	}

	void showLoadingAnimations() {
		if (mView == null)
			return;
		ImageView spinner = (ImageView) mView.findViewById(R.id.hmi_loading_spinner);
		spinner.setVisibility(View.VISIBLE);
		// A one-second full turn repeated without end; each call builds a new AnimatorSet and
		// replaces the field.
		ObjectAnimator animation = ObjectAnimator.ofFloat(spinner, "rotation", 0f, 360f);
		animation.setDuration(1000);
		animation.setRepeatCount(Animation.INFINITE);
		spinnerRotationSet = new AnimatorSet();
		spinnerRotationSet.play(animation);
		spinnerRotationSet.start();
	}

	/**
	 * A Timer with no delay and a 1 ms period posts a scroll of direction × mScrollSpeed pixels on
	 * each tick; it runs on its own thread, hence runOnUiThread. Any earlier timer is cancelled
	 * first so that only one scrolls.
	 */
	void startScrolling(final ListView listView, final int direction) {
		if (scrollTimer != null)
			scrollTimer.cancel();
		scrollTimer = new Timer();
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

	void stopLoadingAnimations() {
		// Without a view there is no spinner to hide.
		if (getView() == null)
			return;
		// The rotation repeats forever, so it has to be ended explicitly.
		if (spinnerRotationSet != null)
			spinnerRotationSet.end();
		getView().findViewById(R.id.hmi_loading_spinner).setVisibility(View.GONE);
	}

	void stopScrolling() {
		// Cancelling stops the repeating scroll posts started by startScrolling.
		if (scrollTimer != null)
			scrollTimer.cancel();
	}
}
