/*
 * Review panel that inflates its own layout into itself, shows a book's cover through the shared
 * image loader, and exposes the narrator and book star ratings as integers.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.android.volley.toolbox.NetworkImageView;

public class ReviewBookPanel extends BookPanelBase {


	public ReviewBookPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.panel_review_book, this, true);
	}

	@Override
	public void setBook(Book book) {
		NetworkImageView cover = (NetworkImageView) mView.findViewById(R.id.cover);
		cover.setImageUrl(book.getCoverUrl(), ImageHelper.getClassicImageLoader());
	}

	public int getNarratorRating() {
		// Returns -1 when no view is inflated; otherwise the float rating is truncated, e.g. 3.5
		// becomes 3.
		if (mView != null)
			return (int) ((StarRatingPanel)mView.findViewById(R.id.rating_narrator)).getRating();
		else
			return -1;
	}
	public int getBookRating() {
		if (mView != null)
			return (int) ((StarRatingPanel)mView.findViewById(R.id.rating_book)).getRating();
		else
			return -1;
	}
}
