/*
 * Sends the item's content to Drive with a create call, using the given metadata. It then records
 * the returned id on the item and caches the item in its parent, which must be a DriveFolder,
 * under save type plus name. A failure is printed, and the id and cache stay unchanged.
 */
package app.drive;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class UpdateFile implements Callable
{
    public final File remoteFile;
    public final DriveItem owner;
    public final FileContent content;

    public UpdateFile(DriveItem item, File file, FileContent fileContent)
    {
        owner = item;
        remoteFile = file;
        content = fileContent;
    }

    @Override
    public final Object call()
    {
        final File f = remoteFile;
        final DriveItem item = owner;

        try
        {
            final File resultFile
                = item.service.drive.files().create(f, content).execute();

            final String json = f.toPrettyString();

            // The cache key matches the one DriveFolder.findFile looks up, so later lookups skip
            // the query.
            item.fileId = resultFile.getId();
            ((DriveFolder)item.parent).cache.put(item.saveType + item.name, item);
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
