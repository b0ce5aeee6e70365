/*
 * Filters text as it is typed or pasted into a field. filter tests each new character with
 * isAllowed against the field's input type. It returns null to keep the text as it is, or the kept
 * characters to replace it.
 */
package com.belrebex.framework;

import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;

/**
 * Drops every character that the input type does not allow: a number field keeps digits (with a
 * sign or a decimal point when its flags allow them), a single-line field loses line breaks, and
 * URI, email and password fields lose all white space. Control characters never pass.
 */
public final class SanitizingInputFilter implements InputFilter
{
	public final int inputType;

	public SanitizingInputFilter(int inputType)
	{
		this.inputType = inputType;
	}

	/**
	 * For example, a number field given "12a-3" keeps "123", and "-1.5" only with the signed and
	 * decimal flags.
	 */
	public final boolean isAllowed(char c)
	{
		// Class and variation are separate bit fields of inputType. The number flags and the
		// multi-line flag are tested on the whole value.
		final int inputClass = this.inputType & InputType.TYPE_MASK_CLASS;
		final int variation = this.inputType & InputType.TYPE_MASK_VARIATION;

		// Number fields return here, so white space and line breaks are always dropped in them
		// whatever other flags are set.
		if (inputClass == InputType.TYPE_CLASS_NUMBER)
		{
			return (c >= '0' && c <= '9') ||
				(c == '-' && (this.inputType & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0) ||
				(c == '.' && (this.inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0);
		}

		// Tested before isISOControl because '\n' is itself a control character and would
		// otherwise always be dropped.
		if (c == '\n')
		{
			return (this.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
		}

		// Tab and carriage return are control characters too, so they are dropped even in
		// multi-line fields.
		if (Character.isISOControl(c))
		{
			return false;
		}

		// A space in a text field of any other variation is kept.
		if (Character.isWhitespace(c) && inputClass == InputType.TYPE_CLASS_TEXT &&
			(variation == InputType.TYPE_TEXT_VARIATION_URI ||
			 variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
			 variation == InputType.TYPE_TEXT_VARIATION_PASSWORD))
		{
			return false;
		}

		return true;
	}

	// InputFilter interface
	@Override
	public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		// For example, "a\nb" typed into a single-line field keeps "ab", two of three characters,
		// so "ab" replaces the input.
		StringBuilder kept = new StringBuilder(end - start);
		for (int i = start; i < end; i++)
		{
			char c = source.charAt(i);
			if (isAllowed(c))
			{
				kept.append(c);
			}
		}

		// null keeps the source unchanged; anything else replaces it.
		return (kept.length() == end - start) ? null : kept.toString();
	}
}
