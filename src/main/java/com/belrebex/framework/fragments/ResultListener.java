package com.belrebex.framework.fragments;

/**
 * Marker type; ContentDialogFragment casts any listener to FeralGameActivity.
 */
public interface ResultListener {
}
