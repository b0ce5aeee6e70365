/*
 * Turns Callables into WorkTasks and submits them to a single-thread executor that each runner
 * creates and hands to a TaskExecutor. whenAll wraps a list of tasks in a WhenAllTask built on
 * that same executor. runTask returns the task right after submitting it, so callers can chain
 * continuations while it runs.
 */
package app.drive;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.TaskExecutor;
import com.belrebex.framework.WhenAllTask;
import com.belrebex.framework.WorkTask;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TaskRunner
{
    public final FeralGameActivity activity;
    public final ExecutorService executor;

    public TaskRunner(FeralGameActivity gameActivity)
    {
        activity = gameActivity;
        // One thread per runner: work submitted through a single service is queued behind the work
        // already submitted through it.
        executor = Executors.newSingleThreadExecutor();
    }

    public final WorkTask runTask(Callable callable)
    {
        final TaskExecutor taskRunner = new TaskExecutor(executor);
        final WorkTask task = new WorkTask(taskRunner.executor, callable, 0);
        taskRunner.executor.submit(task);
        return task;
    }

    public final WhenAllTask whenAll(ArrayList tasks)
    {
        final TaskExecutor runner = new TaskExecutor(executor);
        return new WhenAllTask(runner.executor, tasks);
    }
}
