package com.belrebex.framework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

/**
 * Completes once every listed task has completed. It becomes unsuccessful if any task fails,
 * canceled if any is canceled, and it keeps the last exception seen. An empty list completes
 * through the executor.
 */
public final class WhenAllTask extends BaseTask implements TaskCompletionListener
{
	public final ArrayList pending;
	public boolean registering;
	
	public WhenAllTask(ExecutorService executor, ArrayList tasks)
	{
		super(executor);
		this.successful = true;
		if (tasks.size() > 0)
		{
			for (Object t : tasks)
			{
				if ((t instanceof BaseTask) == false)
				{
					throw new UnsupportedOperationException();
				}
			}
			
			// chainTo may call onComplete at once for tasks that are already done. While
			// registering, removal waits for the sweep below, so the list is not modified during
			// the loop.
			this.registering = true;
			this.pending = tasks;
			for (Object t : tasks)
			{
				((BaseTask)t).chainTo(this);
			}
			this.registering = false;
			
			// Tasks go on completing on their executors meanwhile, so the sweep walks a copy and
			// holds each task's lock before this one, as its completion does: a task is removed
			// here only once it has told this one its outcome.
			Iterator it = new ArrayList(this.pending).iterator();
			while (it.hasNext())
			{
				BaseTask task = (BaseTask)it.next();
				synchronized (task.lock)
				{
					synchronized (this)
					{
						if (task.complete)
						{
							this.pending.remove(task);
						}
					}
				}
			}
			if (this.pending.isEmpty())
			{
				this.dispatchCompletion();
			}
		}
		else
		{
			this.pending = null;
			this.executor.submit(new TaskRunnable(this, 20));
		}
	}
	
	@Override
	public final synchronized void onComplete(BaseTask task)
	{
		if (pending.contains(task))
		{
			if ((this.registering) == false)
			{
				pending.remove(task);
			}
			if (task.canceled)
			{
				this.canceled = true;
			}
			if ((task.isSuccessful()) == false)
			{
				this.successful = false;
			}
			if (task.exception != null)
			{
				this.exception = task.exception;
			}
			if ((pending.isEmpty()))
			{
				this.dispatchCompletion();
			}
		}
	}
}
