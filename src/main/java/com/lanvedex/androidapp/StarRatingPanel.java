/*
 * Draws a row of five star images for a numeric rating and can let the user tap a star to set the
 * rating. The star views are built and added on the first onMeasure, which also fixes the star
 * size from the layout height; every later measure reuses that size. displayStarRating picks a
 * full or empty drawable for each star from either the brand set or the white set, and both
 * setRating and taps update the shown stars.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/*
 * This class can be used to display Book ratings as a set of stars.
 *
 */
public class StarRatingPanel extends LinearLayout {
	Context context;
	float rating = 0;
	/**
	 * init fills this array, and the first onMeasure replaces its views with the ones actually
	 * added to the layout.
	 */
	ImageView[] imgRating = new ImageView[5];
	int[] rating_ids = new int[] { R.id.img_rating_1, R.id.img_rating_2, R.id.img_rating_3, R.id.img_rating_4, R.id.img_rating_5 };

	int starFullDrawable; //set while setting the icon in displayrating
	int starEmptyDrawable;

	boolean mIsClickable = false;
	boolean hasDrawn = false;
	/**
	 * Star edge in pixels. With a wrap-content height this default stays, and 10 is subtracted
	 * from it on the first measure.
	 */
	int height = 100;
	boolean hasInit = false;
	private  boolean isWhite=false;

	public StarRatingPanel(Context theContext) {
		super(theContext);
		context = theContext;
	}

	// Panels created this way are never clickable.
	public StarRatingPanel(ParentActivity theContext, AttributeSet attrs, float theRating, boolean clickable) {
		super(theContext, attrs);
		rating = theRating;
		context = theContext;
		mIsClickable = false;
		init();
	}

	public StarRatingPanel(Context theContext, AttributeSet attrs) {
		super(theContext, attrs);
		context = theContext;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StarRatingPanel);

		// Index 0 of the StarRatingPanel styleable is read as the clickable flag, defaulting to
		// false.
		mIsClickable = a.getBoolean(0, false);
		a.recycle();
		init();
	}

	public StarRatingPanel(Context theContext, AttributeSet attrs, int defStyle) {
		super(theContext, attrs, defStyle);
		context = theContext;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StarRatingPanel);

		mIsClickable = a.getBoolean(0, false);
		a.recycle();
		init();
	}

	// set the correct icon for each star depending on rating
	private void displayStarRating() {
		if (!hasInit) {
			init();
		}

		if(!isWhite) {
			starFullDrawable = AudiobooksApp.CURRENT_BRAND.starFullImage;
			starEmptyDrawable = AudiobooksApp.CURRENT_BRAND.starEmptyImage;
		}else{
			starFullDrawable=R.drawable.white_full_star;
			starEmptyDrawable=R.drawable.white_empty_star;
		}

		// Star i is full when rating + 1 - i is at least 0.5, so ratings round half up. A rating
		// of 2.5 fills stars 1 to 3 (2.5 + 1 - 3 = 0.5), while 2.4 fills only stars 1 and 2.
		for (int i = 1; i <= imgRating.length; i++) {
			if ((rating + 1 - i) >= .5) {
				imgRating[i - 1].setImageResource(starFullDrawable);
			} else {
				imgRating[i - 1].setImageResource(starEmptyDrawable);
			}
		}

	}

	private void init() {
		hasInit = true;
		View.inflate(context, R.layout.view_star_ratings, this);
		// Create the images for the each of the stars
		for (int x = 0; x < rating_ids.length; x++) {
			imgRating[x] = new ImageView(context);
			imgRating[x].setTag(x + 1 + "");
		}

	}

	public int dpToPx(int dp) {
		int pixels = 0;
		try {
			// Scales by horizontal density over 160, so at an xdpi of 320, 3 dp gives 6 pixels;
			// any exception yields 0.
			float scale = getResources().getDisplayMetrics().xdpi / 160f;
			pixels = Math.round((dp * scale));
		} catch (Exception e) {
			// fall back to 0 pixels
		}
		return pixels;
	}

	public float getRating() {
		return rating;
	}
	public void isWhite(boolean iswhite){
		isWhite=iswhite;
	}

	// Overriding on measure to manually set the width and height as we need
	// each star to be square.
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// After the first pass the panel is always measured 6 × height wide and height tall,
		// whatever specs the parent passes.
		if (hasDrawn) {
			super.onMeasure(MeasureSpec.makeMeasureSpec(height * 6, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		} else {
			hasDrawn = true;

			if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {

			} else if (getLayoutParams().height == LayoutParams.FILL_PARENT || getLayoutParams().height == LayoutParams.MATCH_PARENT) {
				height = MeasureSpec.getSize(heightSpec);
			} else {
				height = getLayoutParams().height;
			}
			// For example, a layout height of 60 px gives 50 px stars and a panel 300 px wide, and
			// wrap-content gives 90 px stars.
			height = height - 10;

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(height, height);

			for (int x = 0; x < rating_ids.length; x++) {
				imgRating[x] = new ImageView(context);
				imgRating[x].setTag(x + 1 + "");
				imgRating[x].setPadding(0, 0, 0, dpToPx(3));
				imgRating[x].setLayoutParams(params);
				addView(imgRating[x]);
				// A tap sets the rating to the star's number, parsed from its tag, and fills stars
				// 1 to that number; tapping tag "3" gives three full stars and two empty ones.
				if (mIsClickable) {
					imgRating[x].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							int starNumber = Integer.parseInt((String) view.getTag());
							rating = starNumber;
							for (int x = 1; x <= rating_ids.length; x++) {
								if (x > starNumber) {
									imgRating[x - 1].setImageResource(starEmptyDrawable);
								} else {
									imgRating[x - 1].setImageResource(starFullDrawable);
								}
							}
						}
					});
				}
			}

			super.onMeasure(MeasureSpec.makeMeasureSpec(height * 6, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

			// Runs after the views are added, so the new stars get drawables, and it sets the
			// drawable fields that the tap handler reads.
			displayStarRating();
		}

	}

	public int pxToDp(int px) {
		return Math.round(px / (getResources().getDisplayMetrics().xdpi / 160f));
	}

	public void setIsClickable(boolean mIsClickable) {
		this.mIsClickable = mIsClickable;
	}

	/**
	 * Redraws at once. Before the first measure this touches the views from init, and the first
	 * measure redraws with the stored rating.
	 */
	public void setRating(float newRating) {
		rating = newRating;
		displayStarRating();
	}
}
