package com.lanvedex.androidapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Header panel for the reviews screen: the cover image plus star ratings for the book and the
 * narrator.
 */
public class BookReviewsPanel extends BookPanelBase {

	public BookReviewsPanel(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public BookReviewsPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	/**
	 * Only this constructor sets mBook before init, which reads the cover URL from it; the others
	 * leave the placeholder cover.
	 */
	public BookReviewsPanel(ParentActivity context, Book book) {
		super(context);
		this.context = context;
		this.mBook = book;
		init();
	}

	/**
	 * These initializers run right after super(...) returns, before the constructor bodies assign
	 * context and mBook, so those assignments stand.
	 */
	private Context context = null;
	private Book mBook = null;
	private int mBookDownloadStatus = AudiobookDownloader.PROGRESS_WAITING;

	@Override
	public int getImageHeight() {
		return mView.findViewById(R.id.cover).getHeight();
	}

	/**
	 * Returns -1 when no view has been inflated. The rating is cast to int, so 3.5 becomes 3.
	 */
	public int getBookRating() {
		if (mView != null)
			return (int) ((StarRatingPanel) mView
					.findViewById(R.id.rating_book)).getRating();

		return -1;
	}

	public int getNarratorRating() {
		if (mView != null)
			return (int) ((StarRatingPanel) mView
					.findViewById(R.id.rating_narrator)).getRating();

		return -1;
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		// Add the panel to the layout, unless init already inflated it into this panel
		if (mView != this) {
			addView(mView, 0);
		}
	}

	// The on touch listener for all of the Book Panels
	static OnTouchListener touchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Only ACTION_UP turns into a click and is consumed; every other action returns false.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.performClick();
				return true;
			}
			return false;
		}
	};

	private void init() {
		// attachToRoot is true, so the layout is added to this panel and inflate returns this
		// panel itself as mView.
		mView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.panel_book_reviews, this, true);

		ImageView cover = (ImageView) mView.findViewById(R.id.cover);

		// Set the book cover, once there is a book
		if (mBook != null) {
			ImageHelper.loadIntoImageViewNew(mBook.getCoverUrl(), cover);
		}

	}

	public void playBook(View v) {
		MediaPlayerService.startMediaPlayerService(mBook);
	}
	
	@Override
	public void setBook(Book book) {
		this.mBook = book;
	}

	public void modifiedYourBooks(Book book, boolean addingBook) {
	}

	@Override
	public void setBook(ParentActivity activity, Book book) {
		this.mBook = book;
	}
	
	public void setRatings() {
		((StarRatingPanel) mView.findViewById(R.id.rating_book)).setRating(mBook.getRating());
	}

	public void setClickable() {
		((StarRatingPanel) mView.findViewById(R.id.rating_book)).setIsClickable(true);
		((StarRatingPanel)mView.findViewById(R.id.rating_narrator)).setIsClickable(true);
	}
}
