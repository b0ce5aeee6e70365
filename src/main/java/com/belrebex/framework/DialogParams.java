/*
 * Captures one showAlertDialog call as final fields so the dialog can be built later from exactly
 * those arguments. Each run posts a new DelayedDialogTask, so running it twice builds two dialogs.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.FeralCommonDialog;

/**
 * showAlertDialog's arguments, kept until the activity is resumed; running it builds the dialog
 * through DelayedDialogTask. The fields follow showAlertDialog's parameters in order, and
 * timeoutSeconds is the last float (0 or less: no time-out).
 */
public final class DialogParams implements Runnable
{
	public final FeralGameActivity activity;
	public final int dialogId;
	public final String title;
	public final String message;
	public final String detail;
	public final String[] buttons;
	public final int[] buttonTypes;
	public final FeralCommonDialog.Component[] components;
	public final float timeoutSeconds;

	/**
	 * The arrays are stored as given, not copied. Changes the caller makes to buttons, buttonTypes
	 * or components before the dialog is built show up in it.
	 */
	public DialogParams(FeralGameActivity activity, int dialogId, String title, String message, String detail, String[] buttons, int[] buttonTypes, FeralCommonDialog.Component[] components, float timeoutSeconds)
	{
		this.activity = activity;
		this.dialogId = dialogId;
		this.title = title;
		this.message = message;
		this.detail = detail;
		this.buttons = buttons;
		this.buttonTypes = buttonTypes;
		this.components = components;
		this.timeoutSeconds = timeoutSeconds;
	}

	@Override
	public final void run()
	{
		// runWhenResumed runs this at once on the caller's thread: the dialog and its time-out
		// Handler are made on the UI thread.
		this.activity.runOnUiThread(new DelayedDialogTask(this));
	}
}
