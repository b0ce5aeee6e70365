/*
 * Handles the Drive search for one resource entry. The first match becomes the entry's Drive item
 * and is downloaded unless the local copy is current. Any further matches are deleted from Drive,
 * and a started download task is appended to the caller's tasks list.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.drive.DeleteFile;
import app.drive.DriveItem;

import java.io.File;
import java.util.ArrayList;

public final class DownloadResultListener implements OnCompleteListener {
    public final ResourceEntry entry;
    public final DriveSyncManager owner;
    public final ArrayList<WorkTask> tasks;

    public DownloadResultListener(DriveSyncManager driveManager, ResourceEntry in_entry, ArrayList<WorkTask> in_tasks) {
        owner = driveManager;
        entry = in_entry;
        tasks = in_tasks;
    }

    @Override
    public void onComplete(Task task) {
        ArrayList<DriveItem> results = (ArrayList<DriveItem>)task.getResult();
        // An unsuccessful search, a null list or an empty list leaves the entry and filesUpdated
        // untouched.
        if (task.isSuccessful() && results != null && results.size() > 0) {
            owner.filesUpdated = true;

            // Verify against local copy of the file if it exists
            DriveItem item = results.get(0);
            entry.driveInfo.driveItem = item;

            // Verify the local file
            boolean copyLocal = true;
            File currentDataFile = new File(owner.appActivity.getFilesDir(), entry.backupPath);
            String etag = item.etag;
            if (currentDataFile.exists() && etag != null) {
                String comment = Utilities.Files.getZipComment(currentDataFile);
                // A zip comment equal to the etag means the local file came from this Drive
                // version, so no copy is made; a missing file or a null etag always copies.
                if (comment.compareTo(etag) == 0) {
                    copyLocal = false;
                }
            }

            if (copyLocal) {
                WorkTask copyTask = DriveSyncManager.startWriteTask(owner, entry);
                tasks.add(copyTask);
            }

            // Delete any/all duplicates on this path
            if (results.size() > 1) {
                for (int i = 1; i < results.size (); ++i) {
                    DriveItem extra = results.get(i);
                    DeleteFile request = new DeleteFile(extra);
                    extra.service.runTask(request);
                }
            }
        }
    }
}
