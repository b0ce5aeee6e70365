/*
 * A Drive file tracked locally. Its name and save type are fixed, while its service, parent,
 * remote id and etag can change. buildMetadata turns it into a Drive File whose ETAG and SAVE_TYPE
 * app properties are the ones DriveFolder.queryChildren reads back when listing files.
 */
package app.drive;

import android.util.ArrayMap;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;

public final class DriveItem
{
    public final String name;
    public final String saveType;
    public DriveService service;
    public DriveNode parent;
    public String fileId;
    public String etag;

    /**
     * For an item not yet in Drive: fileId starts null until an upload sets it.
     */
    public DriveItem(final DriveService s, final DriveNode p, final String name, final String etag, final String saveType)
    {
        this(p, name, etag, saveType);

        service = s;
        fileId = null;
    }

    /**
     * For an item listed from Drive, which already has its remote id.
     */
    public DriveItem(final DriveService s, final String id, final DriveFolder p, final String name, final String etag, final String saveType)
    {
        this(p, name, etag, saveType);

        service = s;
        fileId = id;
    }

    /**
     * Leaves service and fileId unset, so callers of this constructor alone must set them before
     * running Drive tasks with the item.
     */
    public DriveItem(final DriveNode parent, final String name, final String etag, final String saveType)
    {
        this.etag = etag;
        this.saveType = saveType;
        this.name = name;
        this.parent = parent;
    }

    public final File buildMetadata(final boolean parentInfo)
    {
        File metadata = new File();

        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("ETAG", etag);
        map.put("SAVE_TYPE", saveType);

        metadata.setAppProperties(map);
        metadata.setName(name);

        // With parentInfo false, no parents are sent; MoveFile uses this because it changes
        // parents through addParents and removeParents. The parent must be a DriveFolder.
        if (parent != null && parentInfo)
        {
            ArrayList<String> parents = new ArrayList<>();
            parents.add(((DriveFolder)parent).folderId);

            metadata.setParents(parents);
        }

        return metadata;
    }
}
