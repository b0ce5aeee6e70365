/*
 * Lists the files in a folder that match the given conditions, through DriveFolder.queryChildren
 * with tag 8. Each file found becomes a DriveItem, is added to the result and is cached in the
 * folder under key plus title. An IOException gives null rather than an empty list.
 */
package app.drive;

import app.tasks.TaggedCallback;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class QueryFiles implements Callable
{
    /**
     * Key and title hold the save type and file name from DriveFolder.findFile. Together they form
     * the cache key under which the folder stores the items this query finds.
     */
    public final String key;
    public final DriveFolder folder;
    public final ArrayList ancestors;
    public final String title;

    public QueryFiles(DriveFolder folder, ArrayList clan, String key, String title)
    {
        this.folder = folder;
        this.ancestors = clan;
        this.key = key;
        this.title = title;
    }

    @Override
    public final Object call()
    {
        ArrayList<DriveItem> result = null;

        try
        {
            result = new ArrayList<>();
            final TaggedCallback callback = new TaggedCallback(this, 8, result, false);
            DriveFolder.queryChildren(folder, ancestors, callback);
        }
        catch (final IOException ex)
        {
            final GsonFactory factory = DriveService.JSON_FACTORY;
            ex.toString();
            result = null;
        }

        return result;
    }
}
