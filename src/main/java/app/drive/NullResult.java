/*
 * Callable that returns null for every tag; ContinueResolve runs it so that a node with no parent
 * still ends in a completed task.
 */
package app.drive;

import java.util.concurrent.Callable;

public final class NullResult implements Callable
{
    public final int value;

    public NullResult(int tag)
    {
        value = tag;
    }

    @Override
    public final Object call() {
        switch (value)
        {
            case 0:
                return null;

            default:
                return null;
        }
    }
}
