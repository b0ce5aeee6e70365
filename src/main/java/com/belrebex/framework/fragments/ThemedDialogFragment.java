/*
 * Shows a full-screen loading screen whose look comes from styleResId, which serves as both the
 * dialog theme and the window animations. The window is a panel that takes no touches or focus and
 * keeps the screen on, so touches reach the window behind it. onCreateView fills in the logo and
 * background from the theme's loadingScreenAttrs, and falls back to the layout and the window
 * colour when an entry is missing.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belrebex.framework.R;
import com.belrebex.framework.StyleableAttributes;

public final class ThemedDialogFragment extends ImmersiveDialogFragment {
    // Members
    public int styleResId;

    // DialogFragment interface
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        // A styleResId of 0 gives the Dialog the context's default dialog theme.
        Dialog dialog = new Dialog(getActivity(), styleResId);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
            window.setBackgroundDrawableResource(R.color.loading_screen_background);

            final int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
                              WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                              WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                              WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            // A mask equal to the flags sets all five of them and leaves the other flags alone.
            window.setFlags(flags, flags);
        }

        return dialog;
    }

    // Fragment interface
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.feral_loading_screen, container, false);

        // Index 0 is the background and 1 the logo, following the order in loadingScreenAttrs; recycled once
        // both are read.
        TypedArray attributes = getDialog().getContext().obtainStyledAttributes(StyleableAttributes.loadingScreenAttrs);
        Drawable logo = attributes.getDrawable(1);
        Drawable background = attributes.getDrawable(0);
        attributes.recycle();

        if (logo != null) {
            ImageView image = view.findViewById(R.id.dialog_logo);
            image.setImageDrawable(logo);
        }

        if (background != null) {
            view.setBackground(background);
        }

        return view;
    }

    // DialogFragment interface
    @Override
    public final void onStart() {
        // The base onStart sets the immersive flags first, and the animation is then taken from
        // the same style.
        super.onStart();

        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                window.setWindowAnimations(styleResId);
            }
        }
    }
}
