/*
 * Base of the folder tree. It holds the service, parent and title, and resolves the node's remote
 * folder through ensureFolder. A node without a parent is resolved by a FileRequest with tag 2. A
 * node whose parent has an id is looked up by title among the parent's child folders, and
 * ContinueResolve kind 1 either adopts the first match or creates the folder. A node whose parent
 * has no id first resolves the parent, then resolves itself again under it.
 */
package app.drive;

import BillingApi.FileRequest;
import com.belrebex.framework.BaseTask;
import com.belrebex.framework.DriveFolderContinuation;
import com.belrebex.framework.WorkTask;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public abstract class DriveNode
{
    public final DriveService service;
    public DriveNode parent;
    public String title;

    public DriveNode(final DriveService s, final DriveFolder driveFolder, final String t)
    {
        service = s;
        title = t;
        parent = driveFolder;
    }

    public abstract WorkTask findFile(final String type, final String fileName);

    public abstract void forget(final String saveType, final String fileName);

    /**
     * Example for a/b/c where only a has an id: c sees b has no id and calls b.ensureFolder. b
     * queries its name under a and takes or creates its id. ContinueResolve kind 0 then runs
     * c.ensureFolder again, which now queries under b.
     */
    public final Task ensureFolder()
    {
        if (parent == null)
        {
            // A root node must be a DriveFolder. Its FileRequest result goes to ContinueResolve
            // kind 0 as the parent.
            final DriveFolder self = (DriveFolder)this;
            final FileRequest request = new FileRequest(self, 2);

            return self.service.runTask(request).continueWithTask(
                new ContinueResolve(this, 0));
        }

        final String title = this.title;

        // The folder is looked up among the children of its parent
        DriveFolder parentFolder = (DriveFolder)parent;

        ArrayList<String> conditions = null;

        if (parentFolder.folderId != null)
        {
            conditions = new ArrayList<String>();

            // A null or empty title adds no name condition, so the first folder of any name under
            // the parent would match.
            if (title != null && !title.isEmpty())
            {
                final String nameQuery = "name = '" + DriveFolder.escapeQueryValue(title) + "'";
                conditions.add(nameQuery);
            }

            final String folderType = "mimeType = 'application/vnd.google-apps.folder'";
            conditions.add(folderType);

            final String conditionList = conditions.toString();
        }

        final ListFolders query = (conditions == null)
            ? null
            : new ListFolders(parentFolder, conditions);

        final BaseTask parentQuery = (query == null)
            ? null
            : parentFolder.service.runTask(query);

        // Without a query the parent is made sure of first, then this folder is resolved again
        // under it (or the chain ends with a null result when the parent got no id).
        if (parentQuery == null)
        {
            return parentFolder.ensureFolder()
                .continueWith(new DriveFolderContinuation(parentFolder, 0))
                .continueWithTask(new ContinueResolve(this, 0));
        }

        // Kind 1 takes the listed matches, or a null list after an IOException, and either adopts
        // the first match or creates the folder.
        return parentQuery.continueWithTask(
            new ContinueResolve(this, 1)
        );
    }
}
