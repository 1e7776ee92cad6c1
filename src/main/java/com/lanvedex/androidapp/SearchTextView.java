/*
 * A search box with suggestions from SearchAdapter. Picking a suggestion or pressing Enter passes
 * the term to the current ParentActivity's performSearch, while focus and touch close the menu
 * drawer.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

public class SearchTextView extends AutoCompleteTextView {

	/**
	 * Kept because init, which runs at the end of every constructor, needs it for the suggestion
	 * adapter.
	 */
	private Context	context	= null;

	private MenuItem mMenuItem = null;

	public SearchTextView(final Context context) {
		super(context);
		this.context = context;

		init();
	}

	public SearchTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public SearchTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	private void init(){
		setSelectAllOnFocus(true);
		setDropDownBackgroundResource(R.drawable.new_background_shadow_original);
		setAdapter(new SearchAdapter(context, R.layout.search_result));
		setTextColor(getResources().getColor(R.color.NEWWhite));
		setHintTextColor(getResources().getColor(R.color.NEWWhite));
		setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final String searchTerm = (String) parent.getItemAtPosition(position);
				// With no current ParentActivity, picking a suggestion does nothing.
				if (ParentActivity.getCurrentInstance() != null) {
					ParentActivity.getCurrentInstance().performSearch(searchTerm);
				}
			}
		});
	}

	@Override
	public void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			setError(null);
			// Selects the whole text on focus so typing replaces the old term.
			setSelection(0, length()); //Select all text when focused
			ParentActivity.getCurrentInstance().closeMenuDrawer();
		}
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			final String searchTerm = getText().toString().trim();
			// An empty or blank term shows an error and returns before the clearing below, so the
			// error stays visible.
			if (searchTerm.equals("")) {
				setError(AudiobooksApp.getStringFromIdentifier("enter_search_term"));
				return false;
			}
			L.iT("TJSEARCH", "onKeyUp");
			ParentActivity.getCurrentInstance().performSearch(searchTerm);
			dismissDropDown();

			//Dismiss keyboard
			final InputMethodManager mgr = (InputMethodManager) ParentActivity.getCurrentInstance().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard for whichever view holds focus in the activity's window.
			mgr.hideSoftInputFromWindow(ParentActivity.getCurrentInstance().getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		// Any other key release clears a previous error.
		setError(null);
		return false;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Only the press-down of a touch closes the drawer; the event still goes on to the normal
		// text handling.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			ParentActivity.getCurrentInstance().closeMenuDrawer();
		}
		return super.onTouchEvent(event);
	}

	public void setMenuItem(final MenuItem theMenuItem) {
		this.mMenuItem = theMenuItem;

	}

}
