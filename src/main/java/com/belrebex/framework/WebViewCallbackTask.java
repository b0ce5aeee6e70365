/*
 * Runs two jobs on the UI thread, picked by kind. Kind 0 asks for a snapshot of the offscreen web
 * view under id. Kind 1 closes the alert dialog with that id and reports the close. Other kinds do
 * nothing.
 */
package com.belrebex.framework;

import android.os.Looper;

import app.tasks.DispatchTask;

import com.belrebex.framework.fragments.MessageDialogFragment;

/**
 * Kind 0 captures the offscreen web view once its current content is drawn: the capture id goes
 * with the request and comes back with the bitmap (OffscreenSnapshotCallback).
 */
public final class WebViewCallbackTask implements Runnable {
    public final FeralGameActivity activity;
    public final int id;
    public final int kind;

    public WebViewCallbackTask(FeralGameActivity activity, int id, int kind) {
        this.activity = activity;
        this.id = id;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // runWhenResumed runs kind 1 at once on the caller's thread: the work is handed to the UI
        // thread.
        if (!Looper.getMainLooper().isCurrentThread()) {
            // From any other thread, runOnUiThread posts the task, and run starts over on the UI
            // thread.
            activity.runOnUiThread(this);
            return;
        }
        switch (kind) {
            case 0: {
                // Nothing is captured while there is no offscreen web view.
                final FeralOffscreenWebView view = activity.offscreenWebView;
                if (view != null) {
                    // postVisualStateCallback passes id back to its callback, so each snapshot
                    // reaches the capture that asked for it even when several are pending.
                    view.postVisualStateCallback(id, new OffscreenSnapshotCallback(view, id));
                }
                break;
            }
            case 1: {
                // hideAlertDialog: an unknown or already closed id does nothing. Otherwise the
                // close is reported to the engine off the UI thread (DispatchTask kind 7 finds this
                // task as the TaskRunnable's target; that TaskRunnable only carries it and is not
                // run), and the dialog is dismissed.
                final MessageDialogFragment dialog = MessageDialogFragment.getInstance(id);
                if (dialog != null) {
                    // A new TaskExecutor is made for each close, and the dialog is handed to
                    // DispatchTask with the report.
                    new TaskExecutor(null).submit(new DispatchTask(new TaskRunnable(this, 7), 7, dialog, false));
                    // Dismissed right after the report is handed off, without waiting for it to
                    // run.
                    dialog.dismiss();
                }
                break;
            }
            default:
                break;
        }
    }
}
