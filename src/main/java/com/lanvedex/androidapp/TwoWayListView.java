/*
 * Positions adapter items along one axis by arithmetic: every item is taken to be mItemExtent
 * long, so the scroll offset alone decides which positions are visible and where they go.
 * layoutChildren turns mScrollPos into that range, reattaches children it already has and binds
 * the rest from the scrap list. Drags and flings only change mScrollPos and lay out again. Adapter
 * changes and setSelection leave flags that the next layout consumes.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * A list that lays its adapter's views out in one row (or one column) and scrolls them by touch.
 * Every item takes the size of the first one along the scrolling axis, so only the items inside
 * the visible range are created and laid out. The orientation comes from android:orientation in
 * XML and is horizontal by default.
 *
 * The view may be built off the main thread (FeaturedBooksFragment builds its BookListViews in an
 * AsyncTask), so the touch helpers are created on the first touch and not in the constructor.
 */
public class TwoWayListView extends AdapterView<ListAdapter> {

	public enum Orientation {
		HORIZONTAL, VERTICAL
	}

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private ListAdapter mAdapter = null;
	private Orientation mOrientation = Orientation.HORIZONTAL;
	/**
	 * Resetting the extent makes the next layout measure item 0 again, and mDataChanged makes it
	 * rebind every visible item.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			mItemExtent = 0;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			// An invalidation is handled the same way as a change.
			onChanged();
		}
	};

	/**
	 * Scroll offset in pixels along the scrolling axis, from the start of the first item.
	 */
	private int mScrollPos = 0;
	/**
	 * Item size in pixels along the scrolling axis; 0 means unmeasured, and no item is positioned
	 * until it is set.
	 */
	private int mItemExtent = 0;
	private int mFirstPosition = 0;
	private int mSelection = -1;
	/**
	 * The position that layoutChildren scrolls to once the extent is known; -1 when there is none.
	 */
	private int mPendingSelection = -1;
	private boolean mDataChanged = true;
	private boolean mBlockLayoutRequests = false;
	/**
	 * Detached views offered back to the adapter as convertView, most recent first.
	 */
	private final ArrayList<View> mScrap = new ArrayList<View>();

	// Touch state; the helpers are created in initTouchHelpers.
	private OverScroller mScroller = null;
	private VelocityTracker mVelocityTracker = null;
	private Runnable mFlingRunnable = null;
	/**
	 * Pixel thresholds scaled for density; velocities are in pixels per second.
	 */
	private int mTouchSlop, mMinFlingVelocity, mMaxFlingVelocity;
	private boolean mIsBeingDragged = false;
	/**
	 * mLastMotion is the last coordinate along the scrolling axis that has already been turned
	 * into scroll.
	 */
	private float mDownX, mDownY, mLastMotion;

	public TwoWayListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Same values as LinearLayout: 0 horizontal, 1 vertical.
		if (attrs != null && attrs.getAttributeIntValue(ANDROID_NS, "orientation", 0) == 1) {
			mOrientation = Orientation.VERTICAL;
		}
	}

	// Adapter ////////////////////////////////////////////////////////////////

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		// Views from the old adapter are never reused, and the scroll returns to the start.
		removeAllViewsInLayout();
		mScrap.clear();
		mScrollPos = 0;
		mFirstPosition = 0;
		mItemExtent = 0;
		mDataChanged = true;
		requestLayout();
		invalidate();
	}

	/**
	 * Counts the adapter's items; AdapterView's own count is only updated inside the framework's
	 * list classes.
	 */
	@Override
	public int getCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	@Override
	public View getSelectedView() {
		// The child slot of the selected position; out of range means the selection is scrolled
		// out of view.
		int index = mSelection - mFirstPosition;
		if (index < 0 || index >= getChildCount()) {
			return null;
		}
		return getChildAt(index);
	}

	/**
	 * Selects the item and scrolls so that it is the first one shown.
	 */
	@Override
	public void setSelection(int position) {
		mSelection = position;
		// mSelection serves getSelectedView; mPendingSelection is consumed by the next layout that
		// knows the extent.
		mPendingSelection = position;
		requestLayout();
		invalidate();
	}

	// Measure and layout /////////////////////////////////////////////////////

	private boolean isHorizontal() {
		return mOrientation == Orientation.HORIZONTAL;
	}

	private int getViewportSize() {
		return isHorizontal() ? getWidth() - getPaddingLeft() - getPaddingRight()
				: getHeight() - getPaddingTop() - getPaddingBottom();
	}

	private int getMaxScroll() {
		// Example: 10 items of 120 px in a 500 px viewport give 1200 − 500 = 700; content shorter
		// than the viewport gives 0.
		return Math.max(0, getCount() * mItemExtent - getViewportSize());
	}

	/**
	 * Binds the item to a scrapped view when there is one. Views come back to the scrap list only
	 * while the adapter has a single view type.
	 */
	private View obtainView(int position) {
		View convertView = null;
		if (!mScrap.isEmpty()) {
			// Takes the most recently scrapped view, and the adapter decides whether to reuse it.
			convertView = mScrap.remove(mScrap.size() - 1);
		}
		View child = mAdapter.getView(position, convertView, this);
		if (child.getLayoutParams() == null) {
			child.setLayoutParams(generateDefaultLayoutParams());
		}
		return child;
	}

	private void recycle(View child) {
		// With several view types a scrapped view might not suit the next position, so it is
		// dropped.
		if (mAdapter != null && mAdapter.getViewTypeCount() == 1) {
			mScrap.add(child);
		}
	}

	/**
	 * The item keeps a fixed size along the scrolling axis or wraps its content; across it, the
	 * item follows its layout params within crossSpec.
	 */
	private void measureItem(View child, int crossSpec) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (isHorizontal()) {
			// MATCH_PARENT and WRAP_CONTENT along the axis are both measured unconstrained, which
			// gives the content's own size.
			int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(widthSpec, getChildMeasureSpec(crossSpec, 0, lp.height));
		}
		else {
			int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(getChildMeasureSpec(crossSpec, 0, lp.width), heightSpec);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mainSpec = isHorizontal() ? widthMeasureSpec : heightMeasureSpec;
		int crossSpec = isHorizontal() ? heightMeasureSpec : widthMeasureSpec;
		int mainPadding = isHorizontal() ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
		int crossPadding = isHorizontal() ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
		int mainMode = MeasureSpec.getMode(mainSpec), mainSize = MeasureSpec.getSize(mainSpec);
		int crossMode = MeasureSpec.getMode(crossSpec), crossSize = MeasureSpec.getSize(crossSpec);

		int itemMain = 0, itemCross = 0;
		// When both sizes are exact, no item needs measuring, so no adapter view is created here.
		if (getCount() > 0 && (crossMode != MeasureSpec.EXACTLY || mainMode != MeasureSpec.EXACTLY)) {
			// The first item gives the size of a wrapping list.
			View child = obtainView(0);
			int childCrossSpec = crossMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
					: MeasureSpec.makeMeasureSpec(Math.max(0, crossSize - crossPadding), crossMode);
			measureItem(child, childCrossSpec);
			itemMain = isHorizontal() ? child.getMeasuredWidth() : child.getMeasuredHeight();
			itemCross = isHorizontal() ? child.getMeasuredHeight() : child.getMeasuredWidth();
			recycle(child);
		}

		// Example: 5 items of 100 px plus 16 px padding want 516 px; AT_MOST 400 caps this at 400.
		int main = itemMain * getCount() + mainPadding;
		if (mainMode == MeasureSpec.EXACTLY) {
			main = mainSize;
		}
		else if (mainMode == MeasureSpec.AT_MOST) {
			main = Math.min(main, mainSize);
		}
		int cross = itemCross + crossPadding;
		if (crossMode == MeasureSpec.EXACTLY) {
			cross = crossSize;
		}
		else if (crossMode == MeasureSpec.AT_MOST) {
			cross = Math.min(cross, crossSize);
		}

		if (isHorizontal()) {
			setMeasuredDimension(main, cross);
		}
		else {
			setMeasuredDimension(cross, main);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		layoutChildren();
	}

	@Override
	public void requestLayout() {
		// Binding views while laying them out would otherwise ask for another layout pass.
		if (!mBlockLayoutRequests) {
			super.requestLayout();
		}
	}

	/**
	 * Shows the items of the range that mScrollPos makes visible. Items still on screen keep
	 * their views; the others go to the scrap list. After a data change every item is bound again.
	 */
	private void layoutChildren() {
		// Reset in finally, so requests are dropped only during this pass, even if the adapter
		// throws.
		mBlockLayoutRequests = true;
		try {
			SparseArray<View> active = new SparseArray<View>();
			for (int i = 0; i < getChildCount(); i++) {
				active.put(mFirstPosition + i, getChildAt(i));
			}
			// Detaching lets surviving children be reattached below without a full remove and
			// re-add.
			detachAllViewsFromParent();
			if (mDataChanged) {
				scrapDetached(active);
				active.clear();
			}

			int count = getCount();
			int crossSize = isHorizontal() ? getHeight() - getPaddingTop() - getPaddingBottom()
					: getWidth() - getPaddingLeft() - getPaddingRight();
			// Items fill the cross size inside the padding exactly; a negative size is clamped to
			// 0.
			int crossSpec = MeasureSpec.makeMeasureSpec(Math.max(0, crossSize), MeasureSpec.EXACTLY);

			// Only item 0 sets the extent; items of other sizes are still placed at multiples of
			// it.
			if (count > 0 && mItemExtent <= 0) {
				View first = obtainView(0);
				measureItem(first, crossSpec);
				mItemExtent = isHorizontal() ? first.getMeasuredWidth() : first.getMeasuredHeight();
				recycle(first);
			}

			if (mPendingSelection >= 0 && mItemExtent > 0) {
				// Example: selection 3 with 120 px items gives offset 360 before clamping.
				mScrollPos = mPendingSelection * mItemExtent;
				mPendingSelection = -1;
			}
			// Clamping here also covers data that has shrunk or a viewport that has grown.
			mScrollPos = Math.max(0, Math.min(mScrollPos, getMaxScroll()));

			int first = 0, last = -1;
			if (count > 0 && mItemExtent > 0) {
				// Example: offset 250, extent 100 and viewport 500 give first = 2 and last = (250
				// + 499) / 100 = 7, both capped at count − 1.
				first = Math.min(count - 1, mScrollPos / mItemExtent);
				// With a zero viewport, max(1, …) still yields one item, so last never falls below
				// first.
				last = Math.min(count - 1, (mScrollPos + Math.max(1, getViewportSize()) - 1) / mItemExtent);
			}

			int index = 0;
			// The child slot index stays equal to position − first, which clickItemAt and
			// getSelectedView rely on.
			for (int position = first; position <= last; position++, index++) {
				View child = active.get(position);
				if (child != null) {
					active.remove(position);
					attachViewToParent(child, index, child.getLayoutParams());
				}
				else {
					child = obtainView(position);
					// Passing true prevents another layout request.
					addViewInLayout(child, index, child.getLayoutParams(), true);
				}
				measureItem(child, crossSpec);

				// Example: position 3, extent 100 and scroll 250 place the item 50 px past the
				// padding.
				int offset = position * mItemExtent - mScrollPos;
				int childLeft = isHorizontal() ? getPaddingLeft() + offset : getPaddingLeft();
				int childTop = isHorizontal() ? getPaddingTop() : getPaddingTop() + offset;
				child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
			}
			mFirstPosition = first;
			// The children left in active have scrolled out of range.
			scrapDetached(active);
			mDataChanged = false;
		}
		finally {
			mBlockLayoutRequests = false;
		}
	}

	private void scrapDetached(SparseArray<View> views) {
		for (int i = 0; i < views.size(); i++) {
			View child = views.valueAt(i);
			removeDetachedView(child, false);
			recycle(child);
		}
	}

	/**
	 * Moves the list to the given offset, clamped to the content.
	 */
	private void scrollToOffset(int offset) {
		int newPos = Math.max(0, Math.min(offset, getMaxScroll()));
		// When clamping leaves the offset unchanged, as at either end, no layout runs.
		if (newPos == mScrollPos) {
			return;
		}
		mScrollPos = newPos;
		// Lays out directly, without requestLayout, so scrolling skips measuring.
		layoutChildren();
		invalidate();
	}

	// Touch //////////////////////////////////////////////////////////////////

	private void initTouchHelpers() {
		// Runs only once; the scroller marks that all the helpers exist.
		if (mScroller != null) {
			return;
		}
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		mScroller = new OverScroller(getContext());
		mFlingRunnable = new Runnable() {
			@Override
			public void run() {
				// Each frame moves to the scroller's offset and reposts until the fling finishes.
				if (mScroller.computeScrollOffset()) {
					int pos = isHorizontal() ? mScroller.getCurrX() : mScroller.getCurrY();
					scrollToOffset(pos);
					postOnAnimation(this);
				}
			}
		};
	}

	private float mainAxis(MotionEvent ev) {
		return isHorizontal() ? ev.getX() : ev.getY();
	}

	private void startTouch(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mLastMotion = mainAxis(ev);
		// A touch during a fling stops it and keeps dragging.
		mIsBeingDragged = !mScroller.isFinished();
		// Once the scroller stops, the fling runnable stops reposting on its next frame.
		mScroller.forceFinished(true);
	}

	/**
	 * A drag starts once the finger has moved past the touch slop, mostly along the scrolling
	 * axis; the parent (a vertical ScrollView, say) then stops intercepting this gesture.
	 */
	private void startDragIfMoved(MotionEvent ev) {
		float main = isHorizontal() ? ev.getX() - mDownX : ev.getY() - mDownY;
		float cross = isHorizontal() ? ev.getY() - mDownY : ev.getX() - mDownX;
		// Example: with a slop of 8, moving 20 along and 5 across starts a drag; moving 20 along
		// and 30 across does not.
		if (Math.abs(main) > mTouchSlop && Math.abs(main) > Math.abs(cross)) {
			mIsBeingDragged = true;
			// Starting from this point keeps the slop distance from jumping the content.
			mLastMotion = mainAxis(ev);
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	private void endTouch() {
		mIsBeingDragged = false;
		if (mVelocityTracker != null) {
			// The tracker goes back to the pool, and the next gesture obtains a new one.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercept may see the gesture before onTouchEvent does, so both create the helpers.
		initTouchHelpers();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged) {
					startDragIfMoved(ev);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mIsBeingDragged = false;
				break;
		}
		// Returning true takes the gesture from the child views, which then receive ACTION_CANCEL.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			// A disabled list never scrolls; it consumes touches only when it is clickable.
			return isClickable() || isLongClickable();
		}
		initTouchHelpers();
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged) {
					startDragIfMoved(ev);
				}
				if (mIsBeingDragged) {
					// A finger moving toward the start gives a positive delta and scrolls forward.
					// The fraction cut off stays in mLastMotion, so slow drags add up.
					int delta = (int) (mLastMotion - mainAxis(ev));
					mLastMotion -= delta;
					scrollToOffset(mScrollPos + delta);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mIsBeingDragged) {
					// In pixels per second, capped at the maximum fling velocity.
					mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
					int velocity = (int) (isHorizontal() ? mVelocityTracker.getXVelocity() : mVelocityTracker.getYVelocity());
					if (Math.abs(velocity) > mMinFlingVelocity) {
						// Negated because the content moves opposite to the finger.
						fling(-velocity);
					}
				}
				else {
					// A touch that never became a drag is a tap on the item under it.
					clickItemAt(ev.getX(), ev.getY());
				}
				endTouch();
				break;
			case MotionEvent.ACTION_CANCEL:
				endTouch();
				break;
		}
		return true;
	}

	private void fling(int velocity) {
		if (isHorizontal()) {
			// The fling is bounded between 0 and the maximum scroll; the other axis stays at 0.
			mScroller.fling(mScrollPos, 0, velocity, 0, 0, getMaxScroll(), 0, 0);
		}
		else {
			mScroller.fling(0, mScrollPos, 0, velocity, 0, 0, 0, getMaxScroll());
		}
		postOnAnimation(mFlingRunnable);
	}

	/**
	 * Delivers a tap to the OnItemClickListener with the item's position and adapter id.
	 */
	private void clickItemAt(float x, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				int position = mFirstPosition + i;
				// Skips a child whose position the adapter no longer has before the next layout.
				if (position < getCount()) {
					performItemClick(child, position, mAdapter.getItemId(position));
				}
				return;
			}
		}
	}
}
