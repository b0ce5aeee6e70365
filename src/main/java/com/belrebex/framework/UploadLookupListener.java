/*
 * Finishes the upload half of a sync for one entry. The listener gets the folder lookup's result
 * and uploads the temp zip to Drive on the thread where the lookup completed. It records the Drive
 * item on the entry, then hands the entry back to the owner.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.FileContent;

import app.drive.DriveItem;
import app.drive.DriveNode;
import app.drive.UpdateFile;
import app.drive.UploadNew;

import java.io.File;
import java.util.ArrayList;

/**
 * Uploads an entry's fresh backup (its ".tmp" zip) once the lookup of its name in the folder has
 * answered: a found item is replaced (a new copy, then the old one deleted), otherwise a new file
 * is created. The zip comment goes up as the item's etag. The backup is then promoted by
 * finishItem, also when the lookup failed and nothing was uploaded.
 */
public final class UploadLookupListener implements OnCompleteListener {
    public final DriveSyncManager owner;
    public final ResourceEntry entry;
    public final DriveNode folder;
    public final String saveType;

    public UploadLookupListener(DriveSyncManager driveManager, ResourceEntry in_entry, DriveNode in_folder, String in_saveType) {
        owner = driveManager;
        entry = in_entry;
        folder = in_folder;
        saveType = in_saveType;
    }

    /**
     * Runs on the Drive executor, where the lookup completed, so the upload runs here before the
     * temp file is renamed.
     */
    @Override
    public void onComplete(Task task) {
        // The result is the list of items in the folder with the entry's Drive name. A null list
        // is treated like a failed lookup.
        ArrayList<DriveItem> results = (ArrayList<DriveItem>)task.getResult();
        if (task.isSuccessful() && results != null) {
            // For example, backupPath "saves/slot1.zip" is read from "saves/slot1.zip.tmp" under
            // the app's files folder.
            File tempFile = new File(owner.appActivity.getFilesDir(), entry.backupPath + ".tmp");
            FileContent content = new FileContent("application/zip", tempFile);
            String etag = Utilities.Files.getZipComment(tempFile);
            // When several items share the name, only the first is replaced.
            if (results.size() > 0) {
                DriveItem item = results.get(0);
                item.etag = etag;
                // The item is stored on the entry before the upload runs, in both branches.
                entry.driveInfo.driveItem = item;
                new UploadNew(item, item.buildMetadata(true), content).call();
            } else {
                DriveItem item = new DriveItem(owner.driveHelper, folder, entry.driveInfo.driveName, etag, saveType);
                entry.driveInfo.driveItem = item;
                new UpdateFile(item, item.buildMetadata(true), content).call();
            }
        }
        owner.finishItem(entry);
    }
}
