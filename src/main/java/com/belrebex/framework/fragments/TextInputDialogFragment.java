package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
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

// Our custom text input overlay
public final class TextInputDialogFragment extends DialogFragment implements DialogController, TextWatcher, TextView.OnEditorActionListener {

    // Members
    public EditText editText;
    /**
     * When set, this receives every edit and the finish callback; when null the raw text is kept.
     */
    public FeralGameActivity activity;
    public View rootView;
    public String text;
    public int inputType;
    public boolean singleLine = true;
    public int maxLength;
    /**
     * True only when an editor action closed the dialog; reset after reporting and on each start.
     */
    public boolean submittedByAction;
    /**
     * Window gravity set through setGravity; 0 keeps the dialog's default.
     */
    public int gravity;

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
        setStyle(style, getTheme());
    }

    // DialogController interface
    @Override
    public final void setInputType(int inputType) {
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
    public final void afterTextChanged(Editable s) {

        // Remove single-line input in a separate pass.
        if (s.length() > 0 && singleLine && s.charAt(s.length() - 1) == '\n') {
            // A trailing newline in single-line mode is dropped; the text before it is kept.
            text = s.subSequence(0, s.length() - 1).toString();
        }

        // text differs from the editor when textInputUpdate rewrote it; the listener is detached
        // so writing it back does not re-enter onTextChanged.
        if (!text.contentEquals(s.toString())) {
            editText.removeTextChangedListener(this);
            editText.setText(text);
            editText.setSelection(editText.getText().length());
            editText.addTextChangedListener(this);
        }
    }

    // EditText.OnEditorActionListener interface
    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // In multi-line mode any action except IME_NULL submits; returning false keeps the default
        // handling.
        if (!singleLine && actionId != EditorInfo.IME_NULL) {
            submittedByAction = true;
            dismiss();
        }

        return false;
    }

    // TextWatcher interface
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

        if (activity != null) {
            // The activity may rewrite the text; a null result becomes empty.
            text = activity.textInputUpdate(text, s, start, before, count);
        }
        else {
            text = s.toString();
        }

        if (text == null) {
            text = "";
        }
    }

    // DialogFragment interface
    @Override
    public final void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);

        // A fragment that a newer request replaced reports nothing: the end belongs to the newer one.
        if (activity != null && activity.textInputDialog != null && activity.textInputDialog.dialogFragment == this) {
            // Reported before the flag is reset so the activity sees how input ended.
            activity.onTextInputComplete(submittedByAction);
        }

        submittedByAction = false;

        FeralGameActivity feralActivity = (FeralGameActivity) getActivity();
        if (feralActivity != null) {
            feralActivity.addDialogFocus(false);
        }
    }

    // DialogFragment interface
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new FragmentHostDialog(this,getActivity());

        Window window = dialog.getWindow();
        if (window != null) {
            // Immersive full-screen system UI with the keyboard always shown
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

            // Leave the window transparent as we only want to use IME handling
            window.getAttributes().dimAmount = 0.0f;
            window.getAttributes().alpha = 0.001f;

            if (gravity != 0) {
                window.setGravity(gravity);
            }
        }

        ((FeralGameActivity) getActivity()).addDialogFocus(true);

        return dialog;
    }

    // Fragment interface
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.feral_text_input_dialog, container, false);

        editText = rootView.findViewById(R.id.dialog_text_edit);
        // Focus is requested here and again in onStart after the text is set.
        editText.requestFocus();
        editText.setShowSoftInputOnFocus(true);

        return rootView;
    }

    // DialogFragment interface
    @Override
    public final void onStart() {
        super.onStart();

        // 0 keeps the layout's input type; any type without the multi-line flag limits the field
        // to one line.
        if (inputType != 0) {
            editText.setInputType(inputType);

            if ((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
                editText.setMaxLines(1);
            }
        }

        // 0 or less means no limit; otherwise this replaces any filters from the layout.
        if (maxLength > 0) {
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(maxLength);
            editText.setFilters(filters);
        }

        // afterTextChanged calls text.contentEquals, so text must not be null.
        if (text == null) {
            text = "";
        }

        // On a restart the watcher is still added: it comes off, so it is added only once.
        editText.removeTextChangedListener(this);
        editText.setText(text);
        editText.setEnabled(true);
        editText.requestFocus();
        editText.setSelection(editText.getText().length());
        // Added after setText so the initial text is not reported through onTextChanged.
        editText.addTextChangedListener(this);
        editText.setOnEditorActionListener(this);

        if (singleLine) {
            editText.setImeOptions(editText.getImeOptions() | EditorInfo.IME_ACTION_NONE);
        }

        submittedByAction = false;
    }
}
