/*
 * Wraps an executor, falling back to one lazily created single-thread executor shared by every
 * instance. submit wraps each Runnable in a WorkTask, runs it there and returns that task to the
 * caller.
 */
package com.belrebex.framework;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor
{
	public final ExecutorService executor;
	public static ExecutorService sharedExecutor;
	
	public TaskExecutor(ExecutorService executor)
	{
		if (executor != null)
		{
			this.executor = executor;
		}
		else
		{
			if (TaskExecutor.sharedExecutor == null)
			{
				TaskExecutor.sharedExecutor = Executors.newSingleThreadExecutor();
			}
			this.executor = TaskExecutor.sharedExecutor;
		}
	}
	
	public final WorkTask submit(Runnable work)
	{
		WorkTask task = new WorkTask(this.executor, work, 1);
		this.executor.submit(task);
		return task;
	}
}
