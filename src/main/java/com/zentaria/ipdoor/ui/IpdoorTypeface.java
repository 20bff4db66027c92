package com.zentaria.ipdoor.ui;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads a font from the app assets and remembers the most recently loaded one.
 */
public class IpdoorTypeface {
	static Typeface tf = null;

	static Typeface get(Context c, String fname) {
		// A new Typeface is created on every call and overwrites the static field.
		tf = Typeface.createFromAsset(c.getAssets(), fname);
		return tf;
	}
}
