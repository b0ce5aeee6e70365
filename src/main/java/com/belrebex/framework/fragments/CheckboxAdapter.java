/*
 * Each row is a CheckBox tagged with its position, and onCheckedChanged uses that tag to write a
 * toggle straight into the component's values, so no later step copies the state back. getCount
 * counts labels only, so mValues must be at least as long as mLabels or binding a row throws.
 */
package com.belrebex.framework.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Rows of a ComponentCheckboxes table: one checkbox per label, whose state is kept in the
 * component's mValues at the same index.
 */
public final class CheckboxAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

    /**
     * Only its context is used, to build new CheckBox rows.
     */
    public LayoutInflater layoutInflater;
    public FeralCommonDialog.ComponentCheckboxes component;
    public FeralCommonDialog dialog;

    // Adapter interface
    @Override
    public final int getCount() {
        return component.mLabels.length;
    }

    // Adapter interface
    @Override
    public final Object getItem(int position) {
        return component.mLabels[position];
    }

    // Adapter interface
    @Override
    public final long getItemId(int position) {
        return position;
    }

    // Adapter interface
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only when it is already a CheckBox; any other view is replaced
        // by a new one.
        CheckBox checkBox = (convertView instanceof CheckBox) ? (CheckBox) convertView : new CheckBox(layoutInflater.getContext());

        // The listener is detached while the recycled row is rebound, so binding toggles nothing.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setTag(position);
        checkBox.setText(component.mLabels[position]);
        checkBox.setChecked(component.mValues[position]);
        checkBox.setOnCheckedChangeListener(this);
        return checkBox;
    }

    // OnCheckedChangeListener interface
    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The tag set in getView gives the row index: toggling the row bound at position 2 sets
        // mValues[2].
        component.mValues[(int) button.getTag()] = isChecked;
    }
}
