/*
 * Stand-in for a UI library's internal popup helper (no registry serves it under this name): a
 * wrapper of a popup window. Only what app.tasks.DispatchTask uses.
 */
package menu;

import android.widget.PopupWindow;

public class PopupHelper
{
	public PopupWindow window;

	public boolean isShowing()
	{
		return window.isShowing();
	}
}
