/*
 * Runs one posted call chosen by kind and reads value as that kind needs. Only kinds 1 and 3 do
 * anything; every other kind passes through the switch untouched.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.FeralOverlay;

/**
 * One Runnable for several posted calls. kind decides how target is cast and what value means.
 */
public final class IntDispatchTask implements Runnable
{
	public final Object target;
	public final int value;
	public final int kind;

	public IntDispatchTask(Object target, int value, int kind)
	{
		this.target = target;
		this.value = value;
		this.kind = kind;
	}

	@Override
	public final void run()
	{
		// Each case casts target to its own type, so a kind paired with the wrong target throws
		// ClassCastException only when the task runs.
		switch (this.kind)
		{
			// The restore dialog's answer: value is the sync mode to run.
			case 1:
				((DriveSyncManager)this.target).setSyncMode(this.value);
				break;
			// FeralOverlay.animatePosition: value is how far the overlay is pulled open, in pixels
			// from the left edge. Before the view exists it is kept for onCreateView.
			case 3:
			{
				FeralOverlay overlay = (FeralOverlay)this.target;
				if (overlay.rootView != null)
				{
					overlay.rootView.animate().cancel();
					FeralOverlay.showDialog(overlay);
					// value is turned into an offset against the screen width. For example, value
					// 300 on a 1080-pixel screen gives applyOffset(-780), and value equal to
					// screenWidth gives 0.
					overlay.applyOffset(this.value - overlay.screenWidth);
				}
				else
				{
					overlay.initialOffset = this.value;
					FeralOverlay.showIfNeeded(overlay);
				}
				break;
			}
		}
	}
}
