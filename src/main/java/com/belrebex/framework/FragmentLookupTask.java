/*
 * Looks up a MessageDialogFragment by instanceId on whichever thread runs this task. If the lookup
 * returns null, nothing happens. If a fragment is found, it is handed with this task to the UI
 * thread through DispatchTask, so the dialog work happens there.
 */
package com.belrebex.framework;

import app.tasks.DispatchTask;

import com.belrebex.framework.fragments.MessageDialogFragment;

public final class FragmentLookupTask implements Runnable
{
	public final FeralGameActivity activity;
	public final int instanceId;
	public final int choiceNumber;
	public final boolean enabled;

	public FragmentLookupTask(FeralGameActivity activity, int instanceId, int choiceNumber, boolean enabled)
	{
		this.activity = activity;
		this.instanceId = instanceId;
		this.choiceNumber = choiceNumber;
		this.enabled = enabled;
	}

	@Override
	public final void run()
	{
		MessageDialogFragment fragment = MessageDialogFragment.getInstance(this.instanceId);

		if (fragment != null)
		{
			// The found fragment goes to the UI thread through DispatchTask mode 8, which reads
			// choiceNumber and enabled.
			this.activity.runOnUiThread(new DispatchTask(this, 8, fragment, false));
		}
	}
}
