/*
 * Shows a featured-books screen with a spotlight carousel on top and a stack of book category
 * lists beneath it. onCreateView inflates the layout once. It wires the carousel from the app's
 * spotlight image URLs and book strings, then builds the lists from category JSON kept in
 * preferences. When nothing is stored it starts a server settings request and shows a spinning
 * loader until createLayout() runs again. Two Runnables posted on a shared Handler move the
 * carousel every five seconds, and swipes on the image step it forwards or back through the same
 * index and indicator list.
 */
package com.lanvedex.androidapp;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") public class FeaturedBooksFragment extends AudiobooksFragment{

	/**
	 * Looked up in createLayout or stopLoadingImageAnimation. It stays null until one of them
	 * finds it in the view.
	 */
	private ImageView rotaionalSpinner;
	private int numTries = 0;

	/**
	 * Set in onAttach from the host activity. A host that does not implement the interface makes
	 * onAttach throw.
	 */
	OnSettingsUpdatedListener mCallback;

	/**
	 * Category JSON read in createLayout. Each key maps to an object with categoryId and
	 * categoryName, which CategoryListsTask reads on a background thread.
	 */
	JSONObject featuredBooksLists;
	LinearLayout container;
	View mView;
	List<WeakReference<AudiobooksFragment>> fragList = new ArrayList<WeakReference<AudiobooksFragment>>();
	/**
	 * Set as soon as createLayout starts, even when it then only shows the loader.
	 */
	boolean createdLayout = false;
	public static final String REQUEST_TAG = "FEATURED_BOOKS";

	/**
	 * Parallel to spotLightBookStringsList: the image URL at index i goes with the book JSON
	 * string opened when that image is tapped. A null URL list hides the spotlight.
	 */
	private ArrayList<String> spotLightImagesURLList = new ArrayList<String>();
	private ArrayList<String> spotLightBookStringsList = new ArrayList<String>();
	private RelativeLayout spotlight_layout;
	private ImageView spotlight_image;
	private RadioGroup spotlight_item_indicator;
	private ScrollView scrollview;

	/**
	 * Delay between automatic carousel steps, passed to postDelayed.
	 */
	private int mInterval = 5000; // 5 seconds
	/**
	 * Replaced with a new Handler each time the carousel restarts. Callbacks are removed from the
	 * old one first, so the previous timer chain stops before the new one starts.
	 */
	private Handler mHandler;
	private int currentSpotLightImageIndex = -1; // 'pointer' to the current spot light item

	private GestureDetector mGestureDetector = null;	// for spotlight left/right swipe/scroll/fling

	private RadioButton radio0;
	private RadioButton radio1;
	private RadioButton radio2;
	private RadioButton radio3;
	private RadioButton radio4;
	/**
	 * Indicators for the images, trimmed to the number of URLs (at most five). Its size, not the
	 * URL list's, bounds currentSpotLightImageIndex; with 3 URLs it holds radio0 to radio2.
	 */
	private ArrayList<RadioButton> radioList = new ArrayList<RadioButton>();
	/**
	 * Rotation for the loader, ended once the fade-out in stopLoadingImageAnimation finishes or is
	 * cancelled.
	 */
	private AnimatorSet spinnerRotationSet;

	/**
	 * Callback type the host activity must implement; it is cast in onAttach.
	 */
	public interface OnSettingsUpdatedListener {
		public void onsettingsUpdated();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Make sure that container activity implement the callback interface
		try {
			// The cast fails here, when the fragment attaches, rather than at the first use of
			// mCallback.
			mCallback = (OnSettingsUpdatedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
		this.setTitle("Featured Books");
	}

	@Override
	public String getType(){
		return mType;
	}

	/*
	 * Get featured books categories from the api settings call
	 */
	public static JSONObject getFeaturedBooksLists(boolean diskCacheOK){

		//if we have a copy on file then return that
		String storedLists = AudiobooksApp.getAppInstance().getStringPreference("STRING_splashCategories");
		// Returns the stored categories only when diskCacheOK is false and a non-empty string is
		// stored. Any other case asks the app to fetch settings and returns null, so callers show
		// the loader. A stored string that fails to parse also yields null but starts no request.
		if(storedLists != null && !diskCacheOK && !storedLists.isEmpty()){
			try {
				return new JSONObject(storedLists);
			} catch (JSONException e) {
				return null;
			}
		}
		else{
			AudiobooksApp.getAppInstance().getSettingsFromServer();//go get the lists from the server
			return null;
		}
	}

	private static String getDefaultFeaturedBooksLists(){
		if(AudiobooksApp.getAppInstance().isLoggedIn())
			return "[{\"action\":\"\\/mobile\\/categoryList\\/hotTitles\",\"title\":\"Hot Titles\",\"cacheTime\":\"900\",\"orderNum\":\"2\"},{\"action\":\"\\/mobile\\/categoryList\\/newArrivals\",\"title\":\"New Arrivals\",\"cacheTime\":\"3600\",\"orderNum\":\"3\"},{\"action\":\"\\/mobile\\/genreList\\/1000011\",\"title\":\"Non Fiction Best Sellers\",\"cacheTime\":\"3600\",\"orderNum\":\"4\"},{\"action\":\"\\/mobile\\/categoryList\\/freeTitles\",\"title\":\"Free Titles\",\"cacheTime\":\"3600\",\"orderNum\":\"5\"}]";
		else
			return "[{\"action\":\"\\/mobile\\/categoryList\\/freeTitles\",\"title\":\"Free Titles\",\"cacheTime\":\"3600\",\"orderNum\":\"1\"},{\"action\":\"\\/mobile\\/categoryList\\/hotTitles\",\"title\":\"Hot Titles\",\"cacheTime\":\"900\",\"orderNum\":\"2\"},{\"action\":\"\\/mobile\\/categoryList\\/newArrivals\",\"title\":\"New Arrivals\",\"cacheTime\":\"3600\",\"orderNum\":\"3\"},{\"action\":\"\\/mobile\\/genreList\\/1000011\",\"title\":\"Non Fiction Best Sellers\",\"cacheTime\":\"3600\",\"orderNum\":\"4\"}]";
	}

	/**
	 * Same rule as getFeaturedBooksLists, but it reads a separate preference key and requests
	 * through getSettingsFromServerJLR.
	 */
	public static JSONObject getFeaturedBooksListsJLR(boolean diskCacheOK){

		//if we have a copy on file then return that
		String storedLists = AudiobooksApp.getAppInstance().getStringPreference("STRING_splashCategoriesJLR");
		if(storedLists != null && !diskCacheOK && !storedLists.isEmpty()){
			try {
				return new JSONObject(storedLists);
			} catch (JSONException e) {
				return null;
			}
		}
		else{
			AudiobooksApp.getAppInstance().getSettingsFromServerJLR();
			// go get the lists from the server
			return null;
		}
	}

	/**
	 * Empty arguments bundle. The instance is retained across configuration changes, so fields
	 * such as radioList and mHandler outlive a recreated activity.
	 */
	public static FeaturedBooksFragment newInstance(){
		FeaturedBooksFragment f = new FeaturedBooksFragment();

		Bundle args = new Bundle();
		f.setArguments(args);
		f.setRetainInstance(true);
		return f;
	}

	/**
	 * Reads the category JSON without forcing a server round-trip. With nothing usable it starts
	 * the spinner and returns, leaving the lists to a later createLayout() call.
	 */
	private void createLayout(View v){

		createdLayout = true;

		container = (LinearLayout) v.findViewById(R.id.featured_fragment_container);
		featuredBooksLists = getFeaturedBooksLists(false);

		if(featuredBooksLists == null){

			rotaionalSpinner = (ImageView)v.findViewById(R.id.rotational_spinner);
			rotaionalSpinner.setVisibility(View.VISIBLE);
			animateLoadingImage(v);
			return;
		} else {
			// Fades out a loader that an earlier call may have left spinning when it found no
			// categories.
			stopLoadingImageAnimation();
		}

		// build the category lists in an async task
		Iterator<?> keys = ParentActivity.getSortedIterator(featuredBooksLists.keys());

		// Keys come back sorted from ParentActivity. Views are built off the UI thread and added
		// through onProgressUpdate in the order they are published.
		new CategoryListsTask().execute(keys);
	}

	/**
	 * Cancels the pending timed step, makes a new Handler and steps forward at once. That run
	 * reposts itself, so the five-second timer restarts from the swipe.
	 */
	private void swipeLeft(){
		L.iT("TJGESTURE", "\nswipeLeft");

		if(mHandler != null)
			mHandler.removeCallbacks(spotLightUpdater);
		mHandler = new Handler();
		spotLightUpdater.run();
	}

	/**
	 * Like swipeLeft, but it steps back one image. The step it schedules afterwards moves forward
	 * again.
	 */
	private void swipeRight(){
		L.iT("TJGESTURE", "\nswipeRight");

		if(mHandler != null)
			mHandler.removeCallbacks(spotLightUpdater);
		mHandler = new Handler();
		spotLightUpdaterRightSwipe.run();
	}

	/**
	 * Walks the category keys in the background and hands each built BookListView to the UI thread
	 * to add to container.
	 */
	class CategoryListsTask extends AsyncTask<Iterator<?>, BookListView, Void> {
		@Override
		protected Void doInBackground(Iterator<?>... params) {
			Iterator<?> keys = params[0];
			while( keys.hasNext()) {
				final JSONObject category;
				try {
					final String key = (String) keys.next();
					category = featuredBooksLists.getJSONObject(key);

					BookListView view = null;
					boolean viewCreated = false;
					// Building the view on this background thread may throw. Any exception is
					// swallowed and the view is rebuilt on the UI thread instead.
					try {
						view = new BookListView(getActivity(), category.getInt("categoryId"), category.getString("categoryName"), AudiobooksApp.RESULTS_PER_LIST);
						viewCreated = true;
					} catch (Exception e) { }

					if(!viewCreated){
						// fall back to creating the view on the UI thread
						ParentActivity.getCurrentInstance().runOnUiThread(new Runnable(){
							@Override
							public void run(){
								BookListView view = null;
								try {
									view = new BookListView(getActivity(), category.getInt("categoryId"), category.getString("categoryName"), AudiobooksApp.RESULTS_PER_LIST);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if(view != null)
									publishProgress(new BookListView[]{view});
							}
						});
					} else {
						publishProgress(new BookListView[]{view});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A key whose value is not a JSON object ends the whole loop, so the
					// categories after it are not shown.
					break;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(BookListView... params) {
			// Runs on the UI thread, one view per publishProgress call.
			container.addView(params[0]);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A view already attached to this fragment is returned as is, so the spotlight and lists
		// are not built twice.
		if (getView() != null) {
			return getView();
		}

		// inflate layout for this fragment
		View v = inflater.inflate(R.layout.fragment_new_featured_books, container, false);
		container.removeAllViews();

		// The carousel is wired before the lists, so its timer and touch handling start even when
		// createLayout only shows the loader.
		loadSpotLightImages(v);

		createLayout(v);

		return v;
	}

	@Override
	public void stopLoadingImageAnimation(){

		// Before onCreateView returns there is no view, so nothing is faded.
		if(getView()==null)
			return;

		if(rotaionalSpinner==null)
			rotaionalSpinner = (ImageView)getView().findViewById(R.id.rotational_spinner);

		if(rotaionalSpinner != null) {

			// Fades the spinner to transparent. Ending the rotation in both the end and cancel
			// callbacks stops it however the fade finishes.
			rotaionalSpinner.animate().alpha(0f).setListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					if(spinnerRotationSet != null) {
						spinnerRotationSet.end();
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					if(spinnerRotationSet != null) {
						spinnerRotationSet.end();
					}
				}

			});

		}
	}

	@SuppressLint("InflateParams")
	@Override
	public void animateLoadingImage(View v){

		if(v==null)
			return;

		// Expects rotaionalSpinner to be set already, as createLayout does just before calling
		// this.
		rotaionalSpinner.setImageResource(AudiobooksApp.CURRENT_BRAND.bigSpinnerImage);

		spinnerRotationSet = (AnimatorSet) AnimatorInflater.loadAnimator(AudiobooksApp.getAppInstance(), R.animator.spinner_rotational);
		spinnerRotationSet.setTarget(rotaionalSpinner);
		spinnerRotationSet.start();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		//workaround for a known android bug
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		//end workaround

		super.onSaveInstanceState(outState);
		// Stores a reference to this fragment under its tag in the saved state.
		getActivity().getFragmentManager().putFragment(outState, getTag(), this);
	}

	@Override
	public void onPause() {
		// Stops the carousel timer while paused. onResume only rebuilds the indicators, so
		// automatic rotation restarts only when loadSpotLightImages or a swipe starts a new chain.
		super.onPause();

		//spotlight
		if(mHandler != null)
			mHandler.removeCallbacks(spotLightUpdater);
	}

	/**
	 * Public entry for building the lists once settings arrive. It does nothing before the view
	 * exists.
	 */
	public void createLayout(){
		if(getView() == null)
			return;

		createLayout(getView());
	}

	@Override
	public void onResume(){
		super.onResume();
		this.setTitle("Featured Books");

		//spotlight
		initRadioButtons();
	}

	/**
	 * Steps forward and wraps around after the last indicator, so at most five images turn. The
	 * index starts at -1, so the first run shows image 0. With 3 images, index 2 becomes 3 and
	 * then wraps to 0. It reposts itself every mInterval (5000 ms)
	 * only while more than one indicator remains.
	 */
	Runnable spotLightUpdater = new Runnable() {
		@Override
		public void run() {
			L.iT("TJSPOTLIGHT", "spotLightUpdater run()");
			// Null URLs hide the carousel, and nothing is reposted, so the chain stops.
			if(spotLightImagesURLList == null){
				spotlight_layout.setVisibility(View.GONE);
			} else {
				currentSpotLightImageIndex++;
				if (currentSpotLightImageIndex >= radioList.size())
					currentSpotLightImageIndex = 0;

				// ImageHelper loads the URL into the shared image view. The index is bounded by
				// radioList, which is trimmed to no longer than the URL list.
				ImageHelper.loadImageForSpotLight(spotLightImagesURLList.get(currentSpotLightImageIndex), spotlight_image);
				radioList.get(currentSpotLightImageIndex).setChecked(true);

				if(radioList.size() > 1)
					mHandler.postDelayed(spotLightUpdater, mInterval);
			}
		}
	};

	/**
	 * Steps back and wraps to the last indicated image, so from 0 with 3 images it goes to 2. It
	 * then schedules the forward updater, so automatic rotation carries on forwards.
	 */
	Runnable spotLightUpdaterRightSwipe = new Runnable() {
		@Override
		public void run() {
			L.iT("TJSPOTLIGHT", "spotLightUpdaterRightSwipe run()");
			if(spotLightImagesURLList == null){
				spotlight_layout.setVisibility(View.GONE);
			} else {
				currentSpotLightImageIndex--;
				if (currentSpotLightImageIndex < 0)
					currentSpotLightImageIndex = radioList.size() - 1;

				ImageHelper.loadImageForSpotLight(spotLightImagesURLList.get(currentSpotLightImageIndex), spotlight_image);
				radioList.get(currentSpotLightImageIndex).setChecked(true);

				if(radioList.size() > 1)
					mHandler.postDelayed(spotLightUpdater, mInterval);
			}
		}
	};

	public void loadSpotLightImages() {
		if(getView() != null)
			loadSpotLightImages(getView());
	}

	public void loadSpotLightImages(View view) {

		L.iT("TJSPOTLIGHT", "loadSpotLightImages");

		spotlight_layout = (RelativeLayout) view.findViewById(R.id.spotlight_layout);
		spotlight_image = (ImageView) view.findViewById(R.id.spotlight_image);
		spotlight_item_indicator = (RadioGroup) view.findViewById(R.id.spotlight_item_indicator);
		scrollview = (ScrollView) view.findViewById(R.id.scrollview);

		// The listener only logs, so checking a radio does not itself change the image.
		spotlight_item_indicator.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				L.iT("TJSPOTLIGHT", "onCheckedChanged");
			}
		});

		radio0 = (RadioButton) view.findViewById(R.id.radio0);
		radio1 = (RadioButton) view.findViewById(R.id.radio1);
		radio2 = (RadioButton) view.findViewById(R.id.radio2);
		radio3 = (RadioButton) view.findViewById(R.id.radio3);
		radio4 = (RadioButton) view.findViewById(R.id.radio4);

		// Order matters: button i in radioList stands for URL i.
		radioList.add(radio0);
		radioList.add(radio1);
		radioList.add(radio2);
		radioList.add(radio3);
		radioList.add(radio4);

		spotLightImagesURLList = AudiobooksApp.getAppInstance().getSpotLightImagesURLList();

		if(spotLightImagesURLList == null){
			spotlight_layout.setVisibility(View.GONE);
		}
		else {
			spotlight_layout.setVisibility(View.VISIBLE);

			// toss out any unused radio buttons
			while(radioList.size() > spotLightImagesURLList.size()){
				// Drops buttons from the end until the counts match; 2 URLs keep radio0 and
				// radio1. With more than five URLs, only the first five are ever shown.
				radioList.remove(radioList.size()-1);
			}
			// make remaining buttons visible
			for (int i=0; i < radioList.size(); i++){
				radioList.get(i).setVisibility(View.VISIBLE);
			}

			spotLightBookStringsList = AudiobooksApp.getAppInstance().getSpotLightBookStringsList();

			// The earlier timer is cancelled before the new Handler starts a chain. run() shows
			// the next image at once, which is image 0 when the index is still -1.
			if(mHandler != null)
				mHandler.removeCallbacks(spotLightUpdater);
			mHandler = new Handler();
			spotLightUpdater.run();

			mGestureDetector = new GestureDetector(AudiobooksApp.getAppInstance(), new GestureListener());

			scrollview.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// block scrollview from "claiming" touch - interrupts the detector gesturing
					return false;
				}

			});

			// Returns true so the image keeps receiving the move and up events the detector needs
			// to see scrolls and taps.
			spotlight_image.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mGestureDetector.onTouchEvent(event);
					return true;
				}
			});
		}
	}

	/**
	 * Parses the stored JSON string at index i into a Book and opens its details. A string that
	 * fails to parse is only logged.
	 */
	void displayBookForIndex(int i){
		try {
			Book b = new Book(new JSONObject(spotLightBookStringsList.get(i)));
			ParentActivity.getCurrentInstance().displayBookDetails(b);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds radioList from the current view and checks the current image's indicator, without
	 * posting a timer step.
	 */
	public void initRadioButtons() {
		L.iT("TJSPOTLIGHT", "initRadioButtons");

		// With no view, the spotlight is hidden if it was already looked up.
		if(getView() == null){
			if(spotlight_layout!= null)
				spotlight_layout.setVisibility(View.GONE);
			return;
		}

		if(spotLightImagesURLList == null){
			spotlight_layout.setVisibility(View.GONE);
		}
		else {
			radio0 = (RadioButton) getView().findViewById(R.id.radio0);
			radio1 = (RadioButton) getView().findViewById(R.id.radio1);
			radio2 = (RadioButton) getView().findViewById(R.id.radio2);
			radio3 = (RadioButton) getView().findViewById(R.id.radio3);
			radio4 = (RadioButton) getView().findViewById(R.id.radio4);

			radioList.clear();

			radioList.add(radio0);
			radioList.add(radio1);
			radioList.add(radio2);
			radioList.add(radio3);
			radioList.add(radio4);

			// toss out any unused radio buttons
			while(radioList.size() > spotLightImagesURLList.size()){
				radioList.remove(radioList.size()-1);
			}

			// make remaining buttons visible
			if(radioList != null){

				// Starts at 1, so radio0's visibility and checked state stay as they are. The
				// button for the current index is checked below.
				for (int i=1; i < radioList.size(); i++){
					radioList.get(i).setVisibility(View.VISIBLE);
					radioList.get(i).setChecked(false);
					radioList.get(i).invalidate();
				}

				L.iT("TJSPOTLIGHT", "currentSpotLightImageIndex = " + currentSpotLightImageIndex);

				// set the default, 'active' radio
				radioList.get(currentSpotLightImageIndex).setChecked(true);
				spotlight_item_indicator.invalidate();
				spotlight_item_indicator.forceLayout();
				// hide the indicators if we're only displaying one image
				if(radioList.size() == 1) {
					// With a single image the indicator row is hidden, and spotLightUpdater also
					// stops reposting.
					spotlight_item_indicator.setVisibility(View.GONE);
				}
			} else {
				L.iT("TJSPOTLIGHT", "radioList is null");
			}
		}

	}

	/**
	 * Special gesture listener to handle the left/right swipe through spotlight carousel
	 *
	 */
	private class GestureListener implements OnGestureListener {

		/**
		 * down marks a touch not yet turned into a swipe; scrollFling lets onFling act only when
		 * onScroll calls it.
		 */
		private boolean down = false;
		private float downX = 0;
		private boolean scrollFling = false;

		@Override
		public boolean onDown(MotionEvent e) {
			L.iT("TJGESTURE", "onDown");
			down = true;
			downX = e.getX();

			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) { }

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// a tap opens the book of the current spotlight item
			L.iT("TJGESTURE", "onSingleTapUp");

			// Opens the book for the image currently showing.
			displayBookForIndex(currentSpotLightImageIndex);

			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			L.iT("TJGESTURE", "onScroll");

			L.iT("TJGESTURE", "e1.getX() = " + e1.getX());
			L.iT("TJGESTURE", "e2.getX() = " + e2.getX());

			if (down) {	// trick onFling() into setting a swipe right / left
				scrollFling = true;
				// The first scroll event after a touch triggers one swipe. onFling then clears
				// down, so later scroll events of the same drag do nothing until the next onDown.
				onFling(e1, e2, 0, 0);
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) { }

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// we only want to update carousel when scrolled, not flung

			if (!scrollFling) {
				// A real fling from the detector arrives with scrollFling false and is ignored, so
				// the drag that already moved the carousel does not move it again.
				return false;
			}
			scrollFling = false;

			if (e1 == null || e2 == null) {
				return false;
			}

			float deltaX = e2.getX() - e1.getX();
			float deltaY = e2.getY() - e1.getY();
			L.iT("TJGESTURE", "onFling");

			if ((e2.getPointerCount() > 1) && (e1.getPointerCount() > 1)) {
				if (deltaX > 15) {
					swipeRight();
					down = false;
					return true;
				} else if (deltaX < 15) {
					swipeLeft();
					down = false;
					return true;
				}
			} else {
				// A drag of more than 15 pixels to the right steps back through swipeRight; deltaX
				// 40 goes back. Any smaller deltaX steps forward, including a 10-pixel move right
				// or -30. Exactly 15 does neither and returns false.
				if (deltaX > 15) {
					swipeRight();
					down = false;
					return true;

				} else if (deltaX < 15) {
					down = false;
					swipeLeft();
					return true;
				}

			}

			return false;
		}

	}
}
