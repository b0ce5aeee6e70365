package com.belrebex.framework;

import android.os.Handler;

import com.belrebex.framework.fragments.FeralCommonDialog;

public final class DelayedDialogTask implements Runnable
{
	public final DialogParams params;

	public DelayedDialogTask(DialogParams params)
	{
		this.params = params;
	}

	@Override
	public final void run()
	{
		// An open overlay is animated shut before the dialog is shown.
		if ((this.params.activity.overlay != null) && this.params.activity.overlay.isOverlayOpened())
		{
			this.params.activity.overlay.animateOpen(false);
		}

		// The dialog is shown under DIALOG_LOCK, so it cannot interleave with other code holding
		// that lock.
		synchronized (FeralGameActivity.DIALOG_LOCK)
		{
			FeralCommonDialog.create(this.params.dialogId, this.params.activity, this.params.activity, this.params.title, this.params.message, this.params.detail, this.params.buttons, this.params.buttonTypes, this.params.components);

			// Schedule the follow-up once the timeout (in seconds) has passed
			if (this.params.timeoutSeconds > 0.0f)
			{
				Handler handler = new Handler();
				// For example, a 2.5 s timeout fires after 2500 ms. new Handler() binds to the
				// calling thread's looper, so this must run on a looper thread.
				handler.postDelayed(new TaskRunnable(this, 7), Math.round(this.params.timeoutSeconds * 1000.0f));
			}
		}
	}
}
