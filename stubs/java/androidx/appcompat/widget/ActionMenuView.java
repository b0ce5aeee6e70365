/*
 * Stand-in for the appcompat library's ActionMenuView internals as app.tasks.DispatchTask names
 * them (appcompat is not on this project's class path): u is the toolbar callback, t the presenter.
 */
package androidx.appcompat.widget;

import widget.OverflowPresenter;
import widget.ToolbarMenuCallback;

/**
 * Only fields here, while appcompat's ActionMenuView is a View.
 */
public class ActionMenuView
{
	public ToolbarMenuCallback u;
	public OverflowPresenter t;
}
