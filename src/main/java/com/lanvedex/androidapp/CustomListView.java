/*
 * ListView with a helper that forwards to smoothScrollBy, scrolling by a pixel distance over a
 * duration in milliseconds.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CustomListView extends ListView {

	public CustomListView(Context context) {
		super(context);
	}
	
	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * smoothly scrolls by the given distance over the given duration
	 */
	public void smoothScrollByOffset(int distance, int duration) {
		smoothScrollBy(distance, duration);
	}
}
