/*
 * The int is a pixel offset from the left edge, and the View passed on is the confirm button that
 * was clicked.
 */
package com.belrebex.framework.fragments;

import android.view.View;

/**
 * Receives the outcome of NotchCalibrationFragment: the notch size the user marked, then the
 * confirmation that calibration is done.
 */
public interface NotchCalibrationCallback {
    void setNotchSizeOverride(int style);

    void doPerformNotchCalibration(View view);
}
