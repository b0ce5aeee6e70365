/*
 * Stand-in for the data-transport runtime's SynchronizationGuard (not in any library on the class
 * path; firebase-messaging only names the transport's API): the work run under its lock.
 */
package com.google.android.datatransport.runtime.synchronization;

/**
 * Lacks the library's runCriticalSection method.
 */
public interface SynchronizationGuard
{
	interface CriticalSection<T>
	{
		T execute();
	}
}
