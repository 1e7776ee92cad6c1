/*
 * Shows a list of featured book categories on the in-car screen and opens a category's book list
 * when a row is tapped. onCreateView inflates the layout and calls init, which wires the list, the
 * custom scroll thumb and the up/down arrow buttons, then calls createLayout to fill the list.
 * createLayout reads the featured lists JSON, shows a spinner while it is null, and otherwise
 * builds three parallel lists (adapter labels, listTitles, listIds) in one pass so that a row
 * position indexes all three. Holding an arrow starts a Timer that keeps posting small
 * smoothScrollBy steps to the UI thread until the finger lifts.
 */
package com.lanvedex.androidapp;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.lanvedex.androidapp.lazylist.HMIFeaturedAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HMIFeatured extends HMIAudiobooksFragment{
	private CustomListView mListView = null;
	/**
	 * Pixels moved per timer tick; multiplied by the direction (-1 up, +1 down) in startScrolling.
	 */
	private int mScrollSpeed = 20;
	/**
	 * Duration in milliseconds passed to smoothScrollBy for each 20-pixel step.
	 */
	private int mScrollDuration = 1;
	private int rowHeight;
	private ImageView scroll_up,scroll_down;
	private AnimatorSet spinnerRotationSet;
	Timer scrollTimer;
	JSONObject featuredBooksLists;
	/**
	 * Filled in step with the adapter's labels, so index i here belongs to adapter row i;
	 * onItemClick relies on that alignment.
	 */
	List<Integer> listIds = new ArrayList<Integer>();
	List<String> listTitles = new ArrayList<String>();

	public static HMIFeatured newInstance() {
		return new HMIFeatured();
	}

	public  void createLayout()
	{

		ArrayList<String> fields = new ArrayList<String>();
		// A null result means the lists are not available yet, so only the spinner is shown and no
		// adapter is set.
		featuredBooksLists=FeaturedBooksFragment.getFeaturedBooksListsJLR(false);
		if(featuredBooksLists==null)
			showLoadingAnimations();
		else
		{
			stopLoadingAnimations();
			try {
				
				L.iT("TJFEAT", featuredBooksLists.toString());
				L.iT("TJJLR", featuredBooksLists.toString());
				listIds = new ArrayList<Integer>();
				// Sorting the keys gives a stable row order, and the same order is used for
				// labels, titles and ids.
				Iterator it = ParentActivity.getSortedIterator(featuredBooksLists.keys());

				while(it.hasNext())
				{
					String listName = (String)it.next();
					JSONObject currentList = featuredBooksLists.getJSONObject(listName);
					fields.add(currentList.getString("categoryName"));
					listTitles.add(currentList.getString("categoryName"));
					listIds.add(currentList.getInt("categoryId"));	
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HMIFeaturedAdapter adapter = new HMIFeaturedAdapter(this, fields);
			mListView.setAdapter(adapter);
		}
	
	}
	
	void init(View view)
	{

		mListView = (CustomListView)view.findViewById(R.id.hmi_listview_featured);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { //if you tap a list, open it.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id){
				// Taps made before the lists have loaded show an error toast instead of opening a
				// list.
				if(featuredBooksLists==null)
				{
					L.toast(HMIFeatured.this.getString(R.string.error_loading_featured_books));
				}
				else
				{
					// Position indexes listIds and listTitles directly, because both were filled
					// in adapter order in createLayout.
					getAudiobooksActivity().addFragment(HMIBookListFragment.newInstance(listIds.get(position), listTitles.get(position)), "TAG");
				}
			}
		});
				

		//GRAPHIC STUFF
		final CustomLinearLayout scrollerLayout = (CustomLinearLayout)view.findViewById(R.id.hmi_scroller_layout);
		
		//Smooth scrolling stuff
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {   
			@Override   
			public void onScrollStateChanged(AbsListView view, int scrollState) {	}  
			
			@Override   
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With no visible rows getChildAt(0) would be null, so the thumb is only redrawn
				// once rows exist.
				if(visibleItemCount > 0)
				{
					final float listHeight = (float)mListView.getMeasuredHeight();
					final float scrollerMaxHeight = (float)scrollerLayout.getMeasuredHeight();

					rowHeight = mListView.getChildAt(0).getMeasuredHeight();
					// Each row is counted as its height plus a 1-pixel divider. Example: rows of
					// 99 px, 20 items gives 2000 px of content; with a 500 px list and a 400 px
					// scroller, the factor is 0.8, the thumb is 500/2000*500 = 125 px, scaled to
					// 100 px, and scrollFactor = (400-100)/(2000-500) = 0.2.
					final float contentsHeight = ((rowHeight + 1)*totalItemCount);
					
					final int divider = 1;
					float scrollerHeightFactor = scrollerMaxHeight / listHeight;
					float thumbHeightPixels = listHeight / contentsHeight * listHeight;
					float scrollFactor = (scrollerMaxHeight - thumbHeightPixels * scrollerHeightFactor)/(contentsHeight - listHeight);
					// Scroll offset in pixels: the rows above the first visible one plus their
					// dividers, adjusted by how far that row is pushed off the top. Example:
					// firstVisibleItem 3, top -40, row 99 gives |-40-297-3| = 340 px, moving the
					// thumb 68 px.
					int scrollYPixels =  Math.abs(mListView.getChildAt(0).getTop() - (rowHeight * firstVisibleItem) - (divider*firstVisibleItem));
					int thumbTranslateVarPixels = (int)(scrollYPixels * scrollFactor);

					scrollerLayout.drawThumb((int)(thumbHeightPixels * scrollerHeightFactor), thumbTranslateVarPixels);
				}
			}   
        }); 
		
		
		scroll_up = (ImageView)view.findViewById(R.id.hmi_scroll_up);
		scroll_up.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					// ACTION_DOWN starts continuous upward scrolling; returning true keeps this
					// view receiving the matching UP or CANCEL.
					startScrolling(mListView,-1);
					return true;
				}
				else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
					// CANCEL is handled too, so scrolling also stops when the gesture is taken
					// away from the arrow.
					stopScrolling();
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
		
		createLayout();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
	
	private View mView = null;

	 @Override
	 public View onCreateView(final LayoutInflater inflater,
		 	final ViewGroup container, Bundle savedInstanceState) {
			 mView = inflater.inflate(R.layout.hmi_featured, container, false);
		 	init(mView);
			return mView;
	 }
	 
	 public interface OnSettingsUpdatedListener {
		 public void onsettingsUpdated();
	 }
	 OnSettingsUpdatedListener mCallback;
	
	@Override
	public void onPause() {
	    super.onPause();  
	}
	
	@Override
	 public void onResume() {
	    super.onResume();
	    getAudiobooksActivity().setTitle("Featured");
	 }

	 void showLoadingAnimations()
	 {
	    if(mView == null)
	    	return;
	    ImageView spinner = (ImageView)mView.findViewById(R.id.hmi_loading_spinner);
	    spinner.setVisibility(View.VISIBLE);
	    // One full turn per second, repeated until the view is hidden.
	    ObjectAnimator spinnerAnim = ObjectAnimator.ofFloat(spinner,"rotation",0.0f,360.0f);
	    spinnerAnim.setDuration(1000);
	    spinnerAnim.setRepeatCount(ValueAnimator.INFINITE);
	    spinnerAnim.start();
	 }

	 void startScrolling(final CustomListView listView,final int direction)
	 {
	    // Only one scroll timer runs at a time; a new press cancels any previous one before
	    // starting.
	    if(scrollTimer!=null)
		   scrollTimer.cancel();

	 	scrollTimer = new Timer();
		TimerTask task = new TimerTask() {     
		   @Override    
		   public void run() {    
                 // TimerTask runs on the Timer's own thread, so the scroll is posted to the UI
                 // thread, where view calls must run.
                 getAudiobooksActivity().runOnUiThread(  new Runnable() {
                   @Override
                   public void run() {                        
                	   listView.smoothScrollBy(direction*mScrollSpeed,mScrollDuration);
                   }
                 });            
             }      
		 };    
		 // Fires immediately and then every millisecond until stopScrolling cancels the timer.
		 scrollTimer.schedule(task, 0, 1);  
	 }

	 void stopLoadingAnimations() //this is so you can stop the loading wheel
	 {
	    // Without an attached view there is no spinner to hide, so the call does nothing.
	    if(getView() == null)
	    	return;
	    if(spinnerRotationSet != null) //if the spinner is rotating, stop it.
	    	spinnerRotationSet.end();
	    getView().findViewById(R.id.hmi_loading_spinner).setVisibility(View.GONE); //this makes the wheel disappear.
	 }
	 
	 void stopScrolling()
	 {
		 // A cancelled Timer cannot be rescheduled, which is why startScrolling always creates a
		 // new one.
		 if(scrollTimer != null)
			 scrollTimer.cancel();
	 }    
}
