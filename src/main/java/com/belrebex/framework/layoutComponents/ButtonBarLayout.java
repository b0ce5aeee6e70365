package com.belrebex.framework.layoutComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Lays its children out in a row and switches to a vertical stack when their combined natural
 * width does not fit the width offered to it.
 */
public class ButtonBarLayout extends LinearLayout {

	// Cached total buttons width
	public int buttonsWidth = 0;

	public ButtonBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Does nothing when the orientation already matches. Stacked children fill the width and
	 * side-by-side ones wrap their content; GONE children keep their params.
	 */
	private void setStacked(boolean stacked) {
		boolean stackedNow = getOrientation() == LinearLayout.VERTICAL;

		// Check that state actually needs to change
		if (stackedNow != stacked) {
			// Set all button widths to their natural size (or fill on stack)
			final int width = stacked ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
			final int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				final View view = getChildAt(i);
				if (view.getVisibility() != GONE) {
					final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					if (layoutParams != null) {
						layoutParams.width = width;
						view.setLayoutParams(layoutParams);
					}
				}
			}

			// Set stacked by changing orientation ;)
			setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		}
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Cache total buttons width (this is "actual" width for the container view)
		if (buttonsWidth == 0) {
			// The total is computed only while it is 0. If there is no padding and every child is
			// GONE, it stays 0 and is recomputed on each measure.
			buttonsWidth = getPaddingLeft() + getPaddingRight();

			// Measure view buttons at natural size
			final int naturalWidthSpec = MeasureSpec.makeMeasureSpec((1<<24)-1, MeasureSpec.AT_MOST);
			final int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				final View view = getChildAt(i);
				if (view.getVisibility() != GONE) {
					view.measure(naturalWidthSpec, heightMeasureSpec);
					final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
					// The cast requires LinearLayout params on every child. Margins count towards
					// the total.
					buttonsWidth += view.getMeasuredWidth() + (layoutParams.leftMargin + layoutParams.rightMargin);
				}
			}

			// Start side by side so the checks below begin from a known orientation.
			setStacked(false);
			this.setMinimumWidth(buttonsWidth);
		}

		// And stack 'em if the buttons are too big for the container!
		boolean stackedNow = getOrientation() == LinearLayout.VERTICAL;
		int thisWidth = MeasureSpec.getSize(widthMeasureSpec);
		// The comparisons are strict, so a width equal to the total keeps whichever orientation is
		// current.
		if (!stackedNow && buttonsWidth > thisWidth) {
			setStacked(true);
			this.setMinimumWidth(0);
		} else if (stackedNow && buttonsWidth < thisWidth) {
			setStacked(false);
			this.setMinimumWidth(buttonsWidth);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);

		boolean stackedNow = getOrientation() == LinearLayout.VERTICAL;
		// Repeats the check against the final width, which can differ from the measure spec. The
		// minimum width is left unchanged here.
		if (!stackedNow && buttonsWidth > width) {
			setStacked(true);
		} else if (stackedNow && buttonsWidth < width) {
			setStacked(false);
		}
	}

	@Override
	public void setMinimumWidth(int minWidth) {
		// Only set min width when it changes (fewer requestLayout events)
		if (this.getMinimumWidth() != minWidth)
			super.setMinimumWidth(minWidth);
	}
}
