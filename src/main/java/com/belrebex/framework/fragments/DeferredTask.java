/*
 * Carries one deferred UI step for a fragment, meant to be posted to a view, and picks the step by
 * action code in run. Each branch casts target to the fragment type that step needs, so the code
 * and the target's type must match. Any code other than the four named ones is treated as a failed
 * network connection on a NetLoginDialogFragment.
 */
package com.belrebex.framework.fragments;

import android.app.Fragment;
import android.view.View;

import com.belrebex.framework.R;

public final class DeferredTask implements Runnable {

    // Constants
    static final int TASK_REVEAL_NOTCH = 0;
    static final int TASK_RESTORE_UI = 1;
    public static final int TASK_OVERLAY = 2;
    static final int TASK_REFRESH = 3;

    public final Fragment target;
    public final int action;

    public DeferredTask(Fragment target, int action) {
        this.action = action;
        this.target = target;
    }

    // Runnable interface
    @Override
    public final void run() {

        switch (action) {

            case TASK_RESTORE_UI:
                ImmersiveDialogFragment dialogFragment = (ImmersiveDialogFragment) this.target;
                // Reapplies the flags saved in the dialog's onStart, then clears the pending flag
                // so a later system UI change can schedule another restore.
                dialogFragment.decorView.setSystemUiVisibility(dialogFragment.systemUiFlags);
                dialogFragment.uiRestorePending = false;
                break;

            case TASK_OVERLAY:
                FeralOverlay.showIfNeeded((FeralOverlay) this.target);
                break;

            case TASK_REVEAL_NOTCH:
                NotchCalibrationFragment calibrationFragment = (NotchCalibrationFragment) this.target;
                // The notch marker starts at the middle of the view; for example, a width of 1080
                // gives an offset of 540.
                calibrationFragment.offset = calibrationFragment.calibrationView.getWidth() / 2;
                calibrationFragment.calibrationView.notchX = calibrationFragment.offset;
                calibrationFragment.calibrationView.postInvalidate();
                break;

            case TASK_REFRESH:
                FeralOverlay_FeralNet overlayFragment = (FeralOverlay_FeralNet) this.target;
                // Loads only when the current page differs from pendingUrl, ignoring case, so a
                // repeated refresh does not reload the same address.
                if (overlayFragment.webView.getUrl() == null || !overlayFragment.webView.getUrl().equalsIgnoreCase(overlayFragment.pendingUrl)) {
                    overlayFragment.webView.loadUrl(overlayFragment.pendingUrl);
                }
                break;

            default: {
                NetLoginDialogFragment networkFragment = (NetLoginDialogFragment) this.target;
                networkFragment.progressBar.setVisibility(View.INVISIBLE);
                networkFragment.statusText.setText("[LOCALISE] " + networkFragment.getResources().getString(R.string.feralnet_connection_failed));
                networkFragment.cancelButton.setVisibility(View.VISIBLE);
                break;
            }
        }
    }
}
