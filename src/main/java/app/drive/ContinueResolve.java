/*
 * Continuation that DriveNode.ensureFolder chains to finish resolving a folder node. Kind 0
 * receives the resolved parent and resolves this node again under it. If no parent came back, it
 * ends with a task that completes with null. Any other kind receives the list of matching folders
 * from a ListFolders query. A non-empty list makes the node take the first match's id, title and
 * parent. An empty, null or failed result creates the folder instead.
 */
package app.drive;

import app.continuations.ContextScope;
import com.belrebex.framework.BaseTask;
import com.belrebex.framework.WhenAllTask;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public final class ContinueResolve implements Continuation
{
    public final int kind;
    public final DriveNode node;

    public ContinueResolve(DriveNode node, int kind)
    {
        this.kind = kind;
        this.node = node;
    }

    @Override
    public final Object then(final Task o)
    {
        Task task;

        switch (kind)
        {
            case 0:
            {
                // A non-null result becomes the new parent, and ensureFolder then queries for this
                // node under that parent.
                if (o.getResult() != null)
                {
                    node.parent = (DriveNode)o.getResult();
                    task = node.ensureFolder();
                }
                else
                {
                    // A missing parent still yields a Task, so the chain ends with a null result
                    // rather than with no task.
                    final NullResult f = new NullResult(0);
                    task = node.service.runTask(f);
                }
            }
            return task;

            default:
            {
                // A match needs a successful task and a non-empty list. ListFolders returns null
                // after an IOException, so that case also falls through to folder creation.
                if (o.isSuccessful() && o.getResult() != null
                    && ((ArrayList) o.getResult()).size() > 0)
                {
                    final String title = node.title;

                    final DriveNode folder = (DriveNode) ((ArrayList) o.getResult()).get(0);
                    ((DriveFolder) node).folderId = ((DriveFolder) folder).folderId;
                    node.title = folder.title;
                    node.parent = folder.parent;

                    ArrayList result = (ArrayList) o.getResult();

                    // Continue the file listing of every further match together with the first match
                    TaskRunner runner = node.service;
                    DriveNode first = (DriveNode)result.get(0);
                    int len = result.size();
                    ArrayList tasks = new ArrayList();

                    // Example: three matches give two file listings, for matches 1 and 2. Each
                    // listing comes from findFile with no type or name and continues with a
                    // MergeContinuation that holds the match list and the first match. Each
                    // listing's failure listener is IgnoreFailure.
                    if (len > 1)
                    {
                        for (int i = 1; i < result.size(); i++)
                        {
                            DriveNode match = (DriveNode)result.get(i);
                            BaseTask listing = match.findFile(null, null);

                            MergeContinuation cont = new MergeContinuation();
                            cont.runner = runner;
                            cont.results = result;
                            cont.first = first;

                            Task t = listing.continueWithTask(cont);
                            IgnoreFailure ignore = new IgnoreFailure();

                            t.addOnFailureListener(ignore);

                            tasks.add(t);
                        }
                    }

                    // With a single match, the task list is empty. Either way, the whenAll result
                    // then continues with a ContextScope over the match list.
                    WhenAllTask continuation = runner.whenAll(tasks);
                    task = continuation.continueWith(new ContextScope(result, 10));
                }
                else
                {
                    if (!o.isSuccessful() && o.getException() != null)
                    {
                        final String ex = o.getException().toString();
                    }

                    final String title = node.title;

                    // The CreateFolder task fails if creation throws, and on success it fills the
                    // node's folderId.
                    final CreateFolder r = new CreateFolder((DriveFolder) node);
                    task = node.service.runTask(r);
                }
            }
            return task;
        }
    }
}
