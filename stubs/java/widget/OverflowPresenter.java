/*
 * Stand-in for a UI library's internal action-menu presenter (no registry serves it under this
 * name): the menu, the view it shows in, its overflow popup and the pending request to open it.
 * Only what app.tasks.DispatchTask uses.
 */
package widget;

import android.view.View;

import menu.OptionsMenu;
import menu.PopupHelper;

public class OverflowPresenter
{
	public OptionsMenu menu;
	public View menuView;
	public PopupHelper overflowPopup;
	public Runnable pendingOpenRunnable;
}
