/*
 * Runs one of three actions chosen by mode, on whichever thread posts it. Mode 0 syncs the
 * activity's driveSync with flag. Mode 1 shows or hides a FeralOverlay. Any other mode shows or
 * hides a login dialog's background view. target must be the type its mode expects, or the cast
 * throws.
 */
package com.belrebex.framework;

import android.view.View;

import com.belrebex.framework.fragments.FeralOverlay;
import com.belrebex.framework.fragments.NetLoginDialogFragment;
import com.belrebex.framework.fragments.OverlayHideAnimation;
import com.belrebex.framework.fragments.OverlayShowAnimation;

public final class OverlayUpdateTask implements Runnable
{
	public final int mode;
	public final Object target;
	public final boolean flag;

	public OverlayUpdateTask(Object target, int mode, boolean flag)
	{
		this.mode = mode;
		this.target = target;
		this.flag = flag;
	}

	@Override
	public final void run()
	{
		switch (this.mode)
		{
			case 0:
				((FeralGameActivity)this.target).driveSync.sync(this.flag);
				break;
			case 1:
				FeralOverlay overlay = (FeralOverlay)this.target;

				// A started overlay follows flag; one that is not started, and not yet shown, is
				// marked pending and shown whatever flag says.
				if (overlay.started)
				{
					if (this.flag)
					{
						// A running animation is cancelled first, so the fade from 0 to maxAlpha
						// starts cleanly.
						overlay.rootView.animate().cancel();
						FeralOverlay.showDialog(overlay);
						new OverlayShowAnimation(overlay, 0.0F, overlay.maxAlpha);
						overlay.tabPending = true;
					}
					else
					{
						new OverlayHideAnimation(overlay);
						overlay.tabPending = false;
					}
				}
				else if (!overlay.shown)
				{
					// Set before showIfNeeded so that pending state is already in place when the
					// overlay shows.
					overlay.tabPending = true;
					FeralOverlay.showIfNeeded(overlay);
				}
				break;
			default:
				((NetLoginDialogFragment)this.target).rootView.findViewById(R.id.net_login_background).setVisibility(this.flag ? View.VISIBLE : View.GONE);
				break;
		}
	}
}
