/*
 * Answers a fixed object chosen at construction and ignores the finished task. Kind 10 answers the
 * owner; every other kind answers null.
 */
package app.continuations;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

/**
 * Holds an owner for whoever is handed this scope. As a Continuation, kind 10 answers its owner
 * whatever the task it follows gave.
 */
public final class ContextScope implements Continuation
{
	public final Object owner;
	public final int kind;

	public ContextScope(Object owner, int kind)
	{
		this.owner = owner;
		this.kind = kind;
	}

	@Override
	public final Object then(Task task)
	{
		switch (this.kind)
		{
			case 10:
				return this.owner;

			default:
				return null;
		}
	}
}
