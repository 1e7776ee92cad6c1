/*
 * Image view that acts as a two-state toggle: updateImage shows the checked drawable when mChecked
 * is true and the unchecked one otherwise, and setChecked and toggle both call it after changing
 * the state.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomToggleButton extends ImageView{
	private boolean mChecked = false;
	
	Drawable checked = null;
	Drawable unchecked = null;

	public boolean isChecked() {
		return mChecked;
	}

	public CustomToggleButton(Context context) {
		super(context);
	}
	
	public CustomToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor fills the two drawables; checked comes from the first styleable
		// entry, unchecked is the image already set from layout.
		TypedArray array = context.obtainStyledAttributes( attrs, R.styleable.com_lanvedex_androidapp_CustomToggleButton );
		checked = array.getDrawable(0);
		unchecked = getDrawable();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
		updateImage();
	}

	public void toggle() {
		if (!mChecked)
			mChecked = true;
		else
			mChecked = false;
		updateImage();
	}
	
	public CustomToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void updateImage() {
		if(mChecked) {
			setImageDrawable(checked);
		}
		else {
			setImageDrawable(unchecked);
		}
	}
}
