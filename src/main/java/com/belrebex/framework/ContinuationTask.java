/*
 * Chains a continuation onto a source task: the constructor registers with the source, the
 * source's completion submits this task to the executor, and run applies the continuation. In mode
 * 0 the continuation's return value becomes the result. In any other mode the continuation must
 * return a BaseTask, which this task chains onto, copying that task's outcome when it completes.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.ExecutorService;

public final class ContinuationTask extends BaseTask implements Runnable, TaskCompletionListener
{
	public final int mode;
	public final BaseTask source;
	public final Continuation continuation;
	
	public ContinuationTask(ExecutorService executor, BaseTask task, Continuation continuation, int mode)
	{
		super(executor);
		this.mode = mode;
		this.source = task;
		this.continuation = continuation;
		task.chainTo(this);
	}
	
	@Override
	public final void onComplete(BaseTask task)
	{
		switch (mode)
		{
			// The continuation's return value is the result
			case 0:
			{
				if (task == this.source)
					this.executor.submit(this);
			}
			break;
			
			// The continuation returns a task whose outcome is copied
			default:
			{
				// A call from the source starts the continuation; any other caller is the task
				// returned by run, so its canceled, exception, result and success state are
				// copied.
				if (task == this.source)
				{
					this.executor.submit(this);
				}
				else
				{
					this.canceled = task.canceled;
					if (task.exception != null)
						this.exception = task.exception;
					this.result = task.result;
					this.successful = task.isSuccessful();
					this.dispatchCompletion();
				}
			}
			break;
		}
	}
	
	@Override
	public final void run()
	{
		switch (mode)
		{
			// The continuation's return value is the result
			case 0:
			{
				try
				{
					// The continuation receives the source task itself and reads its outcome from
					// it.
					this.result = continuation.then(source);
					this.successful = true;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					this.exception = ex;
					this.successful = false;
				}
				finally
				{
					this.dispatchCompletion();
				}
			}
			break;
			
			// The continuation returns a task whose outcome is copied
			default:
			{
				Task chainedTask = null;
				try
				{
					chainedTask = (Task)continuation.then(source);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					// What the continuation throws fails this task.
					this.exception = ex;
					this.dispatchCompletion();
					return;
				}
				
				if ((chainedTask instanceof BaseTask) == false)
				{
					// A returned Task that isn't a BaseTask, including null, can't be chained and
					// throws from run on the executor thread.
					throw new UnsupportedOperationException();
				}
				
				((BaseTask)chainedTask).chainTo(this);
			}
			break;
		}
	}
}
