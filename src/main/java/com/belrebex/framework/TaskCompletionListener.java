/*
 * Implemented by tasks that chain onto others; onComplete receives the task that finished.
 */
package com.belrebex.framework;

public interface TaskCompletionListener
{
	abstract void onComplete(BaseTask task);
}
