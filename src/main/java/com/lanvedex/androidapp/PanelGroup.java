/*
 * Abstract frame-layout base for book panels: subclasses must implement setBook and
 * setPausedState, while getActivity and getString go through the current ParentActivity instance
 * rather than the context held here.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public abstract class PanelGroup extends FrameLayout {

	/**
	 * Set only by the context-only constructor; the book constructor leaves it null.
	 */
	Context mContext = null;
	Book mBook  = null;
	View mView  = null;
	
	public PanelGroup(Context context, Book book) {
		super(context);
		mBook = book;
		init(mView);
	}
	
	public PanelGroup(Context context) {
		super(context);
		mContext = context;
	}

	private void init( View v)
	{
		
	}
	
	public abstract void setBook( Book book );
	
	public abstract void setPausedState(boolean paused);

	public ParentActivity getActivity() {
		return ParentActivity.getCurrentInstance();
	}
	
	public String getString(int resId) {
		return ParentActivity.getCurrentInstance().getResources().getString(resId);
	}

	public void modifiedYourBooks(Book book, boolean isAdded) {
		
	}
}
