package com.lanvedex.androidapp;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public final class FontsOverride {

	/**
	 * Overwrites a static Typeface field chosen by name, so later lookups of that default get
	 * typeFace. An unknown name only prints a stack trace.
	 */
	protected static void replaceFont(String staticTypefaceFieldName, Typeface typeFace) {
		try {
			final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			staticField.setAccessible(true);
			staticField.set(null, typeFace);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * staticTypefaceFieldName must name a static field of Typeface.
	 */
	public static void setDefaultFont(Context context,
			String staticTypefaceFieldName, String defaultFontPath) {
		try {
			Typeface customTypeface = Typeface.createFromAsset(context.getAssets(), defaultFontPath);
			replaceFont(staticTypefaceFieldName, customTypeface);

		} catch (Exception e) {
			// Font could not be loaded; the default font stays in place
		}
	}
}
