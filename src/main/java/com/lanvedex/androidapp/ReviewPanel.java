/*
 * Shows a single review: who wrote it, its text and a star rating. The four-argument constructor
 * inflates view_review_panel and stores the values, and displayReview later binds them to the
 * inflated views.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ReviewPanel extends LinearLayout {

    String reviewer = "";
    String review = "";
    float rating = 0f;

    public ReviewPanel(Context context) {
        super(context);
        init();
    }

    public ReviewPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    public ReviewPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init()
    {

    }

    /**
     * Only this constructor inflates the layout, so displayReview needs a panel built this way.
     */
    public ReviewPanel(ParentActivity mContext, String in_reviewer, String in_review, float in_rating) {
        super(mContext);

        View.inflate(mContext, R.layout.view_review_panel, this);
        this.rating = in_rating;
        this.reviewer = in_reviewer;
        this.review = in_review;

    }

    public void displayReview()
    {
        CustomFontTextView txtReviewer = (CustomFontTextView) findViewById(R.id.txt_reviewer);
        CustomFontTextView txtReview = (CustomFontTextView) findViewById(R.id.txt_review);
        StarRatingPanel ratingPanel = (StarRatingPanel) findViewById(R.id.rating_book);

        ratingPanel.setRating(rating);
        txtReviewer.setText(reviewer);
        txtReview.setText(review);
        // Once bound, the child ids are cleared to View.NO_ID. Later id lookups then skip these
        // views, and displayReview can bind only once per panel.
        ratingPanel.setId(-1);
        txtReviewer.setId(-1);
        txtReview.setId(-1);
    }

    @Override
    protected void onLayout (boolean changed,
                              int l,
                              int t,
                              int r,
                              int b)
    {
        super.onLayout(changed, l, t, r, b);
    }

}
