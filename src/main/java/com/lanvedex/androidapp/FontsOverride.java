package com.lanvedex.androidapp;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public final class FontsOverride {

	/**
	 * Overwrites a static Typeface field chosen by name, so later lookups of that default get
	 * typeFace. An unknown name only prints a stack trace.
	 */
	protected static void replaceFont(String textViewName, Typeface typeFace) {
		try {
			final Field staticField = Typeface.class.getDeclaredField(textViewName);
			staticField.setAccessible(true);
			staticField.set(null, typeFace);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * textViewToReplace must name a static field of Typeface.
	 */
	public static void setDefaultFont(Context context,
			String textViewToReplace, String defaultFontPath) {
		try {
			Typeface customeFonttext = Typeface.createFromAsset(context.getAssets(), defaultFontPath);
			replaceFont(textViewToReplace, customeFonttext);

		} catch (Exception e) {
			// Font could not be loaded; the default font stays in place
		}
	}
}
