/*
 * Attached to a lookup task together with the manager and one queued entry. When the lookup
 * completes with items, the item is stored on the entry's driveInfo before the entry goes to
 * DriveSyncManager.startWriteTask, which then writes with it.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.drive.DriveItem;

import java.util.ArrayList;

/**
 * Fetches a queued item, one whose etag outlived its file, from the first Drive item the lookup
 * found. A failed lookup or an empty list fetches nothing.
 */
public final class FetchLookupListener implements OnCompleteListener {
    public final DriveSyncManager owner;
    public final ResourceEntry entry;

    public FetchLookupListener(DriveSyncManager driveManager, ResourceEntry in_entry) {
        owner = driveManager;
        entry = in_entry;
    }

    @Override
    public void onComplete(Task task) {
        ArrayList<DriveItem> results = (ArrayList<DriveItem>)task.getResult();
        if (task.isSuccessful() && results != null && results.size() > 0) {
            // Only the first item is used when the lookup finds several.
            entry.driveInfo.driveItem = results.get(0);
            DriveSyncManager.startWriteTask(owner, entry);
        }
    }
}
