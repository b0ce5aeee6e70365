/*
 * Asks for a user name and a second value, then starts a network login through the owning
 * NetLoginDialogFragment when the dialog closes after Login was pressed. onCreateDialog builds the
 * AlertDialog and attaches this as the text watcher. onStart fetches the positive button and sets
 * its first state, and afterTextChanged then keeps it enabled only while both fields hold text.
 * onClick records a positive press in confirmed, and onDismiss reads the fields and hands them to
 * the owner's login listener.
 */
package com.belrebex.framework.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.belrebex.framework.R;

// User/token input dialog
public final class CredentialsDialogFragment extends ImmersiveDialogFragment implements DialogInterface.OnClickListener, TextWatcher {

    // Members
    public NetLoginDialogFragment owner;
    public EditText nameField, valueField;
    public boolean confirmed;
    public Button positiveButton;
    public String initialText;

    // TextWatcher interface
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing to do
    }

    // TextWatcher interface
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing to do
    }

    // TextWatcher interface
    @Override
    public final void afterTextChanged(Editable s) {
        // Enable/disable the OK button depending on the field states
        String nameText = nameField.getText().toString();
        String valueText = valueField.getText().toString();
        // Whitespace counts as text here, so a name made of a single space is enough to enable the
        // button.
        boolean enabled = (!nameText.isEmpty() && !valueText.isEmpty());
        positiveButton.setEnabled(enabled);
    }

    // OnClickListener interface
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Cancel leaves confirmed false, so closing the dialog that way starts no login.
            confirmed = true;
        }
    }

    // DialogFragment interface
    @Override
    public final void onDismiss(DialogInterface dialog) {

        // loginRequested, set below, stops a second dismissal from sending a second login, and an
        // owner that is finishing gets no login at all.
        if (owner != null && confirmed && !owner.finishing && !owner.loginRequested) {
            // The name is kept on the owner as well as sent, so it is still there after this
            // dialog is gone.
            String userName = owner.userName = nameField.getText().toString();
            owner.loginListener.feralNetLogin(userName, valueField.getText().toString());
            owner.loginRequested = true;
            owner.setLoginState(NetLoginDialogFragment.LOGIN_STATE_LOGGING_IN);
        }

        super.onDismiss(dialog);
    }

    // DialogFragment interface
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        final View contentView = getActivity().getLayoutInflater().inflate(R.layout.feral_credentials_dialog, null);
        nameField = contentView.findViewById(R.id.credential_name_text);
        valueField = contentView.findViewById(R.id.credential_value_text);

        // Handle retry
        confirmed = false;
        // On a retry the previous name is filled in, and the value field is not prefilled.
        if (initialText != null && !initialText.isEmpty()) {
            nameField.setText(this.initialText);
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(contentView)
                .setPositiveButton(R.string.credentials_login, this)
                .setNegativeButton(R.string.credentials_cancel, this)
                .create();

        // Taps outside do not close it, and the base onCreate makes it non-cancelable, so it ends
        // through the two buttons, which both dismiss an AlertDialog.
        dialog.setCanceledOnTouchOutside(false);

        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                                               View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                               View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                               View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                               View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                               View.SYSTEM_UI_FLAG_IMMERSIVE);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // The watchers are added after the prefill because positiveButton stays null until
        // onStart, and afterTextChanged would dereference it.
        nameField.addTextChangedListener(this);
        valueField.addTextChangedListener(this);

        return dialog;
    }

    // DialogFragment interface
    @Override
    public final void onStart() {
        // An AlertDialog's buttons exist only once it is shown, and by the time onStart runs it
        // has been shown.
        super.onStart();

        // Direct manipulation required for an AlertDialog
        positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        // Enabled only while both fields hold text, so it is off with just a prefilled name.
        afterTextChanged(valueField.getText());
    }
}
