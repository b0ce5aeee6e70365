/*
 * Routes the back key through DialogFragment.dismiss instead of the dialog's own cancel, so the
 * fragment manager removes the fragment together with its dialog.
 */
package com.belrebex.framework.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;

/**
 * Dialog of a DialogFragment that closes through its fragment: the back key dismisses the
 * fragment, so the fragment's onDismiss reports the end of the input.
 */
public final class FragmentHostDialog extends Dialog {

    public final DialogFragment fragment;

    public FragmentHostDialog(DialogFragment fragment, Activity activity) {
        super(activity);
        this.fragment = fragment;
    }

    // Dialog interface
    @Override
    public final void onBackPressed() {
        fragment.dismiss();
    }
}
