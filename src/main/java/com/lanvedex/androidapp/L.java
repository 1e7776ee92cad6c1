/*
 * Thin wrappers over android.util.Log under one fixed tag, plus toast helpers that post to the
 * main thread and shortcuts that log and then toast.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Logging and toasts. Toasts are posted to the main looper, so they may be called from any thread.
 */
public final class L {
    private static final String TAG = "lanvedex";

    public static void iT(String tag, String msg) {
        // Unlike the other methods, this one uses the caller's tag.
        Log.i(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void printStackTrace(Throwable t) {
        // String.valueOf writes "null" when the throwable has no message.
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void stacktrace() {
        stacktrace("stacktrace");
    }

    /**
     * Logs the current call stack under the given message.
     */
    public static void stacktrace(String msg) {
        // The Throwable is created only to capture the stack and is never thrown.
        Log.d(TAG, msg, new Throwable(msg));
    }

    /**
     * Long toast on the application context.
     */
    public static void toast(String msg) {
        toast(AudiobooksApp.getAppInstance(), msg, Toast.LENGTH_LONG);
    }

    public static void toast(Context context, String msg) {
        toast(context, msg, Toast.LENGTH_LONG);
    }

    public static void toast(final Context context, final String msg, final int duration) {
        // Uses a new Handler on each call; posting always defers the toast, even when already on
        // the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The passed context is held until the post runs; the overloads without a context
                // use the application instance.
                Toast.makeText(context, msg, duration).show();
            }
        });
    }

    /**
     * Shown in debug builds only; always logged.
     */
    public static void debugToast(String msg) {
        d(msg);
        // BuildConfig.DEBUG is fixed at build time, so release builds only log.
        if (BuildConfig.DEBUG) toast(msg);
    }

    public static void errorToast(String msg) {
        e(msg);
        toast(msg);
    }

    public static void quickToast(String msg) {
        toast(AudiobooksApp.getAppInstance(), msg, Toast.LENGTH_SHORT);
    }
}
