/*
 * Deletes a folder's remote file by its folderId. An IOException is printed and swallowed, so the
 * task completes with null whether or not the delete worked, and no node or cache state changes.
 */
package app.drive;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class DeleteFolder implements Callable
{
    public final DriveFolder folder;

    public DeleteFolder(DriveFolder folder)
    {
        this.folder = folder;
    }

    @Override
    public final Object call()
    {
        final DriveFolder folder = this.folder;

        try
        {
            folder.service.drive
                .files()
                .delete(folder.folderId)
                .execute();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
