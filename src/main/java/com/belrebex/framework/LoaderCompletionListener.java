/*
 * Decides, when a Drive loading step finishes, whether to start a sync or end the Drive sync on
 * the game activity with the owner's filesUpdated flag. Kind 0 only needs a cloud client; any
 * other kind needs every asset in driveSources to have a driveNode.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class LoaderCompletionListener implements OnCompleteListener {
    public final DriveSyncManager owner;
    public final int kind;

    public LoaderCompletionListener (DriveSyncManager driveManager, int in_kind)
    {
        kind = in_kind;
        owner = driveManager;
    }

    @Override
    public void onComplete(Task task)
    {
        switch (kind)
        {
            case 0:
                // Finish straight away unless a sync could be started
                if (owner.cloudClient == null || !owner.startSync()) {
                    owner.gameActivity.finishDriveSync(owner.filesUpdated);
                }
                break;

            default:
                // Set when any asset lacks a driveNode; with no assets at all it stays false and a
                // sync is tried, and a missing asset skips startSync entirely.
                boolean missingAsset = false;
                for (PackageAsset asset : (java.util.Collection<PackageAsset>)owner.driveSources.values ())
                {
                    if (asset.driveNode == null)
                    {
                        missingAsset = true;
                        break;
                    }
                }

                // Only start a sync when every asset was found in Drive
                if (missingAsset || !owner.startSync()) {
                    owner.gameActivity.finishDriveSync(owner.filesUpdated);
                }

                break;
        }
    }
}
