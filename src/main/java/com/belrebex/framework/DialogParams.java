package com.belrebex.framework;

import com.belrebex.framework.fragments.FeralCommonDialog;

/**
 * showAlertDialog's arguments, kept until the activity is resumed; running it builds the dialog
 * through DelayedDialogTask. The fields follow showAlertDialog's parameters in order: buttonLabels
 * is the detail text, defaultButton the button labels, cancelButton the button types, textInput
 * the components and timeoutSeconds the last float (0 or less: no time-out).
 */
public final class DialogParams implements Runnable
{
	public final FeralGameActivity activity;
	public final int dialogId;
	public final String title;
	public final String message;
	public final String buttonLabels;
	public final String[] defaultButton;
	public final int[] cancelButton;
	public final FeralCommonDialog.Component[] textInput;
	public final float timeoutSeconds;

	public DialogParams(FeralGameActivity activity, int dialogId, String title, String message, String buttonLabels, String[] defaultButton, int[] cancelButton, FeralCommonDialog.Component[] textInput, float timeoutSeconds)
	{
		this.activity = activity;
		this.dialogId = dialogId;
		this.title = title;
		this.message = message;
		this.buttonLabels = buttonLabels;
		this.defaultButton = defaultButton;
		this.cancelButton = cancelButton;
		this.textInput = textInput;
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
