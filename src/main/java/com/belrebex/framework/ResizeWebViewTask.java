/*
 * Applies a new pixel size to the activity's offscreen web view. The size goes into the view's own
 * width and height fields and into its layout parameters.
 */
package com.belrebex.framework;

import android.view.ViewGroup;

/**
 * Gives the offscreen web view a new size in pixels, which later captures use.
 */
public final class ResizeWebViewTask implements Runnable {
    public final FeralGameActivity activity;
    public final int width;
    public final int height;

    public ResizeWebViewTask(FeralGameActivity activity, int width, int height) {
        this.activity = activity;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        final FeralOffscreenWebView view = activity.offscreenWebView;
        // Without an offscreen web view the size is dropped, not kept for a later view.
        if (view != null) {
            view.width = width;
            view.height = height;
            // GameActivityTask kind 0 added it with layout parameters.
            final ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = height;
            // Setting the parameters back makes the view lay out again at the new size.
            view.setLayoutParams(params);
        }
    }
}
