/*
 * Abstract base for panels that show one book. It holds the book, a panel type, the owning
 * activity and an optional PanelGroup, and it bases equals and hashCode on the book so that panels
 * for the same book compare equal. It also supplies a fixed table of twenty fragment container ids
 * and a shared touch listener that turns a finger lift into a click.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;

/**
 * The base class that all other book panels extend.
 * 
 */
public abstract class BookPanelBase extends CustomLinearLayout {

	public static final int TYPE_BOOK_REVIEWS = 4;
	public static final int TYPE_REVIEW_BOOK = 8;
	
	/**
	 * Builds a new array on every call, so callers may change it freely; index 0 holds container 1
	 * and index 19 holds container 20.
	 */
	public static int[] getFragmentIds() {
		
		return new int[] {
			R.id.fragment_container_1,
			R.id.fragment_container_2,
			R.id.fragment_container_3,
			R.id.fragment_container_4,
			R.id.fragment_container_5,
			R.id.fragment_container_6,
			R.id.fragment_container_7,
			R.id.fragment_container_8,
			R.id.fragment_container_9,
			R.id.fragment_container_10,
			R.id.fragment_container_11,
			R.id.fragment_container_12,
			R.id.fragment_container_13,
			R.id.fragment_container_14,
			R.id.fragment_container_15,
			R.id.fragment_container_16,
			R.id.fragment_container_17,
			R.id.fragment_container_18,
			R.id.fragment_container_19,
			R.id.fragment_container_20,
		};
	}

	/**
	 * Consumes only ACTION_UP, turning it into performClick; every other action returns false so
	 * the view's own handling still runs.
	 */
	static OnTouchListener touchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.performClick();
				return true;
			}
			return false;
		}
	};

	public PanelGroup getPanelGroup() {
		return mPanelGroup;
	}

	private FrameLayout mPanelGroupContainer;
	protected Book mBook = null;
	private PanelGroup mPanelGroup;
	private Context context = null;
	private ParentActivity activity;
	private int mPanelType;

	private int mHeight = 0;

	private int mWidth = 0;

	protected View mView;
	

	
	/**
	 * The Context-only constructors leave the activity, book and panel type unset.
	 */
	public BookPanelBase(Context context) {
		super(context);
		this.context = context;

	}

	
	public BookPanelBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Both activity constructors store the activity as the context as well, then run init.
	 */
	public BookPanelBase(ParentActivity myActivity, Book book, int panelType, int loadCart) {

		super(myActivity);

		activity = myActivity;

		context = myActivity;

		mBook = book;
		mPanelType = panelType;
		init();
	}

	public BookPanelBase(ParentActivity myActivity, Book book, int panelType) {

		super(myActivity);

		activity = myActivity;

		context = myActivity;

		mBook = book;
		mPanelType = panelType;
		init();
	}

	private void init() {
	}
	

	/**
	 * Equal only when both panels hold non-null books that are equal; a panel without a book is
	 * unequal to every panel, itself included.
	 */
	@Override
	public boolean equals(Object o) {

    	if(o instanceof BookPanelBase) {
			
			BookPanelBase otherPanel = (BookPanelBase)o;
			
			if(otherPanel.getBook() != null && mBook != null)
				return otherPanel.getBook().equals(mBook);
			else
				return false;
		}
		return false;
	}

	/**
	 * Getter for the book instance in this panel.
	 */
	public Book getBook() {
		
		return mBook;
	}

	/**
	 * When a PanelGroup already exists, a non-null book is also forwarded to it; a null book only
	 * clears the field.
	 */
	public void setBook(Book mybook) {
		mBook = mybook;
		if (mybook != null && mPanelGroup != null) {
			// we are partially initialized and the book has changed...
			mPanelGroup.setBook(mybook);
		}

	}

	/**
	 * Replaces the book without forwarding it to the PanelGroup.
	 */
	public void setBook(ParentActivity parentActivity, Book mybook) {
		mBook = mybook;

	}

	/**
	 * Uses the book id as the hash, and -1 when no book is set.
	 */
	public int hashCode() {
		if (mBook != null) {
			return mBook.getBookId();
		}
		else {
			return -1;
		}
	}

	/**
	 * Requires mView to have been assigned with a view whose id is R.id.cover; View.getHeight
	 * gives 0 before layout.
	 */
	public int getImageHeight() {

		return this.mView.findViewById(R.id.cover)
						.getHeight();
	}

	private boolean displayOptionsCalled = false;


	
	private static int staticCalculatedHeight = -1;

	
	
	private int calculatedHeight = -1;


	
}
