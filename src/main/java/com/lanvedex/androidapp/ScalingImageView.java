/*
 * An ImageView whose measured height follows its width at the drawable's aspect ratio. With no
 * drawable, it measures like a plain ImageView.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScalingImageView extends ImageView {

    public ScalingImageView(Context context) {
        super(context);
    }

    public ScalingImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScalingImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if(d != null){
            // height follows the width at the drawable's aspect ratio
            int width = MeasureSpec.getSize(widthMeasureSpec);
            float ratio = ((float)d.getIntrinsicWidth()) / d.getIntrinsicHeight();
            // Example: a 400x300 drawable gives a ratio of about 1.33, so an 800-pixel width is
            // forced to a height of exactly 600.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(width / ratio), MeasureSpec.EXACTLY);

        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
