/*
 * Runs after the folder connection task finishes. When that task gave a result, it starts the
 * upload or fetch of the same entry again.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

/**
 * Follows the folder connection that an upload (kind 0) or a fetch (kind 1) had to make first,
 * and tries the transfer again once the folder is connected. A failed connection ends it, so an
 * unreachable Drive is not asked again and again.
 */
public final class TransferRetryContinuation implements Continuation
{
	public final DriveSyncManager owner;
	public final ResourceEntry entry;
	public final int kind;

	public TransferRetryContinuation(DriveSyncManager owner, ResourceEntry entry, int kind)
	{
		this.owner = owner;
		this.entry = entry;
		this.kind = kind;
	}

	@Override
	public final Object then(Task task)
	{
		if (task.getResult() != null)
		{
			// Any kind other than 0 is treated as a fetch.
			if (this.kind == 0)
			{
				this.owner.uploadItem(this.entry);
			}
			else
			{
				this.owner.fetchItem(this.entry);
			}
		}
		// The continuation's own task gets a null result; the retried transfer is not chained to
		// it.
		return null;
	}
}
