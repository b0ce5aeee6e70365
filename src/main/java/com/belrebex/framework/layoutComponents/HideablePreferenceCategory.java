/*
 * Preference category that, while it is being built, reads a key string from its styled attributes
 * and stores in the public hidden flag the boolean that the native lookup returns for that key.
 */
package com.belrebex.framework.layoutComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

import com.belrebex.framework.StyleableAttributes;

public class HideablePreferenceCategory extends PreferenceCategory {

	public boolean hidden = false;

	private static native boolean nativeGetPreferenceBool(final String prefKey);

	public HideablePreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		final TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttributes.preferenceCategoryAttrs, defStyleAttr, 0);
		// Index 0 of preferenceCategoryAttrs holds the key; the array is recycled before the
		// native call, so only the string is kept.
		final String prefKey = typedArray.getString(0);
		typedArray.recycle();

		this.hidden = nativeGetPreferenceBool(prefKey);
	}

	public HideablePreferenceCategory(Context context, AttributeSet attrs) {
		// The shorter constructors delegate here with the platform category style as the default.
		this(context, attrs, android.R.attr.preferenceCategoryStyle);
	}

	public HideablePreferenceCategory(Context context) {
		this(context, null);
	}

}
