/*
 * A Drive folder node that holds its remote id once known and a cache of DriveItems keyed by save
 * type followed by file name. findFile answers from the cache with a FileRequest task, or else
 * runs a QueryFiles task that searches this folder's children. queryChildren is the paged Drive
 * query shared by QueryFiles and ListFolders. With tag 8 it builds DriveItems and caches them in
 * the queried folder. With any other tag it builds child DriveFolders. forget removes a cache
 * entry under the same key.
 */
package app.drive;

import BillingApi.FileRequest;
import app.tasks.TaggedCallback;
import com.belrebex.framework.WorkTask;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DriveFolder extends DriveNode
{
    /**
     * Keys are plain string concatenation: "slot" + "1" and "slot1" + "" both give "slot1", and a
     * null part becomes the text "null".
     */
    public final HashMap<String, DriveItem> cache;
    public String folderId;

    /**
     * Used for a folder whose remote id is already known, such as a child listed by queryChildren.
     */
    public DriveFolder(final DriveService s, final String id, final DriveFolder p, final String title)
    {
        super(s, p, title);

        folderId = id;
        cache = new HashMap<>(10);
    }

    /**
     * The folderId stays null until ensureFolder or CreateFolder fills it, and findFile returns
     * null until then.
     */
    public DriveFolder(final DriveService s, final DriveFolder p, final String t)
    {
        super(s, p, t);

        folderId = null;
        cache = new HashMap<>(10);
    }

    // Escapes a value for use inside a quoted Drive query term
    static String escapeQueryValue(final String value)
    {
        // Backslashes are escaped first so that the backslashes added before quotes are not
        // doubled again. For example, it's becomes it\'s, and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Builds the query by wrapping each condition in parentheses and joining them with "and", then
     * adding the parent filter. For example, ["name = 'a'"] gives (name = 'a') and (trashed =
     * false) and ('ID' in parents). An IOException on any page ends the loop and is thrown to the
     * caller, while items from earlier pages stay in the callback's list.
     */
    public static void queryChildren(final DriveFolder folder, final ArrayList folders, final TaggedCallback callback)
        throws IOException
    {
        String query = "";
        for (final Object e : folders)
        {
            final String nextCondition = "(" + (String)e + ") and ";
            query += nextCondition;
        }

        query += "(trashed = false) and ('" + folder.folderId + "' in parents)";

        String pageToken = null;
        do
        {
            // Results come newest first by modified time. Only id, name and app properties are
            // requested, which is all the branches below read.
            final FileList result = folder.service.drive.files().list()
                .setSpaces("drive")
                .setOrderBy("modifiedTime desc")
                .setFields("files(id,name,appProperties)")
                .setPageToken(pageToken)
                .setQ(query)
                .execute();

            final List<File> files = result.getFiles();

            // A page may carry no file list, and it is then skipped without ending the paging.
            if (files != null)
            {
                for (final File f : files)
                {
                    final File file = f;

                    switch (callback.tag)
                    {
                        // Tag 8 is set by QueryFiles, so the owner is cast to it and its folder
                        // becomes each item's parent.
                        case 8:
                        {
                            final String json = file.toPrettyString();

                            final QueryFiles outer = (QueryFiles)(callback.owner);
                            final DriveFolder outer_folder = outer.folder;
                            final DriveService service = outer_folder.service;
                            final String id = file.getId();
                            final String name = file.getName();
                            // Reads the properties written by DriveItem.buildMetadata. A file
                            // without them gets a null etag and save type.
                            final Map<String, String> properties = file.getAppProperties();
                            final String etag = (properties == null) ? null : properties.get("ETAG");
                            final String saveType = (properties == null) ? null : properties.get("SAVE_TYPE");

                            DriveItem item =
                                new DriveItem(
                                    service,
                                    id,
                                    outer_folder,
                                    name,
                                    etag,
                                    saveType
                                );

                            // Each item goes into the queried folder's cache under the query's key
                            // plus title, the same key that findFile looks up.
                            outer_folder.cache.put(outer.key + outer.title, item);
                            ((ArrayList)callback.value).add(item);
                        }
                        break;

                        default:
                        {
                            final String json = file.toPrettyString();
                            // Any other tag is treated as a ListFolders call, and each listed
                            // folder becomes a child of that call's folder.
                            final ListFolders outer = (ListFolders)(callback.owner);
                            final DriveService service = outer.folder.service;
                            final DriveFolder driveFolder =
                                new DriveFolder(
                                    service,
                                    file.getId(),
                                    outer.folder,
                                    file.getName()
                                );

                            ((ArrayList)callback.value).add(driveFolder);
                        }
                        break;
                    }
                }
            }

            // A null next-page token ends the loop, so a single page needs exactly one request.
            pageToken = result.getNextPageToken();
        } while (pageToken != null);
    }

    @Override
    public final void forget(final String type, final String name)
    {
        cache.remove(type + name);
    }

    @Override
    public final WorkTask findFile(final String saveType, final String fileName)
    {
        // Without a remote id there is nothing to query under, so null is returned instead of a
        // task, and callers must handle it.
        if (folderId == null)
        {
            return null;
        }

        DriveItem driveItem = cache.get(saveType + fileName);

        // A cache hit sends no Drive request; the FileRequest just receives the cached item.
        if (driveItem != null)
        {
            final FileRequest callable = new FileRequest(saveType, fileName, driveItem);
            return service.runTask(callable);
        }
        else
        {
            ArrayList<String> conditions = new ArrayList<>();

            // A null or empty save type or file name adds no condition. With both empty, the query
            // lists every non-trashed child of this folder.
            if (saveType != null && !saveType.isEmpty())
            {
                final String property = "appProperties has { key='SAVE_TYPE' and value='" + escapeQueryValue(saveType) + "'}";
                conditions.add(property);
            }

            if (fileName != null && !fileName.isEmpty())
            {
                final String name = "name = '" + escapeQueryValue(fileName) + "'";
                conditions.add(name);
            }

            final String conditionList = conditions.toString();

            // QueryFiles carries saveType and fileName as its key and title, so found items are
            // cached under the key this method checks.
            final QueryFiles query = new QueryFiles(this, conditions, saveType, fileName);

            return service.runTask(query);
        }
    }
}
