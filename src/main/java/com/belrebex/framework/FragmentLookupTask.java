package com.belrebex.framework;

import app.tasks.DispatchTask;

import com.belrebex.framework.fragments.MessageDialogFragment;

public final class FragmentLookupTask implements Runnable
{
	public final FeralGameActivity activity;
	public final int instanceId;
	public final int code;
	public final boolean flag;

	public FragmentLookupTask(FeralGameActivity activity, int instanceId, int code, boolean flag)
	{
		this.activity = activity;
		this.instanceId = instanceId;
		this.code = code;
		this.flag = flag;
	}

	@Override
	public final void run()
	{
		// The fragment may already be gone, in which case nothing is dispatched.
		MessageDialogFragment fragment = MessageDialogFragment.findById(this.instanceId);

		if (fragment != null)
		{
			// The found fragment goes to the UI thread through DispatchTask mode 8. code and flag
			// are not read here.
			this.activity.runOnUiThread(new DispatchTask(this, 8, fragment, false));
		}
	}
}
