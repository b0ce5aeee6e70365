/*
 * Runs the small job picked by kind against target. The jobs are controller tracking, an alert
 * time-out, a navigation-bar restore, a late cancel listener and an empty WhenAllTask. Kinds not
 * listed do nothing.
 */
package com.belrebex.framework;

import android.view.View;

import com.google.android.gms.tasks.OnCanceledListener;

/**
 * One Runnable for several small deferred jobs, chosen by kind. run casts target to the type that
 * the kind expects, so a wrong pairing fails only when it runs.
 */
public final class TaskRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public TaskRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Input devices are watched only while the activity is resumed (pendingRefresh)
                // and the engine wants tracking. Each start reconciles the list with the system,
                // so devices that came or went meanwhile are reported.
                final FeralGameControllerDetector detector = (FeralGameControllerDetector) target;
                if (detector.pendingRefresh && detector.trackingEnabled) {
                    // A null handler makes the system call the listener on the calling thread's
                    // looper.
                    detector.inputManager.registerInputDeviceListener(detector, null);
                    // Synced after registering, so a change between the sync and the registration
                    // is not missed.
                    FeralGameControllerDetector.syncDevices(detector);
                }
                else {
                    // Reached when either flag is false. Device callbacks then stop until both
                    // flags are true and this kind runs again.
                    detector.inputManager.unregisterInputDeviceListener(detector);
                }
                break;
            }
            case 7: {
                // An alert dialog's time-out (DelayedDialogTask) has passed: the dialog is closed
                // as hideAlertDialog closes it, which reports the close to the engine.
                final DialogParams params = ((DelayedDialogTask) target).params;
                // params holds the activity and id of the dialog the time-out was set for. A
                // dialog already closed is then treated as hideAlertDialog treats an unknown id.
                params.activity.hideAlertDialog(params.dialogId);
                break;
            }
            case 18: {
                // Runs 2000 ms after a visibility change: when the last change left the navigation
                // bar shown, the flags that onWindowFocusChanged applies are applied again.
                final SystemUiVisibilityListener listener = (SystemUiVisibilityListener) target;
                // If lastVisibility has SYSTEM_UI_FLAG_HIDE_NAVIGATION set, the test is non-zero
                // and nothing is done. Without that flag, the flags are applied again.
                if ((listener.lastVisibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    listener.activity.getWindow().getDecorView().setSystemUiVisibility(3846);
                }
                break;
            }
            case 19:
                // A cancel listener added after the task was already canceled.
                ((OnCanceledListener) target).onCanceled();
                break;
            case 20:
                // A WhenAllTask of no tasks completes at once, successfully.
                ((WhenAllTask) target).dispatchCompletion();
                break;
            default:
                break;
        }
    }
}
