/*
 * Decodes one drawable resource on a background thread and hands the bitmap to the main thread,
 * which sets it on the view if the view still exists.
 */
package com.lanvedex.androidapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes a drawable resource off the main thread and sets it on the view, unless the view has
 * been collected in the meantime.
 */
public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
    /**
     * Weak, so a pending task does not keep the view alive.
     */
    private final WeakReference<ImageView> imageViewReference;

    public BitmapWorkerTask(ImageView imageView) {
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        // The caller must pass at least one id, and only the first is used.
        return BitmapFactory.decodeResource(AudiobooksApp.getAppInstance().getResources(), params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageViewReference.get();
        // The view may have been collected, and the resource may fail to decode.
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
