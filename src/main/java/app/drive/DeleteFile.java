/*
 * Deletes a Drive item by its file id on the service's client. The item is first removed from its
 * parent's cache under its save type and name. An IOException is printed and swallowed, so the
 * task completes with null either way.
 */
package app.drive;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class DeleteFile implements Callable
{
    public final DriveItem owner;

    public DeleteFile(DriveItem file)
    {
        owner = file;
    }

    @Override
    public final Object call() {
        final DriveItem file = owner;

        try
        {
            file.parent.forget(file.saveType, file.name);

            file.service.drive.files().delete(file.fileId).execute();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
