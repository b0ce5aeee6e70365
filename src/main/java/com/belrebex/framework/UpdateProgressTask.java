/*
 * Moves one progress bar of an open FeralCommonDialog, found by its id, and passes the new title
 * and message along with it. It works from whatever thread calls run.
 */
package com.belrebex.framework;

import android.os.Handler;
import android.os.Looper;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.framework.fragments.MessageDialogFragment;

/**
 * setAlertProgress on the UI thread: moves one progress bar of the dialog with that id.
 * progressBarIndex is the progress bar's number among the dialog's progress bars (0 for the first).
 */
public final class UpdateProgressTask implements Runnable
{
	public final int dialogId;
	public final String title;
	public final String message;
	public final float progress;
	public final int progressBarIndex;

	public UpdateProgressTask(FeralGameActivity activity, int dialogId, String title, String message, float progress, int progressBarIndex)
	{
		this.dialogId = dialogId;
		this.title = title;
		this.message = message;
		this.progress = progress;
		this.progressBarIndex = progressBarIndex;
	}

	@Override
	public final void run()
	{
		// runWhenResumed runs this at once on the caller's thread: the work is handed to the UI thread.
		if (!Looper.getMainLooper().isCurrentThread())
		{
			// Posted to the main looper, the task runs again there and passes the thread check.
			new Handler(Looper.getMainLooper()).post(this);
			return;
		}
		// An unknown or closed id, or a dialog without components, is left alone.
		MessageDialogFragment fragment = MessageDialogFragment.getInstance(this.dialogId);
		// instanceof is false for null, so one test handles both a missing dialog and a plain
		// MessageDialogFragment.
		if (fragment instanceof FeralCommonDialog && ((FeralCommonDialog) fragment).components != null)
		{
			((FeralCommonDialog) fragment).updateProgress(this.title, this.message, this.progress, this.progressBarIndex);
		}
	}
}
