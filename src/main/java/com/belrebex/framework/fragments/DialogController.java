/*
 * Contract for a dialog that can be tagged, aligned, styled and set up as a length-limited text
 * field, then shown through a FragmentManager and dismissed.
 */
package com.belrebex.framework.fragments;

import android.app.FragmentManager;

public interface DialogController {

    void setTag(String tag);
    String getTag();

    void setGravity(int gravity);
    void setStyle(int style);

    String getText();
    void setText(String text);
    void setInputType(int inputType);
    void setMaxLength(int maxLength);

    void dismiss();
    void show(FragmentManager fm, String tag);
}
