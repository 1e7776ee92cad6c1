/*
 * SlidingDrawer whose onInterceptTouchEvent always returns false, so the drawer never takes over a
 * touch stream from its children; setHandle stores a view in the handle field.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SlidingDrawer;

public class CustomSlidingDrawer extends SlidingDrawer {

	public CustomSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CustomSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}
	
	private int firstX = 0;
	
	View handle = null;
	
	public void setHandle(View handle) {
		this.handle = handle;
	}
}
