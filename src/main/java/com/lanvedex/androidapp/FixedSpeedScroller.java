/*
 * Forces every startScroll call to last mDuration, while flings keep Scroller's own timing.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that takes the same time for every scroll, whatever duration the caller asks for.
 * ParentActivity puts it into the tutorial ViewPager to slow down page turns.
 */
public class FixedSpeedScroller extends Scroller {

    /**
     * In milliseconds, like all Scroller durations; nothing here changes it.
     */
    private int mDuration = 1000;

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration argument is ignored.
        super.startScroll(startX, startY, dx, dy, mDuration);
    }
}
