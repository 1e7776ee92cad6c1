/*
 * ImageView that fades each new bitmap in. setImageBitmap sets a one-pixel copy of the bitmap as
 * the background. It then cross-fades from a fully transparent 5x5 copy to the full bitmap over
 * 180 ms with a TransitionDrawable. The view looks like a flat colour settling into the real
 * image.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FadeInImageView extends ImageView {
    private static final int FADE_IN_TIME_MS = 180;      

    public FadeInImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FadeInImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeInImageView(Context context) {
        super(context);
    }

    /**
     * Height comes before width in the parameters; scales are new size over old, so a 200x100
     * bitmap resized to 5x5 scales by 0.025 horizontally and 0.05 vertically, and the false filter
     * flag means nearest-pixel sampling.
     */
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
        // A null bitmap is ignored and super is not called, so the current image stays and the
        // view cannot be cleared through this method.
        if (bitmap == null) return;

        BitmapDrawable from = new BitmapDrawable(getContext().getResources(),
                getResizedBitmap(bitmap, 5, 5));
        BitmapDrawable to = new BitmapDrawable(getContext().getResources(),
                getResizedBitmap(bitmap, 1, 1));
        BitmapDrawable imageDrawable = new BitmapDrawable(getContext().getResources(),
                bitmap);
        // This one-pixel background is what shows through while the top layer is still
        // transparent.
        setBackgroundDrawable(to);

        // Alpha 0 makes the start layer invisible, so the transition goes from the background
        // straight to the full image.
        from.setAlpha(0);
        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
                from, imageDrawable
        });

        setImageDrawable(transitionDrawable);
        transitionDrawable.startTransition(FADE_IN_TIME_MS);
    }
}
