/*
 * A titled horizontal strip of book covers, with a loading spinner and an error line, filled
 * either from books handed in or from one server request. Each constructor stores its genre id,
 * request, title and cache lifetime before calling init. init inflates the layout and wires the
 * clicks. It then either copies the given books into the adapter or fires doAction for a genre or
 * doRequest for another API request. Both request paths parse the same success reply into Book
 * objects, add them to mBooks and the adapter, and append an empty Book when the server total
 * exceeds what the adapter holds.
 */
package com.lanvedex.androidapp;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.lanvedex.androidapp.lazylist.BookAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListView extends LinearLayout {

	private TwoWayListView listView = null;
	private BookAdapter mBookAdapter = null;
	/**
	 * POST parameters for both request paths; each request appends a numberOfBooks pair here, and
	 * getOptions returns this same list rather than a copy.
	 */
	private ArrayList<NameValuePair> options = new ArrayList<NameValuePair>();
	/**
	 * The first book parsed from any reply; it is set once and never replaced afterwards.
	 */
	private Book firstBook = null;
	private String mTitle = "";
	private int totalResults = 0;
	private int mId = 0;
	private LinearLayout loadingActivitySearchLayout;
	private APIRequests mRequest = null;
	/**
	 * Set false by every constructor shown; init hides the title when it is true.
	 */
	private boolean isVertical = false;
	int pageNum = 1;
	private boolean canPaginate = false;
	int totalCount = 0;
	int lastRequestedPage = 1;
	int previousNum = 0;
	boolean showSeeAll = true;
	/**
	 * Shared by every instance: it is cleared after a handled tap and restored 200 ms later, and a
	 * tap arriving while it is false only re-enables it.
	 */
	private static boolean processClicks = true;
	/**
	 * Cache lifetime passed to setTTL: 60 for genre lists, the caller's value for request lists, 0
	 * otherwise.
	 */
	int mTTL = 0;
	private int mMaxResults = AudiobooksApp.RESULTS_PER_LIST;
	private View mView = null;
	private boolean mDisplayBackground = false;
	private AnimatorSet spinnerRotationSet;
	/**
	 * Books shown by this list; when non-empty at init they are displayed directly and no request
	 * is fired.
	 */
	ArrayList<Book> mBooks = new ArrayList<Book>();
	private int noResultsCounter = 0;
	/**
	 * Appended to the request URI; doRequest turns null into an empty string before using it.
	 */
	private String mParameterString = null;
	
	/**
	 * Passed to setTag on every APIRequest built here, so setTag affects only requests fired after
	 * it is called.
	 */
	private String tag = "";

	public BookListView(Context context)
	{
		super(context);
		init(context);
	}

	public BookListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	/**
	 * Genre list: the non-zero genreId makes init load that category through doAction with a TTL
	 * of 60.
	 */
	public BookListView(Context context, int genreId, String title, int bookViewType)
	{
		super(context);
		
		mId = genreId;
		mTitle = title;
		this.isVertical = false;
		mTTL = 60;
		
		init(context);
	}

	/**
	 * A list backed by any API request; searchString is appended to that request's URI and ttl
	 * becomes its cache lifetime.
	 */
	public BookListView(Context context, APIRequests request, String title, String searchString, int ttl, int requestCode) {

		super(context);
		
		mRequest = request;
		mTitle = title;
		isVertical = false;
		mTTL = ttl;
		mParameterString = searchString;
		init(context);
	}
	
	/**
	 * A list over books already in hand; mId stays 0 and mRequest stays null, so init never fires
	 * a request.
	 */
	public BookListView(Context context, String title, ArrayList<Book> books) {

		super(context);
		
		mBooks = books;
		mTitle = title;
		isVertical = false;
		
		init(context);
	}
	
	/**
	 * Posts options to V2_BOOKS_IN_CATEGORY with "/categoryId" appended, using soft caching and
	 * mTTL. It adds numberOfBooks on every call, whether or not a limit pair exists.
	 */
	private void doAction(int categoryId) {
		
		boolean hasLimitOption = false;
		
		for (NameValuePair thisPair : options) {
			
			if ("limit".equals(thisPair.getName())) {
				hasLimitOption = true;
			}
		}
		
		options.add(new BasicNameValuePair("numberOfBooks", AudiobooksApp.RESULTS_PER_LIST + ""));
		
		APIWaiter myWaiter = new APIWaiter() {
			
			@Override
			public void executionCompleted(String url, JSONObject response, boolean isCached, String requestTag) {
				
				try {
					
					String status = response.getString("status");
					JSONObject data = response.getJSONObject("data");
					
					if (status.equals("success")) {
						
						int numBooks = data.optInt("totalBooks", 0);
						JSONObject booksArray = data.getJSONObject("books");
						
						// The spinner is stopped before choosing between the error text and the
						// list.
						stopLoadingImageAnimation();
						if (mBooks == null) {
							
							mBooks = new ArrayList<Book>();
						}
						
						// A total below 1 shows the error, but the loop below still runs, so any
						// books present in the reply reach the adapter anyway.
						if (numBooks < 1) {
							
							displayError(AudiobooksApp.getStringFromIdentifier("error_retrieving_book_list"));
						}
						else {
						
							loadingActivitySearchLayout.setVisibility(View.GONE);
							findViewById(R.id.txt_error).setVisibility(View.GONE);
							listView.animate().alpha(1);
							listView.setVisibility(View.VISIBLE);
						}
						
						mBookAdapter.setTotalResults(numBooks);
						// Keys are walked in the order given by getSortedIterator, not in the JSON
						// object's own order.
						Iterator keys = ParentActivity.getSortedIterator(booksArray.keys());
						
						while (keys.hasNext()) {
							
							JSONObject bookObject = booksArray.getJSONObject((String) keys.next());
							Book tempBook = new Book(bookObject, AudiobooksApp.getAppInstance().getImageBaseUrl());
							
							// mBooks skips a book equal to one it already holds, but the adapter
							// receives every parsed book.
							if (!mBooks.contains(tempBook)) {
								mBooks.add(tempBook);
							}
							
							mBookAdapter.addBook(tempBook);
							if (firstBook == null) {
								
								firstBook = tempBook;
							}
						}
						// An empty Book goes last when the server total exceeds the adapter count.
						// For example, totalBooks 40 with 10 parsed into an empty adapter adds one
						// placeholder, giving 11 items.
						if (numBooks > mBookAdapter.getCount()) {
							
							mBookAdapter.addBook(new Book());
							
						}
						
						mBookAdapter.notifyDataSetChanged();
						mBookAdapter.updateData();
					}
					else {
					
						displayError(data.optString("message", ""));
					}
					
				}
				catch (JSONException ex) {
				
					L.toast(AudiobooksApp.getStringFromIdentifier("error_retrieving_book_list"));
					
					int connectType = AudiobooksApp.getAppInstance().getConnectionType();
					
					if (connectType == 0) {
						
						displayError(AudiobooksApp.getStringFromIdentifier("error_no_internet_cannot_load_book"));
					}
					else {
						
						displayError(AudiobooksApp.getStringFromIdentifier("error_cannot_load_list"));
					}
					ex.printStackTrace();
				}
			}
			
			@Override
			public void executionError(String requestUrl, int errorCode) {
				
				int connectType = AudiobooksApp.getAppInstance().getConnectionType();
				
				if (connectType == 0) {
					displayError(AudiobooksApp.getStringFromIdentifier("error_no_internet_cannot_load_book"));
				}
				else {
					displayError(AudiobooksApp.getStringFromIdentifier("error_cannot_load_list"));
				}
			}
		};
		
		APIRequest.connect(APIRequests.V2_BOOKS_IN_CATEGORY)
													.addToUri("/" + categoryId)
													.setTag(tag)
													.setTTL(mTTL)
													.setCacheBehaviour(APIRequest.CacheBehaviour.SOFT_CACHE)
													.withPostParameters(options)
													.debugRequest()
													.setWaiter(myWaiter)
													.fire();
		
	}

	/**
	 * The same flow as doAction, but for any request, with mParameterString appended to the URI.
	 * It adds numberOfBooks only when no limit pair is present, chooses the empty-list text by
	 * request, and adds the placeholder only when showSeeAll is set.
	 */
	private void doRequest(APIRequests myRequest) {
		
		boolean hasLimitOption = false;
		
		for (NameValuePair thisPair : options) {
			
			if ("limit".equals(thisPair.getName())) {
				
				hasLimitOption = true;
			}
		}
		
		if (!hasLimitOption) {
			
			options.add(new BasicNameValuePair("numberOfBooks", AudiobooksApp.RESULTS_PER_LIST + ""));
		}
		
		if (mParameterString == null) {
			
			mParameterString = "";
		}
		
		APIWaiter myWaiter = new APIWaiter() {
			
			@Override
			public void executionCompleted(String url, JSONObject response, boolean isCached, String requestTag) {
				
				try {
					
					String status = response.getString("status");
					JSONObject data = response.getJSONObject("data");
					
					if (status.equals("success")) {
						
						int numBooks = data.optInt("totalBooks", 0);
						JSONObject booksArray = data.getJSONObject("books");
						
						stopLoadingImageAnimation();
						String message = data.optString("message", "");
						if (mBooks == null) {
							
							mBooks = new ArrayList<Book>();
						}
						
						if (numBooks < 1) {
							
							String displayError;
							
							
							// Server messages shorter than 5 characters count as absent, so a
							// built-in text is chosen per request; a longer message is shown as it
							// is. For example, an empty message on V2_GET_LIBRARY_BOOKS shows
							// no_history.
							if(myRequest.equals(APIRequests.V2_GET_SAVED_BOOKS) && message.length() < 5) {
								
								
								displayError = AudiobooksApp.getStringFromIdentifier("no_saved_books");
							}
							else if(myRequest.equals(APIRequests.V2_GET_LIBRARY_BOOKS)  && message.length() < 5) {
								
								displayError = AudiobooksApp.getStringFromIdentifier("no_history");
							}
							else if(message.length() < 5) {
								
								displayError = AudiobooksApp.getStringFromIdentifier("no_books_in_list");
							}
							else {
								
								displayError = message;
							}
								displayError(displayError);
						}
						else {
						
							loadingActivitySearchLayout.setVisibility(View.GONE);
							findViewById(R.id.txt_error).setVisibility(View.GONE);
							listView.animate().alpha(1);
							listView.setVisibility(View.VISIBLE);
						}
						
						mBookAdapter.setTotalResults(numBooks);
						Iterator keys = ParentActivity.getSortedIterator(booksArray.keys());
						
						while (keys.hasNext()) {
							
							JSONObject bookObject = booksArray.getJSONObject((String) keys.next());
							Book tempBook = new Book(bookObject, AudiobooksApp.getAppInstance().getImageBaseUrl());
							
							if (!mBooks.contains(tempBook)) {
								mBooks.add(tempBook);
							}
							
							mBookAdapter.addBook(tempBook);
							if (firstBook == null) {
								
								firstBook = tempBook;
							}
						}
						// Lists with showSeeAll off, such as "Similar Titles", never get the
						// trailing placeholder.
						if ((numBooks > mBookAdapter.getCount() && showSeeAll)) {
							
							mBookAdapter.addBook(new Book());
							
						}
						
						mBookAdapter.notifyDataSetChanged();
						mBookAdapter.updateData();
					}
					else {
					
						displayError(data.optString("message", ""));
					}
					
				}
				catch (JSONException ex) {
				
					L.toast(AudiobooksApp.getStringFromIdentifier("error_retrieving_book_list"));
					
					int connectType = AudiobooksApp.getAppInstance().getConnectionType();
					
					if (connectType == 0) {
						
						displayError(AudiobooksApp.getStringFromIdentifier("error_no_internet_cannot_load_book"));
					}
					else {
						
						displayError(AudiobooksApp.getStringFromIdentifier("error_cannot_load_list"));
					}
					ex.printStackTrace();
				}
			}
			
			@Override
			public void executionError(String requestUrl, int errorCode) {
				
				int connectType = AudiobooksApp.getAppInstance().getConnectionType();
				
				if (connectType == 0) {
					displayError(AudiobooksApp.getStringFromIdentifier("error_no_internet_cannot_load_book"));
				}
				else {
					displayError(AudiobooksApp.getStringFromIdentifier("error_cannot_load_list"));
				}
			}
			
		};
		
		APIRequest.connect(myRequest)
				.setTag(tag)
				.addToUri(mParameterString)
				.setCacheBehaviour(APIRequest.CacheBehaviour.SOFT_CACHE)
				.withPostParameters(options)
				.setTTL(mTTL)
				.debugRequest()
				.setWaiter(myWaiter)
				.fire();
	}

	/**
	 * Reads mTitle, isVertical, mBooks, mId and mRequest, so every constructor must set those
	 * fields before calling it.
	 */
	private void init(Context context) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mBookAdapter = new BookAdapter(AudiobooksApp.getAppInstance());
		mView = inflater.inflate(AudiobooksApp.CURRENT_BRAND.fragmentBookListViewLayout, this, true);
		// The title check only works because the constructors assign mTitle before init; the same
		// flag is also pushed to the adapter.
		if (mTitle.equals("Similar Titles")) {
			showSeeAll = false;
		}
		mBookAdapter.setShowSeeAll(showSeeAll);
		mBookAdapter.setOrientation(TwoWayListView.Orientation.HORIZONTAL);
		loadingActivitySearchLayout = (LinearLayout) mView.findViewById(R.id.loading_activity_search_layout);
		((TextView) mView.findViewById(R.id.txt_title)).setText(mTitle);
		listView = (TwoWayListView) mView.findViewById(R.id.list);
		
		mView.findViewById(R.id.txt_see_more).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				displaySeeMore();
			}
		});

		// The list starts fully transparent and fades to alpha 1 once books are shown.
		listView.setAlpha(0.0f);

		// vertical lists and untitled lists hide the title
		if (isVertical) {
			
			((TextView) mView.findViewById(R.id.txt_title)).setVisibility(View.GONE);
		}
		else if (mTitle.equals("")) {
			
			((TextView) mView.findViewById(R.id.txt_title)).setVisibility(View.GONE);
		}
		// An empty list shows the spinner layout and hides the list until books arrive.
		if (listView.getCount() == 0) {
			loadingActivitySearchLayout.setVisibility(View.VISIBLE);

			animateLoadingImage(mView);
			
			listView.setVisibility(View.GONE);
		}
		else {
			loadingActivitySearchLayout.setVisibility(View.GONE);
			stopLoadingImageAnimation();
			listView.animate().alpha(1);
			listView.setVisibility(View.VISIBLE);
		}
		
		listView.setAdapter(mBookAdapter);
		listView.setSelection(0);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> view, View itemView, int position, long id) {
				
				if (BookListView.processClicks == false) {
					
					BookListView.processClicks = true;
					return;
				}
				
				// Items with a positive id open their details; any other item, such as the
				// placeholder, opens the browse screen.
				if (id > 0) {

					ParentActivity.getCurrentInstance().displayBookDetails((Book) view.getItemAtPosition(position));
				}
				else {
					displaySeeMore();
				}
				
				BookListView.processClicks = false;
				
				// The Handler posts to the current thread's looper; after 200 ms it restores click
				// handling.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						BookListView.processClicks = true;
					}
				}, 200);
				
			}
		});
		
		if (mBooks != null && mBooks.size() > 0) {
			
			stopLoadingImageAnimation();
			
			loadingActivitySearchLayout.setVisibility(View.GONE);
			findViewById(R.id.txt_error).setVisibility(View.GONE);
			listView.animate().alpha(1);
			listView.setVisibility(View.VISIBLE);
			
			// The total equals the count of books given, so no placeholder is added for a preset
			// list.
			mBookAdapter.setTotalResults(mBooks.size());
			
			for (Book tempBook : mBooks) {
				
				mBookAdapter.addBook(tempBook);
			}
			mBookAdapter.updateData();
		}
		else {

			if (mId != 0) { // if we have a genre

				doAction(mId);
			}

			// Genre and request are checked independently; each constructor shown sets at most one
			// of them.
			if (mRequest != null) {

				doRequest(mRequest);
			}
		}

	}

	/**
	 * Posts to the UI thread through the current ParentActivity, then starts the rotation animator
	 * on the spinner inside view. It keeps the animator in spinnerRotationSet so
	 * stopLoadingImageAnimation can end it. A null view does nothing.
	 */
	public void animateLoadingImage(final View view) {

		if (view == null) {
			return;
		}

		ParentActivity.getCurrentInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				ImageView spinner = (ImageView) view.findViewById(R.id.rotational_spinner);
				spinner.setImageResource(AudiobooksApp.CURRENT_BRAND.bigSpinnerImage);
				spinnerRotationSet = (AnimatorSet) AnimatorInflater.loadAnimator(AudiobooksApp.getAppInstance(), R.animator.spinner_rotational);
				spinnerRotationSet.setTarget(spinner);
				spinnerRotationSet.start();
			}
		});
	}

	/**
	 * Hides the spinner layout and shows message in txt_error; it returns without change when that
	 * view is absent from this layout.
	 */
	public void displayError(String message) {

		TextView textError = (TextView)findViewById(R.id.txt_error);
		
		if (textError == null) {
			return;
		}
		
		loadingActivitySearchLayout.setVisibility(View.GONE);
		
		textError.setText(message);
		textError.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Opens the full browse screen. Lists without a genre map saved books to list 1 and library
	 * books to list 2, each with its own title; any other request opens its own path as a link.
	 */
	protected void displaySeeMore() {
		
		ParentActivity mainActivity = ParentActivity.getCurrentInstance();
		
		String sortMode = mainActivity.getDefaultSortMode();
		BrowseBooksFragment browseFragment;
		String title = this.mTitle;
		if (mainActivity != null) {
			
			// Without a genre, saved and library requests map to lists 1 and 2; any other non-null
			// request opens its URI plus mParameterString as a path.
			if (mId == 0) {
				// figure out who called us...
				int listId = 0;

				
				if (mRequest == APIRequests.V2_GET_SAVED_BOOKS) {
					
					listId = 1;

					title = "WishList";

				}

				if (mRequest == APIRequests.V2_GET_LIBRARY_BOOKS) {
					
					listId = 2;
					
					title = "Purchased";
				}

				// For example, a request whose parameter string is "/abc" opens mRequest.uri +
				// "/abc", while V2_GET_SAVED_BOOKS opens list 1 titled "WishList".
				browseFragment = listId == 0 && mRequest != null ? BrowseBooksFragment.newInstance(title, mRequest.uri + mParameterString, sortMode)
						: BrowseBooksFragment.newInstance(title, listId, sortMode, true);
				mainActivity.addFragment(browseFragment);
			}
			else {
				
				// The genre is set on the activity before the browse fragment for it is added.
				mainActivity.actuallySetBookGenreId(mId);
				
				browseFragment = BrowseBooksFragment.newInstance(this.mTitle, mId, sortMode, "");
				mainActivity.addFragment(browseFragment);
			}
			
		}
	}
	
	/**
	 * @return the firstBook
	 */
	public Book getFirstBook() {
		return firstBook;
	}

	/**
	 * Overrides View.getId, so callers get the genre id (0 for non-genre lists) instead of the
	 * view's resource id.
	 */
	public int getId() {
		
		return mId;
	}
	
	public ArrayList<NameValuePair> getOptions() {
		
		return options;
	}

	public String getTitle() {
		return mTitle;
	}
	
	public void setTag(String tagValue) {
		
		tag = tagValue;
	}

	/**
	 * Ends the rotation started by animateLoadingImage; spinnerRotationSet must already be set
	 * when this runs.
	 */
	public void stopLoadingImageAnimation() {

		spinnerRotationSet.end();
	}

}
