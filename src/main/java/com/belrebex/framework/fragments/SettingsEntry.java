/*
 * Rows with isHeader set are disabled in the list, so their listener is never run from a click.
 */
package com.belrebex.framework.fragments;

import android.view.View;

/**
 * One row of the settings list: a section header, or an entry that runs listener when clicked.
 * Resource ids of 0 mean none.
 */
public final class SettingsEntry
{
    public boolean isHeader;
    public int titleResId;
    public int summaryResId;
    public int iconResId;
    public String tag;
    public View.OnClickListener listener;
}
