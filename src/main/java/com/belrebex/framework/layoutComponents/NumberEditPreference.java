/*
 * Text preference that holds a whole number. Its summary is a format string filled with the parsed
 * stored text, and dialog input is checked against Utilities.integerPattern before it is stored.
 * The allowNegative flag, read from styled attributes, clamps negative numbers to zero in both
 * paths.
 */
package com.belrebex.framework.layoutComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.belrebex.framework.StyleableAttributes;
import com.belrebex.framework.Utilities;

public class NumberEditPreference extends EditTextPreference {

	public final boolean allowNegative;

	public NumberEditPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		final TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttributes.numberEditAttrs, defStyleAttr, 0);
		// Index 0 of numberEditAttrs, defaulting to false, so negatives are clamped unless the
		// attribute enables them.
		this.allowNegative = typedArray.getBoolean(0, false);
		typedArray.recycle();
	}

	public NumberEditPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextPreferenceStyle);
	}

	public NumberEditPreference(Context context) {
		this(context, null);
	}

	@Override
	public final CharSequence getSummary() {
		final CharSequence summarySeq = super.getSummary();
		if (summarySeq == null) { return null; }
		final String summaryFormatString = summarySeq.toString();

		int number = 0;
		final String numberString = getText();
		// Null or unparseable stored text leaves number at 0, so an empty stored value shows as 0
		// in the summary.
		try { number = Integer.parseInt(numberString); } catch (final NumberFormatException ex) { /* ignore */ }
		if (!allowNegative) {
			// If number < 0 set it to 0
			number = Math.max(0, number);
		}
		return String.format(summaryFormatString, number);
	}

	@Override
	public final void onDialogClosed(boolean positiveResult) {
		// false: the parent would store the unchecked text; the checked number is stored below.
		super.onDialogClosed(false);
		if (positiveResult) {
			final String numberString = getEditText().getText().toString();
			if (!numberString.isEmpty()) {
				int number = 0;
				// Text that does not match the pattern is stored as 0, not rejected; with
				// negatives disallowed a matching "-5" also becomes 0.
				if (Utilities.integerPattern.matcher(numberString).matches()) {
					number = Integer.parseInt(numberString);
					if (!allowNegative) {
						number = Math.max(0, number);
					}
				}
				// User set the value, inform others via callback
				if (callChangeListener(number)) {
					setText(Integer.toString((allowNegative || number >= 0) ? number : 0));
				}
			} else {
				// User set the value (to default)
				if (callChangeListener(0)) {
					// An empty entry is reported to listeners as 0 but stored as empty text, which
					// getSummary then shows as 0.
					setText("");
				}
			}
		}
	}
}
