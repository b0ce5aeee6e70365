/*
 * Carries the activity and a kind. run moves itself to the main thread when needed and then
 * dispatches on kind, so any thread can post it. The kinds fall into groups: window cutouts (1, 2,
 * 20), the offscreen web view (0, 10), queued dialogs and the progress dialog (9, 11), and sign-in
 * follow-ups (4 to 7). The rest are the profile transfer (13, then 8), the store page (3) and the
 * start-up chain. A start-up kind that must wait leaves runNextStartupAction to a later callback;
 * the others call it before returning.
 */
package com.belrebex.framework;

import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.framework.fragments.ImmersiveDialogFragment;
import com.belrebex.framework.fragments.NetLoginDialogFragment;
import com.belrebex.framework.fragments.NotchCalibrationFragment;
import com.belrebex.framework.fragments.ThemedDialogFragment;

/**
 * One Runnable for the activity's deferred jobs, chosen by kind. Kinds 12 and 14 to 19 are the
 * start-up chain that onStartupDialog queues: each ends by advancing the chain, or leaves that to
 * the callback it names, and 19 completes start-up.
 */
public final class GameActivityTask implements Runnable {
    public final FeralGameActivity activity;
    public final int kind;

    public GameActivityTask(FeralGameActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        final FeralGameActivity activity = this.activity;
        // runWhenResumed runs this at once on the caller's thread (the engine's, the Drive
        // executor's): the job is handed to the UI thread.
        if (!Looper.getMainLooper().isCurrentThread()) {
            activity.runOnUiThread(this);
            return;
        }
        switch (kind) {
            case 0:
                // Starts the offscreen web view once; later calls keep the running one.
                if (activity.offscreenWebView == null) {
                    final FeralOffscreenWebView view = new FeralOffscreenWebView(activity);
                    // The layout size comes from the view's own width and height, which start at
                    // the display size.
                    activity.addContentView(view, new ViewGroup.LayoutParams((int) view.width, (int) view.height));
                    activity.offscreenWebView = view;
                }
                break;
            case 2:
                // Applies the RenderUnderNotch preference to the window, then refreshes the
                // cutouts as kind 1 does.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    final Window window = activity.getWindow();
                    final WindowManager.LayoutParams attributes = window.getAttributes();
                    // The preference defaults to false, so the window keeps clear of the cutout
                    // unless it was turned on.
                    attributes.layoutInDisplayCutoutMode = activity.getPreferences().getBoolean("RenderUnderNotch", false)
                            ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                            : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                    window.setAttributes(attributes);
                }
                // falls through
            case 1:
                // New insets reach FeralDisplayCutoutWatcher, which sends the cutouts to the
                // engine.
                activity.getWindow().getDecorView().requestApplyInsets();
                break;
            case 3:
                // HasReviewed is set only once the store page has opened.
                try {
                    activity.openStorePage(activity.getPackageName());
                    activity.getPreferences().edit().putBoolean("HasReviewed", true).apply();
                }
                catch (ActivityNotFoundException e) {
                    // A failure is only printed; the player sees nothing, and the review can be
                    // offered again.
                    e.printStackTrace();
                }
                break;
            case 4:
                // The first-run prompt for Drive access, which the sign-in result held back.
                activity.googlePlayServices.checkPermissions();
                break;
            case 5:
                // Signed in after start-up: the saves are backed up to Drive now.
                activity.asyncDriveBackup(true);
                break;
            case 6:
                // Sign-in failed after start-up.
                activity.showAlertDialog(null, "Google sign-in failed.", null, new String[] { activity.getResources().getString(R.string.dialog_ok) }, new int[] { 0 }, null, -1.0F);
                break;
            case 7:
                // Any failed sign-in leaves no half-connected state behind.
                activity.googlePlayServices.disconnect();
                break;
            case 8:
                // afterTransfer of the profile-transfer prompt (kind 13): the demo has answered,
                // so later starts do not ask again.
                activity.profileTransferPending = false;
                // apply writes in the background; the cleared in-memory flag above takes effect at
                // once.
                activity.getPreferences().edit().putBoolean("ProfileTransferRequested", true).apply();
                break;
            case 9: {
                // The window exists: dialogs are shown from now on, and those queued until now are
                // shown in the order they were queued.
                ImmersiveDialogFragment.sShowImmediately = true;
                final FragmentManager fragmentManager = activity.getFragmentManager();
                // Each dialog is shown with no tag, oldest first, until the queue is empty.
                while (!ImmersiveDialogFragment.sPendingDialogs.isEmpty()) {
                    ((ImmersiveDialogFragment) ImmersiveDialogFragment.sPendingDialogs.removeFirst()).show(fragmentManager, null);
                }
                break;
            }
            case 10: {
                final FeralOffscreenWebView view = activity.offscreenWebView;
                // A call before kind 0, or a second call, finds no view and does nothing.
                if (view != null) {
                    // The field is cleared first, so no later job reaches a view that is being
                    // destroyed.
                    activity.offscreenWebView = null;
                    final ViewGroup parent = (ViewGroup) view.getParent();
                    // A view that was never attached has no parent, and removing it is skipped.
                    if (parent != null) {
                        parent.removeView(view);
                    }
                    // A WebView is taken out of its parent before destroy, which the order above
                    // ensures.
                    view.destroy();
                }
                break;
            }
            case 11: {
                final FeralCommonDialog dialog = activity.progressDialog;
                // Same order as kind 10: the field is cleared, then the dialog closed; with no
                // progress dialog nothing happens.
                if (dialog != null) {
                    activity.progressDialog = null;
                    dialog.dismiss();
                }
                break;
            }
            case 12: {
                // Start-up: the loading screen, until the engine hides it (hideLoadingScreen).
                final ThemedDialogFragment loadingScreen = new ThemedDialogFragment();
                loadingScreen.styleResId = R.style.FeralLoadingScreen;
                // Kept on the activity so that hiding the loading screen later can reach it.
                activity.loadingScreen = loadingScreen;
                loadingScreen.show(activity.getFragmentManager(), "loading_screen");
                // The chain advances right after show, without waiting for the screen to appear.
                activity.runNextStartupAction();
                break;
            }
            case 13: {
                // The profile-transfer prompt: asks the demo for its profile (FileTransferActivity
                // type 2). The answer comes back as request 1005, where afterTransfer runs once it
                // has returned.
                final PendingTransferHandler handler = activity.transferHandler;
                final Intent intent = new Intent(Intent.ACTION_SYNC);
                intent.setPackage("com.belrebex.tropico3demo");
                intent.putExtra(Intent.EXTRA_INTENT, 2);
                intent.putExtra(Intent.EXTRA_TEXT, "profile");
                // afterTransfer is set before the request is sent, so the answer finds it waiting.
                handler.afterTransfer = new GameActivityTask(activity, 8);
                handler.busyCount++;
                activity.startActivityForResult(intent, 1005);
                break;
            }
            case 14:
                // Start-up: sign-in starts (or, with accounts off, play services disconnect).
                activity.onCheckGoogleSignIn();
                // Advances at once; waiting for the sign-in answer is kind 15's job.
                activity.runNextStartupAction();
                break;
            case 15:
                // Start-up: waits for the account. checkDriveSignIn advances at once when a result
                // is already in or accounts are off; otherwise onGooglePlaySignInResult or the 1002
                // result advance the chain.
                activity.checkDriveSignIn(true);
                // No advance here: until one of those calls advances it, the chain waits.
                break;
            case 16: {
                // Start-up: saves are restored and synced behind the progress dialog.
                // finishDriveSync hides it and advances the chain, since backupPending is set.
                final DriveSyncManager driveSync = activity.driveSync;
                if (driveSync != null) {
                    activity.backupPending = true;
                    activity.showProgressDialog(-1.0F, activity.getGameName(), null, null, null, 0);
                    // 0 syncs with Drive and locally, 2 locally only.
                    driveSync.setSyncMode(activity.isDriveSyncEnabled() ? DriveSyncManager.SYNC_ALL : DriveSyncManager.SYNC_WITHOUT_DRIVE);
                }
                else {
                    // Without a sync manager there is nothing to restore, so the chain moves on at
                    // once.
                    activity.runNextStartupAction();
                }
                break;
            }
            case 17:
                // Start-up: the loading screen stays until the engine calls hideLoadingScreen.
                activity.runNextStartupAction();
                break;
            case 18: {
                // Start-up: FeralNet. Without a saved login the login dialog opens; its results
                // arrive in onFeralNetLoginResult. The chain does not wait for it.
                if (activity.getFeralNetAutoLoginUsername() == null) {
                    final NetLoginDialogFragment dialog = new NetLoginDialogFragment();
                    // The activity receives the dialog's results, and feralNetDialog keeps a
                    // reference so the activity can reach the dialog later.
                    dialog.loginListener = activity;
                    activity.feralNetDialog = dialog;
                    dialog.show(activity.getFragmentManager(), "feralnet_login");
                }
                activity.runNextStartupAction();
                break;
            }
            case 19:
                // Start-up ends: the engine is told (or, while stopped, onStart tells it later).
                activity.notifyStartupComplete();
                activity.onStartupFinished();
                break;
            case 20: {
                final NotchCalibrationFragment fragment = new NotchCalibrationFragment();
                // The activity is the calibration's callback; like kinds 0 to 11, this kind never
                // advances the start-up chain.
                fragment.callback = activity;
                fragment.show(activity.getFragmentManager(), "notch_calibration");
                break;
            }
            default:
                // Kinds outside 0 to 20 do nothing.
                break;
        }
    }
}
