package com.belrebex.framework;

import androidx.emoji2.text.h_2;

/**
 * The reload that verifyItems defers until the activity resumes: the sync mode that extracts
 * every target again from its backup is run on the Drive executor, which then finishes the sync.
 */
public final class ResumeSyncRunnable implements Runnable
{
	public final DriveSyncManager owner;

	public ResumeSyncRunnable(DriveSyncManager owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		new TaskExecutor(this.owner.driveHelper.executor).submit(new h_2(this.owner, 1, 1));
	}
}
