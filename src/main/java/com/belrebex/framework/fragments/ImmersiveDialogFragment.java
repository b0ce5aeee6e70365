/*
 * Base for the game's dialogs. It queues dialogs instead of showing them unless sShowImmediately
 * or forceDisplay is set, keeps the dialog's navigation bar hidden, and keeps no saved state.
 * onStart hides the bar and listens for system UI changes; when the bar comes back, a DeferredTask
 * hides it again half a second later. show and dismiss both work with the shared queue in
 * sPendingDialogs.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.LinkedList;

// Base dialog fragment common functionality
public abstract class ImmersiveDialogFragment extends DialogFragment implements View.OnSystemUiVisibilityChangeListener {

    // Static members
    public static final LinkedList sPendingDialogs = new LinkedList();
    public static boolean sShowImmediately = false;

    // Members
    public boolean forceDisplay = false;
    public boolean wideLayout = false;
    public View decorView;
    public boolean uiRestorePending;
    public int systemUiFlags;

    // Dialogs are queued instead of shown unless they are shown immediately or forced.

    // DialogFragment interface
    @Override
    public void dismiss() {
        // A dialog that was only queued is taken off the queue rather than dismissed.
        if (sPendingDialogs.contains(this)) {
            sPendingDialogs.remove(this);
        }
        else {
            super.dismiss();
        }
    }

    // Overridable interface
    public void onChoiceSelected(int order, int result) {
        dismiss();
    }

    // Fragment interface
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Saved state is dropped here, and onSaveInstanceState empties the bundle, so no state is
        // carried across recreation.
        super.onCreate(null);
        // Back presses and outside taps do not close these dialogs; they end only through dismiss.
        setCancelable(false);
    }

    // Fragment interface
    @Override
    public final void onSaveInstanceState(Bundle state) {
        state.clear();
    }

    // Fragment interface
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                decorView = window.getDecorView();

                systemUiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
                decorView.setSystemUiVisibility(systemUiFlags);
                decorView.setOnSystemUiVisibilityChangeListener(this);

                int softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
                WindowManager.LayoutParams editParams = window.getAttributes();
                if (editParams != null) {
                    // Resize is added to whatever soft input mode the window already had, for
                    // example one set in a subclass's onCreateDialog.
                    softInputMode |= editParams.softInputMode;
                }

                window.setSoftInputMode(softInputMode);
            }
        }

        uiRestorePending = false;
    }

    // System UI listener:
    @Override
    public final void onSystemUiVisibilityChange(int visibility) {

        final boolean navigationHidden = ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        // uiRestorePending keeps repeated changes from posting more than one restore at a time.
        if (!navigationHidden && !uiRestorePending) {
            // Restore the immersive flags after a short delay
            uiRestorePending = true;
            // The bars stay visible for 500 ms, until DeferredTask reapplies systemUiFlags and
            // clears uiRestorePending.
            decorView.postDelayed(new DeferredTask(this, DeferredTask.TASK_RESTORE_UI), 500);
        }
    }

    // DialogFragment interface
    @Override
    public final void show(FragmentManager manager, String tag) {
        // A queued dialog is not added to the manager, so its onCreateDialog and onStart do not
        // run yet.
        if (!sShowImmediately && !forceDisplay) {
            sPendingDialogs.addLast(this);
        }
        else {
            super.show(manager, tag);
        }
    }
}
