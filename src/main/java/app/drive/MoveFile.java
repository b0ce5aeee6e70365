/*
 * Moves a Drive item from oldParent to its current parent in one update call. item.parent must
 * already hold the target folder before the task runs. On failure the exception is printed, fileId
 * is left as it was, and the task still returns null.
 */
package app.drive;

import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Moves an item by changing its parents: the item's parent is added and oldParent removed. Both
 * must be DriveFolders.
 */
public final class MoveFile implements Callable
{
    public final DriveNode oldParent;
    public final DriveItem owner;

    public MoveFile(DriveItem item, DriveNode oldParent)
    {
        owner = item;
        this.oldParent = oldParent;
    }

    @Override
    public final Object call()
    {
        final DriveItem item = owner;
        // Metadata is built without parents because the parents change only through the add and
        // remove settings below.
        final File file = owner.buildMetadata(false);

        try
        {
            File fFile = item.service.drive.files().update(item.fileId, file)
                .setAddParents(((DriveFolder)item.parent).folderId)
                .setRemoveParents(((DriveFolder)oldParent).folderId)
                .execute();

            // The id is taken from the response, keeping the item in line with what Drive reports.
            item.fileId = fFile.getId();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
