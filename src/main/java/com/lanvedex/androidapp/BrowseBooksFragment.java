package com.lanvedex.androidapp;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvedex.androidapp.lazylist.BookAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.message.BasicNameValuePair;
import org.eclipse.jdt.annotation.NonNull;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseBooksFragment extends AudiobooksFragment implements Waiter {
	private int mGenreId = 0, mYourBooksList = 0, mPageNum = 0;
	private ArrayList<Book> mBookList = null;
	private int mTotalCount = 0;
	private String mAction = "", mLink = "";
	private int mLastRequestedPage = 0;
	private View mView = null;
	private BookAdapter mBookAdapter;
	private boolean hasSearched = false;
	private String mTitle = "Browse Books", mSortMenuTitle = "Total Number of Results: ", mSortMode, mSubTitle = "";
	private boolean isSearching = false;
	private int mStartingPoint = 0, noResultsCounter = 0;
	private ListView mListView;
	private int mPausedSelection = 0;
	CustomFontTextView txtView;
	private String errorMessageFromServer = "";
	/**
	 * This is true from firing a request until its callback runs, and the scroll listeners check
	 * it.
	 */
	private boolean APICallInProgress = false;
	private boolean showSortOptions = true;

	public BrowseBooksFragment() {
	}

	
	/**
	 * Create a new instance of the fragment.
	 * 
	 * @param title the title of the fragment
	 * @param action the action of the fragment
	 */
	public static BrowseBooksFragment newInstance(final String title, final String action) {
		return newInstance(title, action, 0,null);
	}

	/**
	 * Create a new instance of the fragment.
	 * 
	 * @param title the title of the fragment
	 * @param action the action of the fragment
	 * @param startingPoint the list position to start from
	 * @param list the books to show, or null
	 */
	public static BrowseBooksFragment newInstance(final String title, final String action, final int startingPoint, final ArrayList<Book> list) {
		final BrowseBooksFragment b = new BrowseBooksFragment();

		// Supply input as an argument.
		final Bundle args = new Bundle();
		args.putString("action", action);
		args.putString("title", title);
		args.putInt("startingPoint", startingPoint);
		if (list != null)
			args.putParcelableArrayList("books", list);

		b.setArguments(args);

		return b;
	}

	/**
	 * Create a new instance of the fragment.
	 * 
	 * @param title the title of the fragment
	 * @param books the list of books to be added to the list
	 */
	public static AudiobooksFragment newInstance(final String title, final ArrayList<Book> books) {
		final BrowseBooksFragment b = new BrowseBooksFragment();

		// Supply input as an argument.
		final Bundle args = new Bundle();
		args.putParcelableArrayList("books", books);
		args.putString("title", title);
		b.setArguments(args);

		return b;
	}

	/**
	 * Create a new instance of the fragment.
	 * 
	 * @param title the title of the fragment
	 * @param link the link to paginate through the results
	 * @param sort the sort mode of the results
	 */
	public static BrowseBooksFragment newInstance(final String title, final String link, final String sort) {
		final BrowseBooksFragment b = new BrowseBooksFragment();
			
		// Supply input as an argument.
		final Bundle args = new Bundle();
		args.putString("link", link);
		args.putString("title", title);
		args.putString("Sort", sort);
		b.setArguments(args);

		return b;
	}
	
	/**
	 * Create a new instance of the fragment.
	 * 
	 * @param title the title of the fragment
	 * @param genreId the genre id
	 * @param sort the sort mode
	 * @param sortMenuTitle the title of the sort menu
	 */
	public static BrowseBooksFragment newInstance(final String title, final int genreId, String sort, String sortMenuTitle) {
		final BrowseBooksFragment b = new BrowseBooksFragment();
			
		// Supply input as an argument.
		final Bundle args = new Bundle();
		args.putInt("genreId", genreId);
		args.putString("title", title);
		args.putString("sortMenuTitle", sortMenuTitle);
		args.putString("Sort", sort);
		b.setArguments(args);
		
		return b;
	}
	
	/**
	 * Create a new instance of the fragment.
	 * 
	 * @param title the title of the fragment
	 * @param yourbookslistId the id of the list of your books to display
	 * @param sort the sort mode
	 * @param b unused
	 */
	public static BrowseBooksFragment newInstance(final String title, final int yourbookslistId, String sort, boolean b) {
		final BrowseBooksFragment c = new BrowseBooksFragment();
			
		// Supply input as an argument.
		final Bundle args = new Bundle();
		args.putInt("yourBooksList", yourbookslistId);
		args.putString("title", title);
		args.putString("Sort", sort);
		c.setArguments(args);
		
		return c;
	}
	
	/**
	 * The set is kept so that stopLoadingImageAnimation can end the rotation after the fade.
	 */
	private AnimatorSet spinnerRotationSet;
	@Override
	public void animateLoadingImage(View v) {
		if (v == null) {
			return;
		}
		final ImageView rotateSpinner = (ImageView) v.findViewById(R.id.rotational_spinner);
		rotateSpinner.setImageResource(AudiobooksApp.CURRENT_BRAND.bigSpinnerImage);
		spinnerRotationSet = (AnimatorSet) AnimatorInflater.loadAnimator(AudiobooksApp.getAppInstance(), R.animator.spinner_rotational);
		spinnerRotationSet.setTarget(rotateSpinner);
		spinnerRotationSet.start();
	}

	/**
	 * Cancel requests to the API.
	 */
	public void cancelRequests() {
		// This tag must match the one given to every request in paginate and init, or those
		// requests are not cancelled.
		APIRequest.cancelRequests("browse"+mTitle);
	}

	/**
	 * Store the pagination state of the fragment.
	 * 
	 * @param w the waiter to return the paginated data to
	 * @param lastIndex the index of the last item in the list
	 * @param totalCount the total number of results
	 * @param pageNum the number of pages we have gone through
	 * @param action the action to pass to the server
	 */
	public void doPagination(final Waiter w, final int lastIndex, final int totalCount, final int pageNum, final String action) {
		mTotalCount = totalCount;
		mAction = action;
	}

	@Override
	public void executionCompleted(final String method_used, final JSONObject json) {
		hasSearched = true;
		Activity activity = getActivity();
		// hasSearched is set even when detached, so onResume rebuilds the list from mBookList
		// rather than waiting for a result.
		if(activity == null || getView() == null)
			return;
		loadingComplete(true);
		JSONObject bookList = null;
		
		if (mBookList == null)
			mBookList = new ArrayList<Book>();

		int count = 0;
		final int origSize = mBookList.size();
		try {
			final JSONObject jData = json.getJSONObject("data");
			// The "null" text is a marker that loadingComplete checks to decide whether to show
			// the server's message instead of the stock error.
			errorMessageFromServer = jData.optString("message", "null");
			if(jData.optInt("totalBooks") >0)
				count = jData.optInt("totalBooks");
			bookList = jData.getJSONObject("books");
		} catch (JSONException e) {
			L.e("Error parsing json data "+e.getMessage());
			loadingComplete(false);
		}
		if(bookList != null) {
			Book bObj;
			JSONObject jObj;
			Iterator<?> keys = ParentActivity.getSortedIterator(bookList.keys());
			while (keys.hasNext()) {
				try {
					jObj 			= bookList.getJSONObject((String) keys.next());
					bObj 			= new Book(jObj, "");
					// Duplicates, as judged by Book equality, are skipped so that overlapping
					// pages do not repeat rows.
					if(!mBookList.contains(bObj))
						mBookList.add(bObj);
				} catch (JSONException e) {
					L.e("Error parsing data "+e.getMessage());
				}
			}
			// When the server gives no positive totalBooks, the number of books collected so far
			// serves as the total.
			if(count == 0) {
				count = mBookList.size();
			}
			if(showSortOptions && count > 0)
				ParentActivity.getCurrentInstance().setSortMode("browse",count,ParentActivity.getCurrentInstance().getCurrentBrowseSortTitle());
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
				public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// This fires only when the last visible position is the final row, the footer,
					// and no request is in flight. It replaces the listener set in init, so the
					// count and isSearching checks happen only inside paginate.
					if (mListView.getLastVisiblePosition() > (mListView.getCount() - 2) && !APICallInProgress) { 
						paginate();
					}
				}
			});

			if (mBookAdapter == null) { 
				mBookAdapter = new BookAdapter(activity,mBookList,activity);
				mListView.setAdapter(mBookAdapter);
			} else {
				mBookAdapter.notifyDataSetChanged();
			}
			// Reset the starting point shortly after the list has been filled.
			mListView.postDelayed(new Runnable() {
				public void run() {
					if (mStartingPoint > 1)
					mStartingPoint = 0;
				}
			}, 500);
		
			isSearching = false;
			// If we haven't gotten any additional results, increment our
			// "noResultsCounter".
			final int size = mBookList.size();
			// This counts consecutive responses that added no new book, and resets as soon as one
			// does.
			if (origSize >= size) {
				noResultsCounter++;
			} else {
				noResultsCounter = 0;
			}
			// pageNum advances here as a side effect of building the argument, even though
			// doPagination keeps only the total and the action. So each response that carries a
			// books object moves the next offset on by one page.
			doPagination(this, mListView.getCount() - 1, count, increaseAndGetPageNum(), mAction);
		}
	}
	
	private void loadingComplete(boolean success) {
		if(getView() == null || getActivity() == null)
			return;
		((ParentActivity)getActivity()).hideMoreResults();
		if(success) {
			if(showSortOptions && mTotalCount > 0)
				ParentActivity.getCurrentInstance().setSortMode("browse",mTotalCount,ParentActivity.getCurrentInstance().getCurrentBrowseSortTitle());
			getView().findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.list).setVisibility(View.VISIBLE);
			stopLoadingImageAnimation();
		} else {
			String errorMsg = getString(R.string.error_retreiving_books);
			if(!errorMessageFromServer.equals("null")) {
				errorMsg = errorMessageFromServer;
			}
			// No connection overrides any server message.
			if (AudiobooksApp.getAppInstance().getConnectionType() == 0) {
				errorMsg = AudiobooksApp.getStringFromIdentifier("no_connection_layout");
            } 
			// The error text replaces the list and the spinner only when no book is shown. Rows
			// already loaded stay on screen.
			if (mListView.getCount() - mListView.getFooterViewsCount() <= 0) {
				stopLoadingImageAnimation();
				CustomFontTextView txtError = (CustomFontTextView) getView().findViewById(R.id.txt_error);
				txtError.setVisibility(View.VISIBLE);
				txtError.setText(errorMsg);
				getAudiobooksActivity().displayRefreshMenu();
			}
		}
	}

	@Override
	public void executionError(final String method_used, final int whichError) {
		loadingComplete(false);
	}

	/**
	 * Get the current page that is being displayed.
	 * @return the current page number
	 */
	public int getPageNum() {
		return mPageNum;
	}

	@Override
	public View getView() {
		// This keeps the last non-null view, so callers after the view is destroyed still reach
		// the old layout instead of null.
		View view = super.getView();
		if (view != null)
			mView = view;
		return mView;
	}

	/**
	 * Increase the page number and return it.
	 * @return the current page number
	 */
	public int increaseAndGetPageNum() {
		mPageNum++;
		return mPageNum;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The creation arguments, which are kept across process death, take precedence over the
		// saved state, which carries the action but no title, genre, link, list or sort.
		Bundle b = (getArguments() != null) ? getArguments():savedInstanceState;
		menuId = R.id.menu_browse;
	     mTitle = getString(R.string.title_browse_books);
		
		
		if (b != null) {
			mAction = b.getString("action");
			mSortMenuTitle = b.getString("sortMenuTitle","Total Number of Results: ");
			// The string "null" marks that no link was supplied, and paginate and init test for
			// it. A fragment given only an action loads that action as its link.
			mLink = b.getString("link",mAction != null ? mAction : "null");
			if(b.getString("title") != null)
				mTitle = b.getString("title",getString(R.string.title_browse_books));
			
			// With no action, the fragment is in genre mode. A negative id is made positive, so
			// genreId -12 gives "booklist/genre/12".
			if(mAction == null) {
				mGenreId = b.getInt("genreId");
				mSortMode = b.getString("Sort");
				if(mGenreId < 0) {
					mGenreId = mGenreId*-1;
				}
				mAction = "booklist/genre/"+mGenreId;
				if(Genre.getGenreAtId(mGenreId) != null) {
				}
			}
			mYourBooksList = b.getInt("yourBooksList");
		} else {
			L.e("No bundle passed to BrowseBooksFragment");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater li, final ViewGroup vg, final Bundle sis) {	
		mView = li.inflate(R.layout.book_list, vg, false);
		// The instance is retained, so the book list, page counters and flags survive
		// configuration changes.
		setRetainInstance(true);
		init(mView);
		return mView;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Hides the sort bar this fragment showed, unless a re-sort's list has replaced it.
		if (ParentActivity.getCurrentInstance().currentFragment == this)
			ParentActivity.getCurrentInstance().hideSortMode();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mListView != null)
			mPausedSelection = mListView.getFirstVisiblePosition();
		// Requests are cancelled on pause. Any page lost this way leaves isSearching set until
		// another response arrives.
		cancelRequests();
		// The shared sort state is reset on pause, and onResume reapplies mSortMode. A list that a
		// re-sort replaced leaves the new list's sort alone.
		if (ParentActivity.getCurrentInstance().currentFragment == this)
			ParentActivity.getCurrentInstance().resetCurrentSort();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (hasSearched && mListView != null) {
			getView().findViewById(R.id.rotational_spinner).setVisibility(View.GONE);
			((ParentActivity)getActivity()).hideMoreResults();
			if (mListView.getCount() > 0 || mBookList.size() > 0) {
				// A fresh adapter is bound on resume, and the first visible row saved in onPause
				// is restored once, then cleared.
				mBookAdapter = new BookAdapter(getActivity(),mBookList,getActivity());
				mListView.setAdapter(mBookAdapter);
				mListView.setVisibility(View.VISIBLE);
				if(mPausedSelection > 0 ) { 
					mListView.setSelectionFromTop(mPausedSelection, 0);
					mPausedSelection = 0;
				}
			}
			if(showSortOptions) {
				if (mSortMode != null)
					ParentActivity.getCurrentInstance().setCurrentBrowseSort(mSortMode);
				if(mTotalCount > 0)
					ParentActivity.getCurrentInstance().setSortMode("browse",mTotalCount,ParentActivity.getCurrentInstance().getCurrentBrowseSortTitle());
			} 
		}
		ParentActivity.getCurrentInstance().setTitle(mTitle);
		if (mSortMode != null)
			ParentActivity.getCurrentInstance().setCurrentBrowseSort(mSortMode);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putParcelableArrayList("books", mBookList);
		outState.putString("action", mAction);
		outState.putInt("totalResults",mTotalCount);
		outState.putInt("startingPoint", mStartingPoint);
	}

	/**
	 * Paginate through more results and set the listview for the fragment.
	 */
	public void paginate() {
		
		// isSearching is cleared only in executionCompleted, and only when the response holds a
		// books object. Until then, scrolling to the bottom requests nothing more.
		if (mLastRequestedPage > mPageNum || isSearching) {
			return;
		}
		// Once the rows, not counting the spacer footer, reach the server total, the footer is
		// dropped and paging stops. A total of 0 never counts as reached.
		if (mListView.getCount() - mListView.getFooterViewsCount() >= mTotalCount && mTotalCount > 0) {
			mListView.removeFooterView(txtView);
			return;
		}
		isSearching = true;
		final int rowCount = mListView.getCount();
		if (rowCount < mTotalCount)
			((ParentActivity)getActivity()).displayMoreResults(
					Math.min(AudiobooksApp.RESULTS_PER_PAGE, mTotalCount - rowCount + 1));
		mLastRequestedPage = mPageNum;
		final ArrayList<BasicNameValuePair> post = new ArrayList<BasicNameValuePair>();
		// The offset is the page number times RESULTS_PER_PAGE. With 25 per page, the first
		// request goes out at page 0 (offset 0), and after one response the next goes out at page
		// 1 (offset 25).
		post.add(new BasicNameValuePair("numberOfBooks", AudiobooksApp.RESULTS_PER_PAGE + ""));
		if(mPageNum == 1) {
			post.add(new BasicNameValuePair("offset", (mPageNum*AudiobooksApp.RESULTS_PER_PAGE) + ""));
		} else {
			post.add(new BasicNameValuePair("offset",  (mPageNum*AudiobooksApp.RESULTS_PER_PAGE) + ""));
		}
		post.add(new BasicNameValuePair("sort", mSortMode));
		L.d("The action2: "+mAction +":"+mTitle);
		if (mAction != null && !"".equals(mAction.trim())) {
			APICallInProgress=true;
			// The request source is chosen in this order: genre id first, then an explicit link,
			// then the saved or library list.
			if(mGenreId != 0) {
				APIRequest.connect(APIRequests.V2_BOOKS_IN_CATEGORY).addToUri("/"+mGenreId).setTag("browse"+mTitle).withPostParameters(post)
				.fire(new APIWaiter() {
					@Override
					public void executionCompleted(@NonNull final String method_used,@NonNull final JSONObject json, final boolean cached, final String tag) {           

						APICallInProgress=false;
						BrowseBooksFragment.this.executionCompleted(method_used, json);
					}
					@Override
					public void executionError(@NonNull final String method_used, final int whichError) {
						APICallInProgress=false;
						BrowseBooksFragment.this.executionError(method_used, whichError);
					}
				});
			} else if(mLink != null) {
				if(!mLink.equals("null")) {
					APIRequest.connect(APIRequests.V2_EMPTY_GET).addToUri(mLink).setTag("browse"+mTitle).withPostParameters(post)
					.fire(new APIWaiter() {
						@Override
						public void executionCompleted(@NonNull final String method_used,@NonNull final JSONObject json, final boolean cached, final String tag) {           

							APICallInProgress=false;
							BrowseBooksFragment.this.executionCompleted(method_used, json);
						}
						@Override
						public void executionError(@NonNull final String method_used, final int whichError) {
							APICallInProgress=false;
							BrowseBooksFragment.this.executionError(method_used, whichError);
						}
					});
				} else {
					APIRequests urlToUse = null;
					// mYourBooksList 1 selects saved books and 2 selects library books. Both hide
					// the sort options.
					if(mYourBooksList==1) {
						showSortOptions = false;
						urlToUse =APIRequests.V2_GET_SAVED_BOOKS;
					}
					if(mYourBooksList==2) {
						showSortOptions = false;
						urlToUse =APIRequests.V2_GET_LIBRARY_BOOKS;

					}
					APIRequest.connect(urlToUse).setTag("browse"+mTitle).withPostParameters(post)
					.fire(new APIWaiter() {
						@Override
						public void executionCompleted(@NonNull final String method_used,@NonNull final JSONObject json, final boolean cached, final String tag) {           

							APICallInProgress=false;
							BrowseBooksFragment.this.executionCompleted(method_used, json);
						}
						@Override
						public void executionError(@NonNull final String method_used, final int whichError) {
							APICallInProgress=false;
							BrowseBooksFragment.this.executionError(method_used, whichError);
						}
					});
				}
			} 
		}
	}

	@Override
	public void stopLoadingImageAnimation() {
		
		if (getView() == null)
			return;
		// The spinner fades to transparent first, and its rotation is ended whether the fade
		// finishes or is cancelled.
		getView().findViewById(R.id.rotational_spinner).animate().alpha(0).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				if (spinnerRotationSet != null)
					spinnerRotationSet.end();
			}

			@Override
			public void onAnimationCancel(Animator animator) {
				if (spinnerRotationSet != null)
					spinnerRotationSet.end();
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});
	}

	private void init(View v) {
		Bundle args = getArguments();
		mListView = (ListView)v.findViewById(R.id.list);
		// The footer is a 200px spacer that cannot be selected. It is added before any adapter is
		// set, as older ListView versions require.
		txtView = new CustomFontTextView(mListView.getContext());
		txtView.setEnabled(false);
		txtView.setClickable(false);
		txtView.setHeight(200);
		mListView.addFooterView(txtView,null,false);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View v,int pos,long id) {
				// The footer row reports id -1, so taps on it are ignored here.
				if(id > 0){	
					Book b = (Book) parent.getAdapter().getItem(pos);
					displayBookDetails(b);
					mStartingPoint = pos;
					cancelRequests();
				}
			}
		});

		// Books handed in through the arguments are shown at once, and paging continues from them.
		if (args.getParcelableArrayList("books") != null) {
			stopLoadingImageAnimation();
			mBookList = args.getParcelableArrayList("books");
			mAction = args.getString("action");
			mStartingPoint = args.getInt("startingPoint", 0);
			mTotalCount = args.getInt("totalResults");
			mBookAdapter = new BookAdapter(getActivity(),mBookList,getActivity());
			v.findViewById(R.id.main_layout).setVisibility(View.VISIBLE);

			mListView.setAdapter(mBookAdapter);
			mListView.setVisibility(View.VISIBLE);
			mBookAdapter.notifyDataSetChanged();
			hasSearched = true;
			paginate();
		}
		animateLoadingImage(v);
		mView = v;

		final ArrayList<BasicNameValuePair> post = new ArrayList<BasicNameValuePair>();
		post.add(new BasicNameValuePair("numberOfBooks", AudiobooksApp.RESULTS_PER_PAGE + ""));
		if(mPageNum == 1) {
			post.add(new BasicNameValuePair("offset", (mPageNum*AudiobooksApp.RESULTS_PER_PAGE) + ""));
		} else {
			post.add(new BasicNameValuePair("offset", (mPageNum*AudiobooksApp.RESULTS_PER_PAGE) + ""));
		}
		post.add(new BasicNameValuePair("sort", mSortMode));
		

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (mListView.getLastVisiblePosition() > (mListView.getCount() - 2) && mListView.getCount() > 0 && !isSearching &&!APICallInProgress) {
					paginate();
				}
			}

		});
		
		if (mAction != null && !"".equals(mAction.trim())) {
			L.d("The action: "+mAction);
			if(!"".equals(mAction.trim())) {
				APICallInProgress=true;
				if(mGenreId != 0) {
					APIRequest.connect(APIRequests.V2_BOOKS_IN_CATEGORY).addToUri("/"+mGenreId).setTag("browse"+mTitle).withPostParameters(post)
					.fire(new APIWaiter() {
						@Override
						public void executionCompleted(@NonNull final String method_used,@NonNull final JSONObject json, final boolean cached, final String tag) {           

							APICallInProgress=false;
							BrowseBooksFragment.this.executionCompleted(method_used, json);
						}
						@Override
						public void executionError(@NonNull final String method_used, final int whichError) {
							APICallInProgress=false;
							BrowseBooksFragment.this.executionError(method_used, whichError);
						}
					});
					 // This is set after firing, so a scroll before the response arrives finds
					 // paginate already busy.
					 isSearching = true;
				} else if(mLink != null) {
					if(!mLink.equals("null")) {
						// A re-sort reloads by category, which a link list has not.
						showSortOptions = false;
						APIRequest.connect(APIRequests.V2_EMPTY_GET).addToUri(mLink).setTag("browse"+mTitle).withPostParameters(post)
						.fire(new APIWaiter() {
							@Override
							public void executionCompleted(@NonNull final String method_used,@NonNull final JSONObject json, final boolean cached, final String tag) {           
								
								APICallInProgress=false;
								BrowseBooksFragment.this.executionCompleted(method_used, json);
							}
							@Override
							public void executionError(@NonNull final String method_used, final int whichError) {
								APICallInProgress=false;
								BrowseBooksFragment.this.executionError(method_used, whichError);
							}
						});
					} else {
						APIRequests urlToUse = null;
						if(mYourBooksList==1) {
							showSortOptions = false;
							urlToUse =APIRequests.V2_GET_SAVED_BOOKS;
						}
						if(mYourBooksList==2) {
							showSortOptions = false;
							urlToUse =APIRequests.V2_GET_LIBRARY_BOOKS;
						}
					    mListView.setPadding(0, 0, 0, 0);
						APIRequest.connect(urlToUse).setTag("browse"+mTitle).withPostParameters(post)
						.fire(new APIWaiter() {
							@Override
							public void executionCompleted(@NonNull final String method_used,@NonNull final JSONObject json, final boolean cached, final String tag) {           
								
								APICallInProgress=false;
								BrowseBooksFragment.this.executionCompleted(method_used, json);
							}
							@Override
							public void executionError(@NonNull final String method_used, final int whichError) {
								APICallInProgress=false;
								BrowseBooksFragment.this.executionError(method_used, whichError);
							}
						});
					}
					 isSearching = true;
				}
			}
		}
	}
	
}
