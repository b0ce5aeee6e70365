/*
 * Wraps one string for the activity's offscreen web view in a Runnable, so the load or post can be
 * handed to whichever thread runs it. The view is looked up when the task runs, not when it is
 * built, so the task acts on whatever view exists at that moment.
 */
package com.belrebex.framework;

import android.net.Uri;
import android.webkit.WebMessage;

/**
 * Mode 0 loads a URL into the offscreen web view, mode 1 posts a message to its page. Nothing
 * happens while there is no offscreen web view.
 */
public final class WebViewLoadTask implements Runnable {
    public final FeralGameActivity activity;
    public final String value;
    public final int mode;

    public WebViewLoadTask(FeralGameActivity activity, String value, int mode) {
        this.activity = activity;
        this.value = value;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Read once, so the null check and the call below use the same view.
        final FeralOffscreenWebView view = activity.offscreenWebView;
        if (view != null) {
            // Any mode other than 0, not just 1, takes the message branch.
            if (mode == 0) {
                view.loadUrl(value);
            }
            else {
                // Uri.EMPTY as the target origin does not restrict the message to one origin.
                view.postWebMessage(new WebMessage(value), Uri.EMPTY);
            }
        }
    }
}
