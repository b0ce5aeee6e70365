/*
 * Forwards each system UI visibility change to the game activity, records it, and posts
 * hideRunnable two seconds later.
 */
package com.belrebex.framework;

import android.os.Handler;
import android.view.View;

public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public FeralGameActivity activity;
    /**
     * handler and hideRunnable must be set before the first change; earlier posts are not removed,
     * so quick changes queue several runs.
     */
    public Handler handler;
    public TaskRunnable hideRunnable;
    public int lastVisibility;

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        FeralGameActivity.systemUiVisibilityChanged(visibility);

        // Remember the latest visibility
        lastVisibility = visibility;

        // Queue the runnable to run after 2000ms
        handler.postDelayed(hideRunnable, 2000);
    }
}
