/*
 * Sets new texts on an open MessageDialogFragment, found by its id. It works from whatever thread
 * calls run.
 */
package com.belrebex.framework;

import android.os.Handler;
import android.os.Looper;

import com.belrebex.framework.fragments.MessageDialogFragment;

/**
 * setAlertMessage on the UI thread: replaces the title, message and detail (footer) text of the
 * dialog with that id. An unknown or closed id does nothing.
 */
public final class SetAlertMessageTask implements Runnable
{
	public final int dialogId;
	public final String title;
	public final String message;
	public final String detail;

	public SetAlertMessageTask(FeralGameActivity activity, int dialogId, String title, String message, String detail)
	{
		this.dialogId = dialogId;
		this.title = title;
		this.message = message;
		this.detail = detail;
	}

	@Override
	public final void run()
	{
		// runWhenResumed runs this at once on the caller's thread: the work is handed to the UI thread.
		if (!Looper.getMainLooper().isCurrentThread())
		{
			// The same task is posted to the main looper and runs again there, where the thread
			// check passes.
			new Handler(Looper.getMainLooper()).post(this);
			return;
		}
		MessageDialogFragment dialog = MessageDialogFragment.getInstance(this.dialogId);
		if (dialog == null)
		{
			return;
		}

		// Views exist only once the dialog is shown; until then the fields are what it will show.
		dialog.title = this.title;
		dialog.message = this.message;
		dialog.footerText = this.detail;
		// Each view is updated only if the dialog has created it.
		if (dialog.titleView != null)
		{
			MessageDialogFragment.setHtmlText(dialog.titleView, this.title);
		}
		if (dialog.messageView != null)
		{
			MessageDialogFragment.setHtmlText(dialog.messageView, this.message);
		}
		if (dialog.footerView != null)
		{
			MessageDialogFragment.setHtmlText(dialog.footerView, this.detail);
		}
		// updateLayout runs after all three texts are set, whether or not any view existed.
		dialog.updateLayout();
	}
}
