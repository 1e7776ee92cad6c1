/*
 * Cross-fades ViewPager pages in place: translating each page by -position times its width cancels
 * the pager's scroll, so pages stack and only alpha changes. Pages a full page or more away are
 * hidden.
 */
package com.lanvedex.androidapp;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        
        if (position <= -1 || position >=1)
        {
        	view.setAlpha(0);
        	view.setTranslationX(pageWidth * -1);
        }
        else if (position == 0) {
            // This is the page we are on.
        	view.setTranslationX(pageWidth * -position);
            view.setAlpha(1);
        } else {
        	// At position 0.25 the alpha is 0.75.
        	view.setAlpha(1-Math.abs(position));
        	view.setTranslationX(pageWidth * -position);
        }
    }
}
