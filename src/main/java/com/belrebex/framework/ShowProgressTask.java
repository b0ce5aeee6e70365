/*
 * Keeps at most one progress dialog per activity, in progressDialog. run creates it when none is
 * open; otherwise it reuses it and updates its texts, button and bar.
 */
package com.belrebex.framework;

import android.os.Looper;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.framework.fragments.MessageDialogFragment;

/**
 * showProgressDialog on the UI thread. The first call builds a dialog with one progress bar (a
 * negative progress is indeterminate) and keeps it as the activity's progressDialog; later calls
 * update that dialog's texts, bar and button while it is open, and build a new one once it is gone.
 * button is the one button's label (none when null or empty) and buttonCode the result it reports.
 */
public final class ShowProgressTask implements Runnable
{
	public final FeralGameActivity activity;
	public final int dialogId;
	public final float progress;
	public final String title;
	public final String message;
	public final String detail;
	public final String button;
	public final int buttonCode;

	public ShowProgressTask(FeralGameActivity activity, int dialogId, float progress, String title, String message, String detail, String button, int buttonCode)
	{
		this.activity = activity;
		this.dialogId = dialogId;
		this.progress = progress;
		this.title = title;
		this.message = message;
		this.detail = detail;
		this.button = button;
		this.buttonCode = buttonCode;
	}

	@Override
	public final void run()
	{
		// runWhenResumed runs this at once on the caller's thread: the work is handed to the UI thread.
		if (!Looper.getMainLooper().isCurrentThread())
		{
			// runOnUiThread posts the task because this is not the UI thread, and run starts over
			// there.
			this.activity.runOnUiThread(this);
			return;
		}
		FeralCommonDialog dialog = this.activity.progressDialog;
		// A dialog that was dismissed, for example by hideAlertDialog, is no longer found by
		// getInstance. A new one then replaces it even though progressDialog still points to the
		// old one.
		if (dialog == null || MessageDialogFragment.getInstance(dialog.instanceId) == null)
		{
			FeralCommonDialog.ComponentProgressBar progressBar = new FeralCommonDialog.ComponentProgressBar();
			progressBar.mPercent = this.progress;
			// The activity is passed as the listener for the button. dialogId is used only here,
			// so later calls with another id still update the dialog already open.
			this.activity.progressDialog = FeralCommonDialog.create(this.dialogId, this.activity, this.activity, this.title, this.message, this.detail,
				new String[] { this.button }, new int[] { this.buttonCode }, new FeralCommonDialog.Component[] { progressBar });
			// A new dialog already carries the texts and progress, so nothing below runs.
			return;
		}

		// The texts as setAlertMessage sets them.
		new SetAlertMessageTask(this.activity, dialog.instanceId, this.title, this.message, this.detail).run();
		// The one button is set again from this call's label and code.
		dialog.setChoice(1, 0, this.buttonCode, this.button);
		// Bar 0, the only bar this dialog has, gets the new progress.
		dialog.updateProgress(null, null, this.progress, 0);
	}
}
