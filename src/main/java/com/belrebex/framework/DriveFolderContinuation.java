/*
 * Chains two steps. Kind 0 turns the ensureFolder outcome into the folder or null, and kind 2
 * records that answer on the asset. Only kind 2 reads the task's result.
 */
package com.belrebex.framework;

import app.drive.DriveFolder;
import app.drive.DriveNode;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

/**
 * Follows the connection of a source folder. Kind 0 follows the folder's ensureFolder and answers
 * the folder once it has an id, else null. Kind 2 follows that answer and stores it as its
 * PackageAsset's driveNode, so a failed connection leaves the node null.
 */
public final class DriveFolderContinuation implements Continuation
{
	public final Object owner;
	public final int kind;

	public DriveFolderContinuation(Object owner, int kind)
	{
		this.owner = owner;
		this.kind = kind;
	}

	@Override
	public final Object then(Task task)
	{
		switch (this.kind)
		{
			// The task itself is not read: whether ensureFolder worked is judged from folderId
			// alone.
			case 0:
			{
				DriveFolder folder = (DriveFolder)this.owner;
				return (folder.folderId != null) ? folder : null;
			}

			// Every kind other than 0 takes this branch, and owner must then be a PackageAsset.
			default:
			{
				PackageAsset asset = (PackageAsset)this.owner;
				asset.driveNode = (DriveNode)task.getResult();
				return asset.driveNode;
			}
		}
	}
}
