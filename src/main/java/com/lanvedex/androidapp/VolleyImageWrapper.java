/*
 * Loads remote images into ImageViews through one lazily created Volley ImageLoader. The loader
 * shares the request queue of VolleyRequestTask and caches bitmaps in a BitmapLruCache. The
 * listener shows the bitmap once it is present. If the bitmap is absent it shows the default
 * resource, and on failure it shows the error resource, each only when its id is positive, so 0
 * means no placeholder.
 */
package com.lanvedex.androidapp;

import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public final class VolleyImageWrapper {

    private static ImageLoader imageLoader = null;

    public static ImageLoader getImageLoader(){
        // Built on the first call and reused for all later loads.
        if (imageLoader == null){ imageLoader = new ImageLoader(VolleyRequestTask.getRequestQueue(), new BitmapLruCache()); }
        return imageLoader;
    }

    public static ImageLoader.ImageContainer loadIntoImageView(String src, ImageView imageView){
        return loadIntoImageView(src, imageView, 0, 0);
    }

    public static ImageLoader.ImageContainer loadIntoImageView(String src, final ImageView imageView, final int defaultResource, final int errorResource){
        if (imageView == null) return null;
        // The view's current size is passed as the maximum decode size. A view that has not been
        // measured yet reports 0, which Volley treats as no limit.
        return getImageLoader().get(src, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                // Volley can call onResponse right away with a null bitmap on a cache miss, so the
                // default image shows until the real bitmap arrives.
                if (imageContainer.getBitmap() != null) {
                    imageView.setImageBitmap(imageContainer.getBitmap());
                } else if (defaultResource > 0) {
                    imageView.setImageResource(defaultResource);
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (errorResource > 0){
                    imageView.setImageResource(errorResource);
                }
            }
        }, imageView.getWidth(), imageView.getHeight());
    }

}
