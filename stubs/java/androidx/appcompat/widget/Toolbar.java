/*
 * Stand-in for the appcompat library's Toolbar internals as app.tasks.DispatchTask names them
 * (appcompat is not on this project's class path): b is its menu view, H the host of the menu
 * providers that prepare its menu.
 */
package androidx.appcompat.widget;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Only fields here, while appcompat's Toolbar is a ViewGroup.
 */
public class Toolbar
{
	public static final class MenuHost
	{
		public final CopyOnWriteArrayList providers = new CopyOnWriteArrayList();
	}

	public ActionMenuView b;
	public final MenuHost H = new MenuHost();
}
