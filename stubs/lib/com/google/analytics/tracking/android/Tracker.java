/*
 * Stand-in for Google Analytics v3 for Android, which no registry serves: the tracker; nothing is
 * sent anywhere.
 */
package com.google.analytics.tracking.android;

public class Tracker {

    /**
     * Stores nothing here, unlike the library's Tracker, which keeps the value for later hits.
     */
    public void set(String key, String value) {
    }
}
