/*
 * Watches window insets and posts the current display cutout, which may be null, to the view's
 * queue as DispatchTask mode 5. The insets are returned unconsumed so other handling still sees
 * them. setCutouts passes four per-cutout float arrays and a count to native code unchanged.
 */
package com.belrebex.framework;

import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import app.tasks.DispatchTask;

public class FeralDisplayCutoutWatcher implements View.OnApplyWindowInsetsListener
{
    @Override
	public final WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets)
	{
        if (windowInsets != null)
        {
            final DisplayCutout displayCutout = windowInsets.getDisplayCutout();

			// Posting defers the work until after inset dispatch, onto the view's thread.
			v.post(new DispatchTask(v, displayCutout, 5));
        }

		return windowInsets;
	}

    private static native void nativeSetCutouts(int api33, float[] allB, float[] heightsB, float[] leftB, float[] rightB);

    public static void setCutouts(int count, float[] lefts, float[] tops, float[] rights, float[] bottoms)
    {
        nativeSetCutouts(count, lefts, tops, rights, bottoms);
    }
}
