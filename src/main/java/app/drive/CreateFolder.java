/*
 * Creates a remote folder for a DriveFolder through the service's Drive client. The folder is
 * placed under the parent's folder id when the node has a parent, otherwise no parent is sent. The
 * new id is stored on the node. Run through TaskRunner.runTask, it makes the task fail on any
 * IOException.
 */
package app.drive;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Creates the folder remotely and stores the returned id. On failure the task fails and folderId
 * keeps its old value, which is null for a new folder.
 */
public final class CreateFolder implements Callable
{
    public final DriveFolder folder;

    public CreateFolder(DriveFolder folder)
    {
        this.folder = folder;
    }

    @Override
    public final Object call() throws IOException
    {
        final File file = new File();
        final DriveFolder folder = this.folder;

        file.setName(folder.title);
        // This MIME type makes Drive create a folder rather than an ordinary file.
        file.setMimeType("application/vnd.google-apps.folder");

        if (folder.parent != null)
        {
            ArrayList<String> parents = new ArrayList<>();
            // The parent must be a DriveFolder, and its current folderId is sent as the only
            // parent.
            parents.add(((DriveFolder)folder.parent).folderId);

            file.setParents(parents);
        }

        try
        {
            final File result;

            String json;
            json = file.toPrettyString();

            result = folder.service.drive
                .files()
                .create(file)
                .execute();

            if (result == null)
            {
                // A null response is turned into an IOException so that the task fails the same
                // way it would on a network error.
                throw new IOException("Folder creation returned null");
            }

            folder.folderId = result.getId();
        }
        catch (final IOException ex)
        {
            final GsonFactory factory = DriveService.JSON_FACTORY;
            ex.toString();
            // Rethrowing lets the task fail with the original exception, so a caller can tell
            // failure from success.
            throw ex;
        }

        // Success returns null, and the result lives in folder.folderId.
        return null;
    }
}
