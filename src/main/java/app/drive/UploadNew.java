/*
 * Replaces an item's remote file: the new content is created first, and only then is the file with
 * the item's old id deleted. The item then takes the new id and is cached again under save type
 * plus name. If the create fails, nothing else happens and the old file stays in use.
 */
package app.drive;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class UploadNew implements Callable
{
    public final File remoteFile;
    public final DriveItem owner;
    public final FileContent content;

    public UploadNew(DriveItem item, File file, FileContent fileContent)
    {
        owner = item;
        remoteFile = file;
        content = fileContent;
    }

    @Override
    public final Object call()
    {
        final DriveItem item = owner;
        final DriveService service = item.service;
        final String itemName = item.name, saveType = item.saveType;

        try
        {
            File newFile = service.drive.files().create(remoteFile, content).execute();

            // Delete the old on success. A failed delete leaves the old file, and the item still
            // takes the new one.
            try
            {
                // item.fileId still holds the old id here, since the new id is assigned only after
                // the delete.
                service.drive.files().delete(item.fileId).execute();
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }

            // The entry under this key is dropped and then put back for this item, so the cache
            // ends up pointing at the item with its new id.
            item.parent.forget(saveType, itemName);
            item.fileId = newFile.getId();

            ((DriveFolder)item.parent).cache.put(saveType + itemName, item);
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
