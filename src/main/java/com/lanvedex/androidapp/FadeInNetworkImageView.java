/*
 * NetworkImageView with the same fade-in as the plain fade-in view, driven by Volley's image
 * delivery. Its one piece of state, lastByteCount, remembers the size of the last animated bitmap.
 * When the next bitmap has the same byte count, it is passed straight to super with no animation.
 * Otherwise a one-pixel background and a 5x5 start layer are built and faded to the full bitmap
 * over 180 ms.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class FadeInNetworkImageView extends NetworkImageView {
    private static final int FADE_IN_TIME_MS = 180;     
    private boolean animationShown = false;
    /**
     * Starts at 0, so the first non-empty bitmap always animates.
     */
    private int lastByteCount = 0;

    public FadeInNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeInNetworkImageView(Context context) {
        super(context);
    }

    public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        
        // Byte count is only a rough identity check: two different 100x100 ARGB_8888 bitmaps are
        // both 40000 bytes, so the second appears without fading.
        if(lastByteCount == bitmap.getByteCount()){
        	super.setImageBitmap(bitmap);
        	return;
        }
        
        // Recorded before animating so a repeat delivery of this bitmap is shown directly.
        lastByteCount = bitmap.getByteCount();
        
        BitmapDrawable from = new BitmapDrawable(getContext().getResources(),
                getResizedBitmap(bitmap, 5, 5));
        BitmapDrawable to = new BitmapDrawable(getContext().getResources(),
                getResizedBitmap(bitmap, 1, 1));
        BitmapDrawable imageDrawable = new BitmapDrawable(getContext().getResources(),
                bitmap);
        setBackgroundDrawable(to);

        // Alpha 50 of 255 starts the 5x5 layer at about 20% opacity, so the blurred preview is
        // faintly visible from the start.
        from.setAlpha(50);
        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
                from, imageDrawable
        });

        setImageDrawable(transitionDrawable);
        transitionDrawable.startTransition(FADE_IN_TIME_MS);
        animationShown = true;
    }
}
