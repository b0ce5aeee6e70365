/*
 * Plain mutable holder with no behaviour; its fields stay false, null and 0 until something sets
 * them.
 */
package com.belrebex.framework.fragments;

/**
 * One button of a MessageDialogFragment: its label (or label resource) and the result it reports.
 */
public final class DialogChoice {

    public boolean enabled;
    public String label;
    public int labelResId;
    public int result;
}
