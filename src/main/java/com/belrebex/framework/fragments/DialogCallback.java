/*
 * Called by DialogCompletion, which posts the dismissal to the UI thread itself when this answers
 * false.
 */
package com.belrebex.framework.fragments;

/**
 * Receives the choice made in a FeralCommonDialog, with the values of its components. Called off
 * the UI thread; answering false lets the dialog close, true keeps it open.
 */
public interface DialogCallback {

    boolean onDialogComplete(FeralCommonDialog dialog, int choice, int button, Object[] values);
}
