/*
 * Stand-in for an obfuscated fragment-library internal as app.tasks.DispatchTask names it (no
 * registry serves it under this name): the menu provider through which a fragment host, a, prepares
 * a toolbar's menu.
 */
package androidx.fragment.app;

import compat.MenuItemsProvider;

import menu.OptionsMenu;

public final class Q_2 implements MenuItemsProvider
{
	public MenuItemsProvider a;

	@Override
	public void s( OptionsMenu menu )
	{
		a.s( menu );
	}
}
