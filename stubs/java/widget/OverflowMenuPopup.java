/*
 * Stand-in for a UI library's internal overflow-menu popup (no registry serves it under this name):
 * a popup window shown below its anchor view. Only what app.tasks.DispatchTask uses.
 */
package widget;

import android.view.View;

import menu.PopupHelper;

public class OverflowMenuPopup extends PopupHelper
{
	public View anchorView;

	/** Shows the popup below the anchor, moved by the given offsets; the flags are not used here. */
	public void showPopup( int xOffset, int yOffset, boolean useOffsets, boolean showTitle )
	{
		window.showAsDropDown( anchorView, xOffset, yOffset );
	}
}
