/*
 * Builds a ContentDialogFragment from the layout, request code and display options held here. It
 * makes the activity the fragment's listener and shows it through the activity's fragment manager
 * under tag.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.ContentDialogFragment;

public final class ShowDialogTask implements Runnable
{
	public final FeralGameActivity activity;
	public final int layoutResId;
	public final int requestCode;
	public final boolean fullScreen;
	public final boolean animated;
	public final String tag;

	public ShowDialogTask(FeralGameActivity activity, int layoutResId, int requestCode, boolean fullScreen, boolean animated, String tag)
	{
		this.activity = activity;
		this.layoutResId = layoutResId;
		this.requestCode = requestCode;
		this.fullScreen = fullScreen;
		this.animated = animated;
		this.tag = tag;
	}

	@Override
	public final void run()
	{
		ContentDialogFragment fragment = new ContentDialogFragment();
		fragment.layoutResId = this.layoutResId;
		fragment.listener = this.activity;
		fragment.requestCode = this.requestCode;
		fragment.fullScreen = this.fullScreen;
		fragment.animated = this.animated;
		// Every field is assigned before show, so the fragment already has its settings when the
		// transaction runs.
		fragment.show(this.activity.getFragmentManager(), this.tag);
	}
}
