/*
 * Shows the user's books in a gallery above a list panel that holds either library ("history")
 * books or saved books, each fetched by a new BookListView. init wires the views and, if
 * YourBookHelper has no book list yet, retries every second through mHandler until one appears,
 * then attaches the adapter. onResume registers an "ADDED_BOOK" receiver and rebuilds whichever
 * panel was showing; onPause empties the list container and unregisters the receiver, so the two
 * calls stay paired. A static currentInstance gives other classes the live fragment.
 */
package com.lanvedex.androidapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.concurrent.CopyOnWriteArrayList;

public class YourBooksFragment extends AudiobooksFragment{
	YourBooksAdapter mAdapter;
	private ZGallery mGalleryView;
	private boolean updatedWishList = false;
	private boolean updatedPurchased = false;
	BookListView savedBookListView = null;
	BookListView historyBookListView = null;
	CustomFontTextView historyButton = null;
	CustomFontTextView savedButton = null;
	private FrameLayout list_container;
	CustomFontTextView not_logged_in_message_click_to_browse_layout = null;
	ImageView blurView = null;
	private String mType = "YourBooks";
	View mView = null;
	private static YourBooksFragment currentInstance = null;
	private Handler mHandler = new Handler();
	
	/**
	 * Goes through the overridden getView so it still finds a view when the framework holds none.
	 */
	private Runnable getYourBooksRunnable = new Runnable() {
		public void run() {
			displayYourBooks(getView());
		}
	};
	/**
	 * Reschedules itself every second while the helper returns null, looping until data arrives or
	 * onDetach removes the callback. Once books exist, the gallery gets the adapter and is
	 * re-enabled, and the first item is selected only when there is at least one.
	 */
	private void displayYourBooks(View view) {
		CopyOnWriteArrayList<Book> books = YourBookHelper.getYourBooks();
		if (books == null) {
			mHandler.postDelayed(getYourBooksRunnable, 1 * 1000);
			return;
		}
		
		mGalleryView.setAdapter(mAdapter);
		mGalleryView.setEnabled(true);
		mGalleryView.setPadding(0, 0, 0, 0);
		if (mGalleryView.getCount() > 0)
		{
			mGalleryView.setSelection(0);
		}
		getResources().getConfiguration();
	}

	
	/**
	 * Broadcasts without a "book" parcelable extra are ignored; any other one rebuilds the whole
	 * screen.
	 */
	private BroadcastReceiver yourBooksModifiedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getParcelableExtra("book") == null)
				return;
			
			yourBooksModified();
		}
	};
	
	/**
	 * Going through init replaces mAdapter and redoes all view setup; nothing happens when no view
	 * exists at all.
	 */
	protected void yourBooksModified() {
		//Just reload the view altogether.
		if (getView() != null)
			this.init(getView());
	}

	public  YourBooksFragment()
	{
	}
	
	/**
	 * Rebuilds the library list only when another panel is showing or updatedPurchased is set, so
	 * a repeat tap on the active tab does nothing.
	 */
	private void historyClick()
	{
		if (currentPanel != 1 || updatedPurchased)
		{
			historyButton.setBackgroundColor(getResources().getColor(R.color.NEWMainOrange));
			savedButton.setBackgroundResource(R.drawable.empty_drawable);
			historyButton.setTextColor(getResources().getColor(R.color.NEWWhite));
			savedButton.setTextColor(getResources().getColor(R.color.NEWGrey5));
			
			historyBookListView = new BookListView(getActivity(), APIRequests.V2_GET_LIBRARY_BOOKS, "", "", 0, AudiobooksApp.RESULTS_PER_LIST);
			setBookListView(historyBookListView);
			
			currentPanel = 1;
		}
	}
	/**
	 * Lets repeated taps be ignored and lets onResume rebuild the same panel.
	 */
	int currentPanel = 0;//0 is none, 1 is history, 2 is saved list
	/**
	 * Clears updatedWishList after rebuilding, so the next tap on the active tab is again a no-op.
	 */
	private void savedClick()
	{
		if (currentPanel != 2 || updatedWishList)
		{
			historyButton.setBackgroundResource(R.drawable.empty_drawable);
			savedButton.setBackgroundColor(getResources().getColor(R.color.NEWMainOrange));
			historyButton.setTextColor(getResources().getColor(R.color.NEWGrey5));
			savedButton.setTextColor(getResources().getColor(R.color.NEWWhite));
			savedBookListView = new BookListView(getActivity(), APIRequests.V2_GET_SAVED_BOOKS, "", "", 0, AudiobooksApp.RESULTS_PER_LIST);
			updatedWishList = false;
			setBookListView(savedBookListView);
			
			currentPanel = 2;
		}
	}
	/**
	 * Clearing first keeps exactly one list in the container.
	 */
	private void setBookListView(BookListView bookListView)
	{
		this.list_container.removeAllViews();
		this.list_container.addView(bookListView);
		bookListView.invalidate();
	}
	
	private boolean isFragmentUIActive()
	{
		return isAdded() && !isDetached() && !isRemoving() && isVisible();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.setTitle(this.getString(R.string.menu_navigationdrawer_no_margin_your_books));
	}
	
	/**
	 * Uses horizontal dpi over the 160 baseline: with xdpi 320 the factor is 2, so 40 px gives 20.
	 */
	public int pxToDp(int px)
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT;
		return Math.round((float) px / density);
	}
	/**
	 * With xdpi 320, 10 dp gives 20 px; if resources cannot be read, for example when the fragment
	 * is not attached, it returns 0 instead of throwing.
	 */
	public int dpToPx(int dp)
	{
		try
		{
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			float density = metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT;
			return Math.round((float) dp * density);
		}catch (Exception e)
		{
			return 0;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.menuId = R.id.your_books_menu_item;
		super.menuId = R.id.your_books_menu_item;
		this.setType("YourBooks");
		// Other classes reach the fragment through this static field; onDetach clears it.
		currentInstance = this;

	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout depends on the brand, so every brand's layout must hold the ids that init
		// looks up.
		mView = inflater.inflate(AudiobooksApp.CURRENT_BRAND.fragmentYourBooksLayout, container, false);
		init(mView);
		
		return mView;
	}
	
	/**
	 * super.getView() is still null while onCreateView runs init, so the view kept in mView is
	 * returned then.
	 */
	@Override
	public View getView() {
		return (super.getView() == null) ? mView : super.getView();
	}
	/**
	 * Shrinks the container by missingH plus a 10 dp margin: height 800 px, missingH 100 and
	 * dpToPx(10) of 20 give 680. The container's parent must be a RelativeLayout for the cast to
	 * hold.
	 */
	public void setSize(int missingH)
	{
		L.iT("TJTEST", "setSize with missingH = "+missingH);
		if (list_container == null)
			return;
		RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) list_container.getLayoutParams();
		lp.height = list_container.getHeight() - missingH - dpToPx(10);
		list_container.setLayoutParams(lp);
	}
	
	public YourBooksAdapter getAdapter()
	{
		return mAdapter;
	}
	
	@Override
	public void onResume() {

		super.onResume();
		this.setTitle(this.getString(R.string.menu_navigationdrawer_no_margin_your_books), null);
		this.setType("YourBooks");
		currentInstance = this;
		mAdapter.setPausedState(false);
		
		if (this.getActivity() != null)
		{
			// onPause unregisters this receiver, and unregistering one that was never registered
			// throws, so the two lifecycle calls must stay matched.
			this.getActivity().registerReceiver(yourBooksModifiedBroadcastReceiver, new IntentFilter("ADDED_BOOK"));
		}
		if (AudiobooksApp.getAppInstance().isLoggedIn())
		{
			// Setting currentPanel to 0 lets the click handler's guard pass, so the panel that
			// onPause removed is rebuilt; a first resume with no panel defaults to history.
			if (currentPanel == 1 || currentPanel == 0)//Handle the history top bar switching reset
			{
				currentPanel = 0;
				historyClick();
			}
			if (currentPanel == 2)//Handle the saved list top bar switching reset
			{
				currentPanel = 0;
				savedClick();
			}
		}
	}
	
	@Override
	public void onPause() {

		L.d("Pausing yourbooks");
		
		super.onPause();
		
		mAdapter.setPausedState(true);
		
		// onResume creates the list views again.
		this.list_container.removeAllViews();
		
		if (this.getActivity() != null)
		{
			this.getActivity().unregisterReceiver(yourBooksModifiedBroadcastReceiver);
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		if (mAdapter != null)
		{
			mAdapter.cancelAPIRequests();
		}
		// Stops the wait for the books; onCreateView starts it again when the fragment returns.
		mHandler.removeCallbacks(getYourBooksRunnable);
		currentInstance = null;
	}
	
	@Override
	public void modifiedYourBooks(Book book, boolean added)
	{
		if (mAdapter != null)
		{
			mAdapter.modifiedYourBooks(book, added);
			
			// Shows the browse prompt once the change leaves the gallery empty.
			if (mGalleryView.getCount() < 1)
			{
				not_logged_in_message_click_to_browse_layout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Makes the next tap on the saved tab rebuild its list even if that tab is already active.
	 */
	public void updatedWishList()
	{
		this.updatedWishList = true;
	}
	/**
	 * Lets the next tap on the history tab rebuild its list even if that tab is already active.
	 */
	public void updatedPurchased()
	{
		this.updatedPurchased = true;
	}

	/**
	 * Keeps this class's mType and the parent's field equal before the parent's own handling.
	 */
	@Override
	protected void setType(String type) {
		this.mType = type;
		super.mType = type;
		super.setType(type);
	}
	
	public void dataChanged() {
		if (mGalleryView != null && mGalleryView.getCount() < 1)
		{
			not_logged_in_message_click_to_browse_layout.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Each call makes a new adapter, discarding any earlier one; the gallery stays disabled until
	 * displayYourBooks attaches the adapter.
	 */
	public void init(View view) {
		this.setTitle(this.getString(R.string.menu_navigationdrawer_no_margin_your_books));
		
		mAdapter = new YourBooksAdapter();
		mGalleryView = (ZGallery) view.findViewById(R.id.galleryview);
		
		//Keep unselected gallery items fully opaque
		mGalleryView.setUnselectedAlpha(1);
		
		list_container = (FrameLayout)view.findViewById(R.id.list_container);
		mGalleryView.setEnabled(false);
		
		// These two lookups use mView rather than the passed view.
		historyButton = (CustomFontTextView) mView.findViewById(R.id.button1);
		savedButton = (CustomFontTextView) mView.findViewById(R.id.button2);
		
		historyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
				historyClick();
			}
		});
		savedButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
				savedClick();
			}
		});
		AudiobooksApp.getAppInstance().isLoggedIn();
		// null means the books are not loaded yet, so display is retried a second later.
		CopyOnWriteArrayList<Book> books = YourBookHelper.getYourBooks();
		
		if (books == null)
		{
			mHandler.postDelayed(getYourBooksRunnable, 1 * 1000);
		}
		else
		{
			displayYourBooks(view);
		}
		
		not_logged_in_message_click_to_browse_layout = (CustomFontTextView) view.findViewById(R.id.not_logged_in_message_click_to_browse_layout);
		not_logged_in_message_click_to_browse_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
				// Without a network the tap does nothing.
				if (AudiobooksApp.getAppInstance().isNetworkAvailable())
					ParentActivity.getCurrentInstance().displayBrowseFragment();
			}
		});
		
		// The prompt shows only for a loaded empty list; a null list keeps it hidden while loading
		// goes on.
		if (books != null && books.size() == 0)
		{
			not_logged_in_message_click_to_browse_layout.setVisibility(View.VISIBLE);
		}
		else
		{
			not_logged_in_message_click_to_browse_layout.setVisibility(View.INVISIBLE);
		}
		
		
		if (AudiobooksApp.getAppInstance().isLoggedIn())
		{
			view.findViewById(R.id.not_logged_in_message_layout).setVisibility(View.GONE);
		}
		else
		{
			view.findViewById(R.id.not_logged_in_message_layout).setVisibility(View.VISIBLE);
		}
	}
	
	public static YourBooksFragment newInstance()
	{
		YourBooksFragment fragment = new YourBooksFragment();
		
		Bundle args = new Bundle();
		
		currentInstance = fragment;
		fragment.setArguments(args);
		// Retaining the instance keeps its fields across configuration changes.
		fragment.setRetainInstance(true);
		fragment.setType("YourBooks");
		fragment.menuId = R.id.your_books_menu_item;
		
		
		return fragment;
	}
	public static YourBooksFragment getCurrentInstance()
	{
		return currentInstance;
	}
	boolean canClickSlidingDrawer = true;
}
