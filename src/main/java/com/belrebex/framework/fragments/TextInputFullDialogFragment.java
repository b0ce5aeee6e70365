/*
 * The DialogController setters configure the fragment before it is shown, and onCreateDialog,
 * onCreateView and onStart then apply the stored gravity, input type, length limit and text. While
 * the dialog is shown, every edit goes through onTextChanged, where the activity may rewrite the
 * text, and afterTextChanged writes any rewrite back into the field. On dismiss the activity
 * learns whether the input was confirmed, and the dialog focus taken in onCreateDialog is given
 * back with addDialogFocus(false).
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.R;

// Full text input dialog: the hint above a visible field, with OK and Cancel
public final class TextInputFullDialogFragment extends ImmersiveDialogFragment implements DialogController, TextWatcher, TextView.OnEditorActionListener, View.OnClickListener {

    // Members
    public String hintText;
    public TextView hintView;
    public EditText editText;
    /**
     * Receives every edit and, on dismiss, the end of the input; when null the raw text is kept.
     */
    public FeralGameActivity listener;
    /**
     * The watcher keeps this in step with the field, so getText gives the last edited or rewritten
     * text, even after dismiss.
     */
    public String text;
    public int inputType;
    public int maxLength;
    public int gravity;
    /**
     * True when OK or an editor action closed the dialog; reset on each start.
     */
    public boolean confirmed;

    // DialogController interface
    @Override
    public final void setTag(String tag) {
        // Nothing reads it: the fragment's own tag is the one given to show.
    }

    // DialogController interface
    @Override
    public final void setGravity(int gravity) {
        this.gravity = gravity;

        // An existing window takes it at once; otherwise onCreateDialog applies it.
        final Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setGravity(gravity);
        }
    }

    // DialogController interface
    @Override
    public final void setStyle(int style) {
        // Keeps the current theme and changes only the style, which DialogFragment reads when it
        // creates the dialog.
        setStyle(style, getTheme());
    }

    // DialogController interface
    @Override
    public final void setInputType(int inputType) {
        // Only stored; onStart applies it, so a change made while the dialog is shown takes effect
        // on the next start.
        this.inputType = inputType;
    }

    // DialogController interface
    @Override
    public final void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    // DialogController interface
    @Override
    public final void setText(String text) {
        // Only stored; onStart puts it into the field.
        this.text = text;
    }

    // DialogController interface
    @Override
    public final String getText() {
        return text;
    }

    // TextWatcher interface
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing to do
    }

    // TextWatcher interface
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

        // The activity gets the previous text together with the change: typing 'c' after "ab"
        // passes "ab", s = "abc", start 2, before 0 and count 1.
        if (listener != null) {
            // The activity may rewrite the text; a null result becomes empty.
            text = listener.textInputUpdate(text, s, start, before, count);
        }
        else {
            text = s.toString();
        }

        if (text == null) {
            text = "";
        }
    }

    // TextWatcher interface
    @Override
    public final void afterTextChanged(Editable s) {

        // A rewritten text is written back with the listener detached, so it is not reported
        // again.
        if (!text.contentEquals(s.toString())) {
            // For example, if the activity turned "abc" into "ABC", the field is set to "ABC" and
            // the cursor moves to its end.
            editText.removeTextChangedListener(this);
            editText.setText(text);
            editText.setSelection(editText.getText().length());
            editText.addTextChangedListener(this);
        }
    }

    // EditText.OnEditorActionListener interface
    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Done (or any action but IME_NULL) confirms, as the OK button does.
        if (actionId != EditorInfo.IME_NULL) {
            // Set before dismiss, because onDismiss reads it.
            confirmed = true;
            dismiss();
            return true;
        }

        return false;
    }

    // OnClickListener interface
    @Override
    public final void onClick(View v) {
        // The buttons are tagged "1" (OK) and "2" (Cancel) in the layout.
        confirmed = "1".equals(v.getTag());
        // Any button whose tag is not "1" cancels; either way the dialog closes and onDismiss
        // reports the result.
        dismiss();
    }

    // DialogFragment interface
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), R.style.FeralDialog);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // A gravity of 0 centres the window.
            window.setGravity(gravity != 0 ? gravity : Gravity.CENTER);
            // Asks for the soft keyboard to show whenever the window gets focus.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        ((FeralGameActivity) getActivity()).addDialogFocus(true);

        return dialog;
    }

    // Fragment interface
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.feral_text_input_full, container, false);

        hintView = view.findViewById(R.id.text_input_hint_view);
        MessageDialogFragment.setHtmlText(hintView, hintText);

        editText = view.findViewById(R.id.text_input_edit);
        // OK and Cancel share onClick, which tells them apart by their tags.
        view.findViewById(R.id.text_input_ok).setOnClickListener(this);
        view.findViewById(R.id.text_input_cancel).setOnClickListener(this);

        return view;
    }

    // DialogFragment interface
    @Override
    public final void onStart() {
        super.onStart();

        // 0 keeps the layout's input type; a type without the multi-line flag keeps one line.
        if (inputType != 0) {
            editText.setInputType(inputType);

            if ((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
                editText.setMaxLines(1);
            }
        }

        // 0 or less means no limit.
        if (maxLength > 0) {
            // Replaces any filters set in the layout: with maxLength 16, input stops at 16
            // characters.
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        }

        // A null text becomes empty before it goes into the field, so the watcher and
        // afterTextChanged start from a non-null text.
        if (text == null) {
            text = "";
        }

        // On a restart the watcher is still added: it comes off, so it is added only once.
        editText.removeTextChangedListener(this);
        editText.setText(text);
        editText.requestFocus();
        editText.setSelection(editText.getText().length());
        // Added after setText so the initial text is not reported through onTextChanged.
        editText.addTextChangedListener(this);
        editText.setOnEditorActionListener(this);

        confirmed = false;
    }

    // DialogFragment interface
    @Override
    public final void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);

        // A fragment that a newer request replaced reports nothing: the end belongs to the newer one.
        if (listener != null && listener.textInputDialog != null && listener.textInputDialog.dialogFragment == this) {
            // Reports true only after OK or an editor action; Cancel, the back key or any other
            // dismissal reports false.
            listener.onAndroidTextInputComplete(confirmed);
        }

        // Null once the fragment is detached, and addDialogFocus is then skipped.
        FeralGameActivity feralActivity = (FeralGameActivity) getActivity();
        if (feralActivity != null) {
            feralActivity.addDialogFocus(false);
        }
    }
}
