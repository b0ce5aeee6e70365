/*
 * Runs at most twice. The first run happens on the executor and asks the callback, and the second
 * happens on the main looper, only when the callback answered false, and dismisses the dialog. The
 * object carries its own phase in dismissing, so the second run skips the callback.
 */
package com.belrebex.framework.fragments;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands a dialog's choice and component values to its callback (on the TaskExecutor); when the
 * callback answers false, the same task is posted to the UI thread to dismiss the dialog.
 */
public final class DialogCompletion implements Runnable {

    public final FeralCommonDialog dialog;
    public final int choice;
    public final int button;
    public final Object[] values;
    /**
     * Set once the callback has answered false; the next run is the dismissal on the UI thread.
     */
    public boolean dismissing;

    public DialogCompletion(FeralCommonDialog dialog, int choice, int button, Object[] values) {
        this.dialog = dialog;
        this.choice = choice;
        this.button = button;
        this.values = values;
    }

    // Runnable interface
    @Override
    public final void run() {
        if (!dismissing) {
            if (!dialog.callback.onDialogComplete(dialog, choice, button, values)) {
                dismissing = true;
                // Reposts this same object, so its next run takes the dismissal branch on the UI
                // thread.
                new Handler(Looper.getMainLooper()).post(this);
            }
        }
        else {
            dialog.dismiss();
            dialog.submitting = false;
        }
    }
}
