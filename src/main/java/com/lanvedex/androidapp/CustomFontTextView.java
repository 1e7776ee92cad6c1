/*
 * Applies the app's font asset to every instance outside the layout editor; all three constructors
 * call init, and the Typeface is cached in a static field, so the asset is read once and then
 * shared.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomFontTextView extends TextView {

	static Typeface tf = null;
    
    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomFontTextView(Context context) {
        super(context);
        init();
    }
    
    private void init() {
        // In the layout editor preview no custom font is loaded.
        if (!isInEditMode()) {
        	if(tf == null) {
        		tf = Typeface.createFromAsset(getContext().getAssets(), AudiobooksApp.appFontFile);
        	}
            setTypeface(tf);
        }
    }

}
