package com.lanvedex.androidapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout {

	int thumbHeight = 0;
	int thumbOffset = 0;
	
	public CustomLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CustomLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomLinearLayout(Context context) {
		super(context);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
	
	/**
	 * Stores the thumb's height and vertical offset and redraws. onDraw paints it as an orange
	 * line near the left edge, from the offset to the offset plus the height.
	 */
	public void drawThumb(int height, int offset) {
		thumbHeight = height;
		thumbOffset = offset;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Paint paint = new Paint();
		paint.setStrokeWidth(5);
		
		
		paint.setColor(getResources().getColor(R.color.HMIMainOrange));
		// Before drawThumb is called, both are 0, so the line has no vertical length.
		canvas.drawLine(0, thumbOffset, 1, thumbHeight + thumbOffset, paint);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	

}
