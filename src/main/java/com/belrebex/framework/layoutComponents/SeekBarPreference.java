/*
 * Dialog preference that edits a number in [minValue, maxValue] with a SeekBar whose integer
 * progress counts whole steps in integer mode or hundredths otherwise. onPrepareDialogBuilder
 * creates the label and bar and positions the bar at the persisted value, and onProgressChanged
 * relabels while the user drags. When the dialog closes with OK, onDialogClosed turns the progress
 * back into a value and, if the change listener accepts it, passes it to setValue, which persists
 * it and refreshes the widget text bound in onBindView. For non-persistent preferences,
 * currentValue survives state saving through SavedState.
 */
package com.belrebex.framework.layoutComponents;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import savedstate.SavedState;

import com.belrebex.framework.R;
import com.belrebex.framework.StyleableAttributes;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	public final boolean integerMode;
	public final float minValue;
	public final float maxValue;
	public final float defaultValue;
	public final float textSize;
	/**
	 * Integer mode passes an int and float mode passes an already formatted string, so the pattern
	 * must accept both; the %s fallback does.
	 */
	public String format;

	public SeekBar seekBar;
	public TextView valueLabel;
	public TextView valueText;

	public float currentValue;
	/**
	 * Lets the first setValue persist even when the value equals the default already held in
	 * currentValue.
	 */
	public boolean valueSet;

	public final void setValue(float value) {
		final boolean changed = (currentValue != value);
		if ( changed || !valueSet ) {
			if (integerMode) {
				// Integer mode rounds before persisting, e.g. 2.6 is stored as int 3 and kept as
				// 3.0.
				value = Math.round(value);
				persistInt((int) value);
			} else {
				persistFloat(value);
			}
			currentValue = value;
			valueSet = true;

			// Update the displayed value
			updateValueText();

			// Send the notification last so that all fields are consistent
			if (changed) {
				notifyChanged();
			}
		}
	}

	public final void updateValueText() {
		// valueText stays null until onBindView finds it, so earlier calls only update the fields.
		if (valueText != null) {
			String valueString;
			if (integerMode) {
				valueString = String.format(format, (int) currentValue);
			} else {
				// The "#.##" pattern keeps at most two decimals, e.g. 0.456 shows as 0.46 and 1.0
				// as 1.
				final NumberFormat decimalFormat = new DecimalFormat("#.##");
				valueString = String.format(format, decimalFormat.format(currentValue));
			}
			valueText.setText(valueString);
		}
	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setWidgetLayoutResource(R.layout.preference_widget_value);

		// Attribute indices: 0 default, 1 max, 2 min, 3 integer mode (default true), 4 format, 5
		// text size in pixels (0 when absent).
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttributes.seekBarAttrs, defStyleAttr, 0);
		integerMode = typedArray.getBoolean(3, true);
		minValue = typedArray.getFloat(2, 0.0f);
		maxValue = typedArray.getFloat(1, 1.0f);
		defaultValue = typedArray.getFloat(0, 0.5f);
		format = typedArray.getString(4);
		float textSize = typedArray.getDimensionPixelSize(5, 0);
		typedArray.recycle();

		if (format == null || format.isEmpty()) {
			format = "%s";
		}

		// Fall back to the large text appearance size
		if (textSize <= 0.0f) {
			// The fallback takes its size from the platform large text appearance.
			final TypedArray textSizeAttr = context.obtainStyledAttributes(android.R.style.TextAppearance_Large, new int[] {android.R.attr.textSize});
			textSize = textSizeAttr.getDimensionPixelSize(0, 0);
			textSizeAttr.recycle();
		}
		this.textSize = textSize;

		// This is replaced later by onSetInitialValue, and by the persisted value when the dialog
		// opens.
		currentValue = defaultValue;
	}

	public SeekBarPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public SeekBarPreference(Context context) {
		this(context, null);
	}

	@Override
	public final CharSequence getSummary() {
		final CharSequence summarySeq = super.getSummary();
		if (summarySeq == null) {
			return null;
		}
		final String summaryFormatString = summarySeq.toString();
		// The float currentValue is passed even in integer mode, so a summary needing %d would
		// throw; with %s a value of 3 shows as 3.0.
		return String.format(summaryFormatString, currentValue);
	}

	@Override
	public final void onBindView(View view) {
		super.onBindView(view);

		final TextView extrasLabel = view.findViewById(R.id.android_extras_label);
		if (extrasLabel != null) {
			// Display the min and max values
			String extrasLabelString;
			if (integerMode) {
				// Integer mode truncates the bounds, e.g. 0.0 to 10.0 shows "(0 - 10)".
				extrasLabelString = String.format("(%d - %d)", (int) minValue, (int) maxValue);
			} else {
				final NumberFormat decimalFormat = new DecimalFormat("#.##");
				extrasLabelString = "(" + decimalFormat.format(minValue) + " - " + decimalFormat.format(maxValue) + ")";
			}
			extrasLabel.setText(extrasLabelString);
		}

		valueText = view.findViewById(R.id.android_extras_value);
		updateValueText();
	}

	@Override
	public final void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// seekBar is created in onPrepareDialogBuilder, so this needs the dialog to have been
			// built.
			final int seekBarValue = seekBar.getProgress();
			Number value;
			if (integerMode) {
				value = (int) minValue + seekBarValue;
			} else {
				// Float mode: min 1.5 with progress 25 gives 1.5 + 0.25 = 1.75.
				value = minValue + (float) seekBarValue / 100.0f;
			}
			// User set the value, inform others via callback
			if (callChangeListener(value)) {
				setValue(value.floatValue());
			}
		}
	}

	@Override
	public final Object onGetDefaultValue(TypedArray a, int index) {
		if (integerMode) {
			// The integer default is returned as a float, so onSetInitialValue can cast to float
			// in both modes.
			return (float) a.getInteger(index, 0);
		}
		return a.getFloat(index, 0.0f);
	}

	public final int toProgress(final Float value) {
		if (integerMode) {
			return value.intValue() - (int) minValue;
		} else {
			// Inverse of the progress mapping, e.g. min 0.5 and value 1.25 give round(125 - 50) =
			// 75; integer mode truncates both values.
			return Math.round(100f * value - 100f * minValue);
		}
	}

	@Override
	public final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		LinearLayout.LayoutParams params;
		final LinearLayout layout = new LinearLayout(this.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// Padding is given in raw pixels, not density-scaled units.
		layout.setPadding(22, 6, 22, 0);

		valueLabel = new TextView(this.getContext());
		valueLabel.setGravity(Gravity.CENTER);
		valueLabel.setPadding(0, 6, 0, 0);
		if (textSize > 0.0f) {
			valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(valueLabel, params);

		seekBar = new SeekBar(this.getContext());
		seekBar.setOnSeekBarChangeListener(this);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(seekBar, params);

		// Load persisted value
		if (shouldPersist()) {
			// Loading before the bar is positioned makes the dialog open at the stored value, not
			// the last in-memory one.
			currentValue = loadValue();
		}

		// Max uses the same mapping, so progress 0..max spans min..max; min 0 and max 1 in float
		// mode give 100 steps.
		seekBar.setMax(toProgress(maxValue));
		final int progressValue = toProgress(currentValue);
		seekBar.setProgress(progressValue);
		// The explicit call makes sure the label shows the starting value right away.
		onProgressChanged(seekBar, progressValue, false);

		// Both buttons go to this preference's click handling, which supplies the result passed to
		// onDialogClosed.
		builder.setView(layout)
			.setPositiveButton(R.string.seekbar_ok, this)
			.setNegativeButton(R.string.seekbar_cancel, this);
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Update the value label while dragging
		Number value;
		if (integerMode) {
			value = (int) minValue + progress;
		} else {
			value = minValue + (float) progress / 100.0f;
		}
		String valueString;
		if (integerMode) {
			valueString = String.format(format, value.intValue());
		} else {
			final NumberFormat decimalFormat = new DecimalFormat("#.##");
			valueString = String.format(format, decimalFormat.format(value.floatValue()));
		}
		valueLabel.setText(valueString);
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {}

	@Override
	public final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Without a restore the value starts at 0 unless a default is given, and integer mode
		// truncates that default, e.g. 2.7 becomes 2.
		float value = (restoreValue) ? loadValue() : 0f;
		if (!restoreValue && defaultValue != null) {
			if (integerMode) {
				value = (int) (float) defaultValue;
			} else {
				value = (float) defaultValue;
			}
		}
		// setValue persists and displays it, so a default is written on first use.
		setValue(value);
	}

	public final float loadValue() {
		try {
			if (integerMode) {
				// currentValue is the fallback when nothing is stored; any exception, such as a
				// value stored under another type, gives the attribute default instead.
				return getPersistedInt((int) currentValue);
			}
			return getPersistedFloat(currentValue);
		} catch (Exception e) {
			e.printStackTrace();
			return defaultValue;
		}
	}

	@Override
	public final Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// Persistent preferences are restored from storage, so only non-persistent ones pack
		// currentValue into SavedState.
		if (isPersistent()) {
			return superState;
		}
		final SavedState myState = new SavedState(superState);
		myState.value = currentValue;
		return myState;
	}

	@Override
	public final void onRestoreInstanceState(Parcelable state) {
		// Only an exact SavedState carries the value; any other state goes to super unchanged.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}
		final SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setValue(myState.value);
	}
}
