/*
 * A Gallery subclass that adds no behaviour; both constructors pass straight to Gallery so layout
 * inflation can build it with attributes.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The Your Books gallery (galleryview in fragment_your_books).
 */
public class ZGallery extends Gallery {

	public ZGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
