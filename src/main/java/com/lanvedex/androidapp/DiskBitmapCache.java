/*
 * Volley image cache that keeps bitmaps on disk through DiskBasedCache. Every key is hashed with
 * md5 on both read and write so lookups match stores. Bitmaps are stored as lossless PNG bytes and
 * decoded back into a Bitmap on read, with a one-hour soft expiry and a one-day hard expiry.
 */
package com.lanvedex.androidapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DiskBitmapCache extends DiskBasedCache implements ImageLoader.ImageCache {
    static int cacheHits = 0, cacheMisses = 0;

    public DiskBitmapCache(File rootDirectory) {
        super(rootDirectory);
    }

    public DiskBitmapCache(File rootDirectory, int maxCacheSizeInBytes) {
        super(rootDirectory, maxCacheSizeInBytes);
    }

    /**
     * Returns the MD5 digest as lowercase hex; BigInteger drops leading zero digits, so a digest
     * starting 0x0a gives a 31-character string; if MD5 is unavailable the raw string is returned
     * unchanged.
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes(), 0, s.length());
            return new BigInteger(1, digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return s;
    }

    @Override
    public Bitmap getBitmap(String key) {
        // Hashing here matches putBitmap, so the same URL maps to the same disk entry.
        Cache.Entry entry = get(md5(key));
        if (entry == null) {
            return null;
        }

        byte[] b = new byte[17 * 1024];

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTempStorage = b;

        // A decode failure is reported as null, which the image loader treats like a miss.
        try {
            return BitmapFactory
                    .decodeByteArray(entry.data, 0, entry.data.length);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        key = md5(key);
        Cache.Entry entry = new Cache.Entry();
        L.stacktrace("Putbitmap");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);
        entry.data = buffer.toByteArray();
        long now = System.currentTimeMillis();
        // For a put at time t, the entry is soft-expired at t plus one hour and hard-expired at t
        // plus one day.
        entry.softTtl = now + TimeConstants.HOUR;
        entry.ttl = now + TimeConstants.DAY;
        put(key, entry);

    }
}
