/*
 * Stand-in for a UI library's internal menu-provider type (no registry serves it under this name):
 * something that prepares an options menu before it is shown. Only what app.tasks.DispatchTask uses.
 */
package compat;

import menu.OptionsMenu;

public interface MenuItemsProvider
{
	void s( OptionsMenu menu );
}
