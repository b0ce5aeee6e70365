/*
 * Stand-in for a UI library's internal link from an action menu view back to its toolbar (no
 * registry serves it under this name). Only what app.tasks.DispatchTask uses.
 */
package widget;

import androidx.appcompat.widget.Toolbar;

public class ToolbarMenuCallback
{
	public Toolbar toolbar;
}
