/*
 * Stand-in for a UI library's internal options menu (no registry serves it under this name): it
 * knows the callback scope whose owner is its menu view. Only what app.tasks.DispatchTask uses.
 */
package menu;

import app.continuations.ContextScope;

public class OptionsMenu
{
	public ContextScope callback;
}
