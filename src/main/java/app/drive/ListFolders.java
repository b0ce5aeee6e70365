/*
 * Lists the child folders of a folder that match the given conditions, through
 * DriveFolder.queryChildren with tag 9. The result is a list of DriveFolders whose parent is that
 * folder. An IOException gives null instead of a list, and ContinueResolve kind 1 treats null and
 * empty alike by creating the folder.
 */
package app.drive;

import app.tasks.TaggedCallback;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class ListFolders implements Callable
{
    public final DriveFolder folder;
    public final ArrayList ancestors;

    public ListFolders(DriveFolder folder, ArrayList clan)
    {
        this.folder = folder;
        this.ancestors = clan;
    }

    @Override
    public final Object call()
    {
        ArrayList<DriveFolder> result = null;

        try
        {
            result = new ArrayList<>();
            final TaggedCallback callback = new TaggedCallback(this, 9, result, false);
            // queryChildren adds to result page by page, so the list is only returned when every
            // page succeeds.
            DriveFolder.queryChildren(folder, ancestors, callback);
        }
        catch (final IOException ex)
        {
            ex.printStackTrace();
            final GsonFactory factory = DriveService.JSON_FACTORY;
            ex.toString();
            result = null;
        }

        return result;
    }
}
