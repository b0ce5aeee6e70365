/*
 * Must have runner and first set before it is attached to a listing task, because then reads them
 * when that task finishes. Every item's move is started through runner, and the moves' tasks are
 * collected into one.
 */
package app.drive;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

/**
 * Follows the listing of a further folder that matched the same title, and moves every item it
 * lists into the first match. MoveFile adds the item's parent and removes the node it is given,
 * so the item takes the first match as its parent and the folder it came from is handed over.
 * Answers the task that completes once every move has run; a failed listing moves nothing.
 */
public final class MergeContinuation implements Continuation
{
    public TaskRunner runner;
    public ArrayList results;
    public DriveNode first;

    @Override
    public final Object then(final Task task)
    {
        final ArrayList moves = new ArrayList();
        final ArrayList items = (ArrayList) task.getResult();

        if (task.isSuccessful() && items != null)
        {
            for (final Object o : items)
            {
                final DriveItem item = (DriveItem) o;
                final DriveNode from = item.parent;

                // The parent is switched to first before the move is queued, while from keeps the
                // old node, so MoveFile sees both the new parent and the node to remove.
                item.parent = first;
                moves.add(runner.runTask(new MoveFile(item, from)));
            }
        }

        // Answering a Task rather than a value makes the chain wait on the moves, not just on the
        // listing.
        return runner.whenAll(moves);
    }
}
