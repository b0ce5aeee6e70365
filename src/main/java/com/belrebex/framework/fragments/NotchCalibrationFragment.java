/*
 * Every touch moves the marker and keeps its position in offset. The confirm click reads offset,
 * so the value sent is where the finger last was, or 0 if the view was never touched. Confirming
 * is the only way out that reports anything.
 */
package com.belrebex.framework.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belrebex.framework.R;

/**
 * Full-screen calibration: the user drags the marker of a FeralNotchCalibrationView to the edge of
 * the notch and confirms. The marker's distance from the left edge, in pixels, goes to the callback
 * as the notch size, followed by the confirmation.
 */
public final class NotchCalibrationFragment extends ImmersiveDialogFragment implements View.OnTouchListener, View.OnClickListener {
    public NotchCalibrationCallback callback;
    public FeralNotchCalibrationView calibrationView;
    /**
     * The last marker position in view pixels; 0 until the first touch.
     */
    public int offset;

    public NotchCalibrationFragment() {
        // No frame, so the view's x coordinates are the screen's.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_NoActionBar_Fullscreen);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.feral_notch_calibration, container, false);
        calibrationView = view.findViewById(R.id.notch_calibration_view);
        calibrationView.setOnTouchListener(this);
        view.findViewById(R.id.notch_calibration_confirm).setOnClickListener(this);
        // Runs once the view is attached and laid out, so that it has its width.
        calibrationView.post(new DeferredTask(this, DeferredTask.TASK_REVEAL_NOTCH));
        return view;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // The marker follows the finger and stays inside the view.
        offset = Math.max(0, Math.min((int) event.getX(), v.getWidth()));
        // offset was clamped to 0 through the width: on a 1080 px wide view, a touch at x = 1200
        // gives 1080 and a touch at x = -15 gives 0.
        calibrationView.notchX = offset;
        calibrationView.invalidate();
        // Returning true takes the whole gesture, so move events keep arriving and the marker
        // follows the drag.
        return true;
    }

    @Override
    public final void onClick(View v) {
        callback.setNotchSizeOverride(offset);
        callback.doPerformNotchCalibration(v);
        dismiss();
    }
}
