/*
 * Shows a dialog whose body is inflated from layoutResId and whose clickable button children
 * report their String tag to the game activity. The caller fills the public fields before the
 * fragment builds its views: onCreateDialog reads fullScreen to pick the theme and size,
 * onCreateView wires the buttons, and onStart adds window animations when animated is set. A click
 * is passed with requestCode to completeCustomDialog, and its return value decides whether the
 * dialog stays open.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.R;

// Standard dialog window with arbitrary content
public final class ContentDialogFragment extends ImmersiveDialogFragment implements View.OnClickListener {

    // Public members (external interface)
    public boolean fullScreen;
    public boolean animated;
    public int layoutResId;
    public FeralGameActivity listener;
    public int requestCode;

    // OnClickListener interface
    @Override
    public final void onClick(View v) {

        // The dialog stays open by default, so a click with no listener, or on a view whose tag is
        // not a String, leaves it shown.
        boolean keepOpen = true;

        if (listener != null && (v.getTag() instanceof String)) {
            keepOpen = listener.completeCustomDialog(requestCode, (String) v.getTag());
        }

        if (!keepOpen) {
            dismiss();
        }
    }

    // DialogFragment interface
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        int theme = fullScreen ? R.style.FeralDialog_Wide : R.style.FeralDialog;
        Dialog dialog = new Dialog(getActivity(), theme);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
            window.setGravity(Gravity.CENTER);

            if (fullScreen) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            else {
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                // A mask of zero changes no window flags, so the compact dialog keeps whatever
                // flags its theme gives it.
                window.setFlags(0, 0);
            }
        }

        return dialog;
    }

    // Fragment interface
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(layoutResId, container, false);
        if (view != null) {

            final ViewGroup buttonContainer = view.findViewById(R.id.custom_dialog_buttons);
            if (buttonContainer != null) {
                final int count = buttonContainer.getChildCount();
                // Only direct children of the button container are wired; a button nested deeper
                // gets no listener.
                for (int index = 0; index < count; ++index) {
                    final View child = buttonContainer.getChildAt(index);
                    if (child.isClickable()) {
                        child.setOnClickListener(this);
                    }
                }
            }
        }

        return view;
    }

    // DialogFragment interface
    @Override
    public final void onStart() {
        // The base onStart applies the immersive system UI flags before the animation style is
        // set.
        super.onStart();

        if (animated) {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setWindowAnimations(R.style.FeralDialog_Content);
            }
        }
    }
}
