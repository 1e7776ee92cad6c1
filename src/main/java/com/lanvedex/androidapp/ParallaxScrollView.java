/*
 * Extends ScrollView only to watch scroll changes for the bottom edge in review mode; otherwise it
 * scrolls like a plain ScrollView. A fragment opts in through setIsReviewFragment.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * Scroll view of the book details and reviews screens. In review mode it reports reaching the
 * bottom to the BookReviewsFragment once, and reports again only after setHasProcessedEdgeHit.
 */
public class ParallaxScrollView extends ScrollView {

	private boolean isReviewFragment = false;
	private BookReviewsFragment reviewsFragment = null;
	/**
	 * Starts true, because the first page of reviews is loaded without an edge hit.
	 */
	private boolean hasProcessedEdgeHit = true;

	public ParallaxScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParallaxScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Passing false or a null fragment turns edge reporting off.
	 */
	public void setIsReviewFragment(boolean isReview, BookReviewsFragment fragment) {
		isReviewFragment = isReview;
		reviewsFragment = fragment;
	}

	/**
	 * Called once the page requested by the last edge hit has loaded (or failed).
	 */
	public void setHasProcessedEdgeHit() {
		hasProcessedEdgeHit = true;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// While an edge hit is still unprocessed, further scrolling at the bottom is ignored.
		if (!isReviewFragment || reviewsFragment == null || !hasProcessedEdgeHit) {
			return;
		}
		View content = getChildAt(0);
		// The bottom is reached when the content's last line is inside the visible area.
		if (content != null && t + getHeight() - getPaddingBottom() >= content.getBottom()) {
			// Cleared before the callback, so a re-entrant scroll cannot fire a second time.
			hasProcessedEdgeHit = false;
			reviewsFragment.hitTheEdge();
		}
	}
}
