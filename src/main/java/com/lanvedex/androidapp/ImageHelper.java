/*
 * Loads images for views through the Volley loader from VolleyImageWrapper, and reads or saves
 * book covers as PNG files. getBitmapForBook tries the saved file first and then getLocalBitmap,
 * and persistImageFile writes that file. Both getLocalBitmap and persistImageFile split on the
 * calling thread, because Volley's ImageLoader must be called on the main thread while fetchBitmap
 * blocks on the network.
 */
package com.lanvedex.androidapp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image loading on top of VolleyImageWrapper's shared ImageLoader. The synchronous getters read the
 * loader's memory cache on the main thread and fetch the image themselves on any other thread.
 */
public final class ImageHelper {

    /**
     * Longest side in pixels of a screen background; the view stretches it, which softens it.
     */
    private static final int BACKGROUND_SIZE = 100;

    /**
     * Ignores every result; getLocalBitmap passes it only so that the loader fetches and caches
     * the image.
     */
    private static final ImageLoader.ImageListener NO_LISTENER = new ImageLoader.ImageListener() {
        @Override
        public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
        }
    };

    public static ImageLoader getClassicImageLoader() {
        return VolleyImageWrapper.getImageLoader();
    }

    public static void loadIntoImageView(Activity activity, String url, int imageViewId) {
        // The id must name an ImageView in the activity's layout, or the cast throws.
        VolleyImageWrapper.loadIntoImageView(url, (ImageView) activity.findViewById(imageViewId));
    }

    public static void loadIntoImageView(Context context, String url, ImageView imageView) {
        VolleyImageWrapper.loadIntoImageView(url, imageView);
    }

    /**
     * Does nothing while the fragment has no view.
     */
    public static void loadIntoImageView(Fragment fragment, String url, int imageViewId) {
        if (fragment.getView() == null) return;
        VolleyImageWrapper.loadIntoImageView(url, (ImageView) fragment.getView().findViewById(imageViewId));
    }

    public static void loadIntoImageViewNew(String url, ImageView imageView) {
        VolleyImageWrapper.loadIntoImageView(url, imageView);
    }

    /**
     * The flag is passed by the player screens; the image loads the same way.
     */
    public static void loadIntoImageViewNew(String url, ImageView imageView, boolean fromPlayer) {
        VolleyImageWrapper.loadIntoImageView(url, imageView);
    }

    public static void loadImageForSpotLight(String url, ImageView imageView) {
        // This is the same load as the other view loaders.
        VolleyImageWrapper.loadIntoImageView(url, imageView);
    }

    /**
     * Loads the image scaled down to a small size into the background view. The two flags are
     * accepted as the callers pass them; they do not change the load.
     */
    public static void displayBackground(String url, final ImageView target, boolean b1, boolean b2) {
        if (target == null || url == null) return;
        // The 100-pixel limits make Volley decode a small bitmap, which it caches under its own
        // size-specific key, apart from full-size loads.
        getClassicImageLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                // On a cache miss Volley first answers immediately with a null bitmap, so only a
                // non-null bitmap is set.
                if (imageContainer.getBitmap() != null) target.setImageBitmap(imageContainer.getBitmap());
            }

            // A failure leaves the view unchanged.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }, BACKGROUND_SIZE, BACKGROUND_SIZE);
    }

    /**
     * The cover from the file saved by persistImageFile, else as getLocalBitmap finds it.
     */
    public static Bitmap getBitmapForBook(Book book) {
        File file = getImageFile(book);
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            // A file that fails to decode falls through to the URL lookup.
            if (bitmap != null) return bitmap;
        }
        return getLocalBitmap(book.getCoverUrl());
    }

    /**
     * The cover scaled to the platform's notification large-icon size.
     */
    public static Bitmap getBitmapForBookForNotification(Book book) {
        Bitmap bitmap = getBitmapForBook(book);
        // Null when neither the file nor the URL gives a cover.
        if (bitmap == null) return null;
        Resources res = AudiobooksApp.getAppInstance().getResources();
        int width = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int height = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        // Scales to both sides regardless of aspect ratio, with filtering on.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * On the main thread: the bitmap in the loader's cache, as a plain get(url, listener) stores
     * it, or null (a load is then started, so a later call may find it). On another thread: the
     * image fetched from the URL. Null on failure.
     */
    public static Bitmap getLocalBitmap(String url) {
        if (url == null) return null;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The loader answers at once. The bitmap is non-null only on a memory-cache hit;
            // otherwise a request is queued, and its result fills the cache.
            return getClassicImageLoader().get(url, NO_LISTENER).getBitmap();
        }
        // Blocks the caller until the download finishes or times out.
        return fetchBitmap(url);
    }

    /**
     * Saves the cover as a PNG in the app's files folder, named by the book id. On the main thread
     * the file is written once the loader has the image.
     */
    public static void persistImageFile(final Book book) {
        String url = book.getCoverUrl();
        if (url == null) return;
        // The loader path writes the file later, in a callback; the other path writes it before
        // returning.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            getClassicImageLoader().get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                    // Skips the immediate null response of a cache miss; the later response writes
                    // the file.
                    if (imageContainer.getBitmap() != null) writeImageFile(book, imageContainer.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    L.w("Cover not saved for book " + book.getBookId() + ": " + volleyError);
                }
            });
        } else {
            Bitmap bitmap = fetchBitmap(url);
            if (bitmap != null) writeImageFile(book, bitmap);
        }
    }

    private static File getImageFile(Book book) {
        // One file per book id; saving again for the same id overwrites it.
        return new File(AudiobooksApp.getAppInstance().getFilesDir(), "cover_" + book.getBookId() + ".png");
    }

    private static void writeImageFile(Book book, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(getImageFile(book));
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // Errors are logged and not thrown to the caller.
            L.printStackTrace(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    L.printStackTrace(e);
                }
            }
        }
    }

    private static Bitmap fetchBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            // Only http and https URLs give a connection of this type.
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten-second timeouts bound how long a background caller waits.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            try {
                // Data that is not an image decodes to null, which callers treat like a failed
                // download.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // This includes timeouts and HTTP error statuses, for which getInputStream throws.
            L.w("Image not loaded: " + url + ": " + e);
            return null;
        } finally {
            // Runs on success and on failure alike.
            if (connection != null) connection.disconnect();
        }
    }
}
