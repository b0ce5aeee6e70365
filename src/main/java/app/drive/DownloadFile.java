/*
 * Downloads a Drive item's content, found by its file id, into the given stream. The stream is
 * closed whether the download succeeds or fails. A failure is printed and the task still returns
 * null, so the result does not show whether the download succeeded.
 */
package app.drive;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;

public final class DownloadFile implements Callable
{
    public final FileOutputStream out;
    public final DriveItem owner;

    /**
     * The stream passes to this task: call closes it, so the caller should not keep writing to it
     * afterwards.
     */
    public DownloadFile(DriveItem item, FileOutputStream stream)
    {
        owner = item;
        out = stream;
    }

    @Override
    public final Object call()
    {
        final OutputStream downloadOutputStream = out;
        final DriveItem driveItem = owner;

        try
        {
            final DriveService service = driveItem.service;
            final String fileId = driveItem.fileId;
            // executeMediaAndDownloadTo writes the file's media body, not its metadata, into the
            // stream.
            service.drive.files().get(fileId).executeMediaAndDownloadTo(downloadOutputStream);
            // The stream is closed after the download, and below after an IOException.
            downloadOutputStream.close();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            try
            {
                downloadOutputStream.close();
            }
            catch (final IOException ignored)
            {
            }
        }

        return null;
    }
}
