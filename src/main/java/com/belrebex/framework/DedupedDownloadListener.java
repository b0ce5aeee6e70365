/*
 * Handles the list of Drive files found for one package asset. The first file of each name is
 * registered with the owner and downloaded when the local copy looks stale. Later files with an
 * already seen name are deleted from Drive, and any download tasks started are appended to the
 * caller's results list.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.drive.DeleteFile;
import app.drive.DriveItem;

import java.io.File;
import java.util.ArrayList;

public final class DedupedDownloadListener implements OnCompleteListener {
    public final PackageAsset source;
    public final DriveSyncManager owner;
    public final ArrayList<WorkTask> results;

    public DedupedDownloadListener (DriveSyncManager driveManager, PackageAsset in_source, ArrayList<WorkTask> in_results) {
        owner = driveManager;
        source = in_source;
        results = in_results;
    }

    @Override
    public void onComplete(Task task) {
        ArrayList<DriveItem> items = (ArrayList<DriveItem>)task.getResult();
        // A failed lookup or a null list leaves results unchanged.
        if (task.isSuccessful() && items != null) {
            ArrayList<String> resultDeduped = new ArrayList<String>();
            for (int i = 0; i < items.size(); ++i) {
                DriveItem item = items.get(i);

                // Delete any duplicates in the Drive target folder
                if (resultDeduped.contains(item.name)) {
                    // Example: names a, b, a keep items 0 and 1 and delete item 2; the delete
                    // request's outcome is not awaited.
                    DeleteFile request = new DeleteFile(item);
                    item.service.runTask(request);
                } else {
                    // Set for every kept file, even one whose local copy is current and needs no
                    // download.
                    owner.filesUpdated = true;
                    resultDeduped.add(item.name);

                    DriveFileInfo driveInfo = new DriveFileInfo();
                    driveInfo.driveName = item.name;
                    driveInfo.source = source;
                    driveInfo.localName = item.name;
                    driveInfo.driveItem = item;
                    ResourceEntry resolved = owner.addItem(driveInfo);

                    String etag = item.etag;
                    File currentDataFile = new File(owner.appActivity.getFilesDir(), resolved.backupPath);
                    // The local copy counts as current only when it exists, Drive gave an etag,
                    // and the file's zip comment equals that etag; otherwise a write task is
                    // started.
                    if (!currentDataFile.exists() || etag == null
                            || Utilities.Files.getZipComment(currentDataFile).compareTo(etag) != 0) {
                        results.add(DriveSyncManager.startWriteTask(owner, resolved));
                    }
                }
            }
        }
    }
}
