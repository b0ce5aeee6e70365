/*
 * Stand-in for a UI library's internal one-value callback (no registry serves it under this name).
 * Only what app.tasks.DispatchTask (kind 1) uses.
 */
package app.tasks;

public interface ValueConsumer
{
	void accept( Object value );
}
