/*
 * Uses the DriveSyncManager as the state shared by every stage. The cloudClient that kind 12 sets
 * decides whether kind 13 connects a source folder. needsReload decides whether the final stage
 * finishes the sync itself. Each stage answers either a value or a further task, and the chain
 * follows that task before going on.
 */
package callbacks;

import app.drive.DriveFolder;
import app.drive.NullResult;

import com.belrebex.framework.DriveSyncManager;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

/**
 * The stages of a Drive sync, run on the Drive executor. Kind 12 follows the package folder's
 * ensureFolder, kind 13 the root connection made before a source folder, and kind 14 the lookups
 * of a sync pass.
 */
public final class SyncContinuation implements Continuation
{
	public final DriveSyncManager owner;
	public final int kind;
	public final Object value;
	public final boolean flag;

	public SyncContinuation(DriveSyncManager owner, int kind, Object value, boolean flag)
	{
		this.owner = owner;
		this.kind = kind;
		this.value = value;
		this.flag = flag;
	}

	@Override
	public final Object then(Task task)
	{
		final DriveSyncManager manager = this.owner;
		switch (this.kind)
		{
			// value is the package folder. It becomes the manager's client once it has an id, and
			// the connected client (or null) is the result.
			case 12:
			{
				DriveFolder client = (DriveFolder)this.value;
				// A folder without an id leaves any earlier client in place. The result can then
				// be a client from an earlier pass, or null when none was ever set.
				if (client.folderId != null)
				{
					manager.cloudClient = client;
				}
				return manager.cloudClient;
			}

			// value is the source folder's name. Without a root there is nothing to connect it
			// under, so the chain ends with a null result instead of trying the root again.
			case 13:
			{
				if (manager.cloudClient == null)
				{
					// A NullResult task is run so the chain still has a task to follow, one that
					// answers nothing.
					return manager.driveHelper.runTask(new NullResult(0));
				}
				return manager.connectDriveFolder((String)this.value);
			}

			// value holds the downloads the lookups started. They are awaited first (this kind
			// again, with no list); then every item is checked against its backup, and the sync
			// finishes unless a reload was scheduled, which finishes it later.
			default:
			{
				// Every kind other than 12 and 13 lands here, not only 14.
				if (this.value != null)
				{
					// The follow-up carries a null value, which sends it down the verify path
					// below when the downloads are done; flag is passed along unchanged.
					return manager.driveHelper.whenAll((ArrayList)this.value).continueWith(new SyncContinuation(manager, 14, null, this.flag));
				}
				manager.verifyItems(true);
				if (manager.needsReload == false)
				{
					manager.gameActivity.finishDriveSync(manager.filesUpdated);
				}
				return null;
			}
		}
	}
}
