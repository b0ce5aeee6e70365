/*
 * Runs Drive work as a Callable whose return value becomes the task's result; tag, fixed at
 * construction, picks the work. Tag 2 builds a fresh DriveFolder for the root of the given
 * folder's service. Every other tag answers target wrapped in a list, including the 0 that the
 * three-argument constructor sets.
 */
package BillingApi;

import app.drive.DriveFolder;
import app.drive.DriveItem;

import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Drive work run on the service's executor. Tag 2 resolves the Drive root folder of the given
 * folder's service and answers it, or null when Drive cannot be reached. The three-argument form
 * answers an item already cached in a folder as a one-item lookup result, without a query.
 */
public final class FileRequest implements Callable
{
	public final Object target;
	public final int tag;

	public FileRequest(Object target, int tag)
	{
		this.target = target;
		this.tag = tag;
	}

	public FileRequest(String saveType, String fileName, DriveItem cached)
	{
		this.target = cached;
		this.tag = 0;
	}

	@Override
	public final Object call()
	{
		switch (this.tag)
		{
			case 2:
			{
				DriveFolder folder = (DriveFolder)this.target;
				try
				{
					// "root" is Drive's alias for the root folder; its real id goes into the
					// queries made under it.
					File root = folder.service.drive.files().get("root").setFields("id,name").execute();
					return new DriveFolder(folder.service, root.getId(), null, root.getName());
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					// A Drive failure shows only as a printed stack trace and a null result, so
					// callers must test for null rather than catch anything.
					return null;
				}
			}

			default:
			{
				// The list always holds exactly one element, target, even when target is null.
				ArrayList result = new ArrayList(1);
				result.add(this.target);
				return result;
			}
		}
	}
}
