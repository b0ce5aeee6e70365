/*
 * Shows the restore question as a FeralCommonDialog with two buttons. The owner is passed in as
 * the dialog's listener, so the chosen button reports its sync-mode code to it.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.FeralCommonDialog;

/**
 * The reload that verifyItems defers until the activity resumes: the player is asked, on the UI
 * thread, whether the targets are extracted again from the backups that came from Drive (sync mode
 * 1) or this device's files are kept (sync mode 2). The manager gets the answer and finishes the
 * sync.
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
		final FeralGameActivity activity = this.owner.appActivity;
		// Built inside runOnUiThread because run may be called on any thread. Labels and codes are
		// matched by position: Drive first, then local.
		activity.runOnUiThread(() -> FeralCommonDialog.create(0, activity, this.owner, activity.getString(R.string.saves_restore_title),
				activity.getString(R.string.saves_restore_message), null,
				new String[] { activity.getString(R.string.saves_restore_drive), activity.getString(R.string.saves_restore_local) }, new int[] { DriveSyncManager.SYNC_WITH_DRIVE_ONLY, DriveSyncManager.SYNC_WITHOUT_DRIVE }, null));
	}
}
