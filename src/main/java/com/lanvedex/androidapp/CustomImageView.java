/*
 * Draws a filled grey circle centred in the view, with diameter equal to the measured width, and
 * then the normal image on top, giving images a round background.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageView extends ImageView {
	
	Paint paint;
	
	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomImageView(Context context) {
		super(context);
	}
	
	public void loadingMode(boolean on) {
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(paint == null) {
			paint = new Paint();
			paint.setColor(getResources().getColor(R.color.HMIBackgroundGrey));
		}
			
		// For a 100x80 view the circle is centred at (50, 40) with radius 50, so parts beyond the
		// height are clipped.
		canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, getMeasuredWidth() / 2, paint);

		super.onDraw(canvas);
		
	}

}
