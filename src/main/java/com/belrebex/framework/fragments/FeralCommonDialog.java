/*
 * Builds and runs a message dialog whose body is a list of components: spinner, progress bar, text
 * message, text field and checkbox table. create stores the title, message, footer and up to three
 * choice buttons, asks each component for its view, wraps several views in a vertical layout and
 * shows the fragment. When the user picks a choice, onChoiceSelected reads every component's
 * return value in order and submits a DialogCompletion to a TaskExecutor. The submitting flag
 * blocks repeat selections while that happens. updateProgress changes a progress bar by its rank
 * among progress components while the dialog is on screen.
 */
package com.belrebex.framework.fragments;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.R;
import com.belrebex.framework.SanitizingInputFilter;
import com.belrebex.framework.TaskExecutor;
import com.google.android.gms.common.annotation.KeepName;

import java.util.ArrayList;

@KeepName
public class FeralCommonDialog extends MessageDialogFragment
{
    /**
     * Passed as the flags argument of setChoice. No button gets extra behaviour.
     */
    private static final int NO_FLAGS = 0;

    /**
     * Drop-down choice. Its return value is the selected index.
     */
    @Keep
    public static class ComponentSpinner extends Component {

        public ComponentSpinner() { mType = 4; }

        @Keep @KeepName
        public String mID;

        @KeepName
        public String mLabel;

        private android.widget.ArrayAdapter<String> mAdapter;
        private android.widget.Spinner mSpinner;

        @KeepName
        public String[] mOptions;

        @KeepName
        public int mValue;

        @Override
        public View CreateView( LayoutInflater layoutInflater, ViewGroup container, FeralCommonDialog dialog, Activity activity, boolean isLastComponent ) {

            View content = layoutInflater.inflate( R.layout.feral_common_dialog_spinner, container, false );
            // With no options, the layout is returned without binding a spinner or setting the
            // title, and GetReturnValue answers mValue.
            if ( mOptions.length > 0 ) {
                mSpinner = content.findViewById( R.id.spinner );
                mAdapter = new android.widget.ArrayAdapter<>( activity, android.R.layout.simple_spinner_item, mOptions );
                mAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
                mSpinner.setAdapter( mAdapter );
                // Index 0 is already the spinner's default selection, so only a nonzero mValue
                // needs to be applied.
                if ( mValue != 0 )
                    mSpinner.setSelection( mValue );

                android.widget.TextView spinnerTitle = content.findViewById( R.id.spinner_title );
                if ( mLabel != null && mLabel.length() > 0 ) {
                    spinnerTitle.setVisibility( View.VISIBLE );
                    spinnerTitle.setText(mLabel);
                } else {
                    spinnerTitle.setVisibility( View.GONE );
                }
            }

            return content;
        }

        /**
         * Before CreateView has bound a spinner, or when there were no options, this returns the
         * stored mValue.
         */
        @Override
        public Object GetReturnValue() { return mSpinner != null ? mSpinner.getSelectedItemPosition() : mValue; }
    }

    /**
     * Progress bar with an optional title and explanation. It returns no value when the dialog
     * completes.
     */
    @Keep
    public static class ComponentProgressBar extends Component {

        public ComponentProgressBar() { mType = 1; }

        /**
         * Fraction from 0 to 1 of the bar's maximum. Any negative value makes the bar
         * indeterminate.
         */
        @KeepName
        public float mPercent;

        @KeepName
        public String mTitle;

        @KeepName
        public String mExplanation;

        private ProgressBar mProgressBar;
        private TextView mTitleTextView;
        private TextView mExplanationTextView;

        @Override
        public View CreateView( LayoutInflater layoutInflater, ViewGroup container, FeralCommonDialog dialog, Activity activity, boolean isLastComponent ) {
            View content = layoutInflater.inflate( R.layout.feral_common_dialog_progress_bar, container, false );
            mProgressBar = content.findViewById( R.id.progress_bar );
            mTitleTextView = content.findViewById( R.id.progress_title );
            mExplanationTextView = content.findViewById( R.id.progress_explanation );
            // The last component sits at the bottom of the dialog, so its bar loses its padding.
            if ( isLastComponent )
                mProgressBar.setPadding(0, 0, 0, 0);

            Update();
            return content;
        }

        @Override
        public Object GetReturnValue() {
            return null;
        }

        /**
         * Writes the current fields into the views. It needs the views that CreateView binds, so
         * it must not be called before CreateView has run.
         */
        public void Update() {
            if ( mPercent >= 0.0f ) {
                mProgressBar.setIndeterminate( false );
                // Scales the fraction by the bar's maximum. For example, with a maximum of 100, a
                // fraction of 0.42 gives progress 42, and the cast truncates any remainder.
                mProgressBar.setProgress( (int)(mPercent * mProgressBar.getMax()) );
            } else {
                mProgressBar.setIndeterminate( true );
            }

            // A null or empty title clears the text and removes the view from layout, so it takes
            // up no space.
            if ( mTitle != null && !mTitle.isEmpty() ) {
                mTitleTextView.setText( mTitle );
                mTitleTextView.setVisibility( View.VISIBLE );
            } else {
                mTitleTextView.setText( null );
                mTitleTextView.setVisibility( View.GONE );
            }

            if ( mExplanation != null && !mExplanation.isEmpty() ) {
                mExplanationTextView.setText( mExplanation );
                mExplanationTextView.setVisibility( View.VISIBLE );
            } else {
                mExplanationTextView.setText( null );
                mExplanationTextView.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Read-only title and message. An empty part is hidden.
     */
    @Keep
    public static class ComponentTextMessage extends Component {

        public ComponentTextMessage() { mType = 5; }

        @KeepName
        String mTitle;

        @KeepName
        String mMessage;

        @Override
        public View CreateView( LayoutInflater layoutInflater, ViewGroup container, FeralCommonDialog dialog, Activity activity, boolean isLastComponent ) {

            View root = layoutInflater.inflate(R.layout.feral_common_dialog_text_message, container, false);
            TextView titleTextView = root.findViewById(R.id.text_message_title);

            titleTextView.setText( mTitle );
            if ( (mTitle == null) || mTitle.isEmpty() )
                titleTextView.setVisibility( View.GONE );

            TextView textView = root.findViewById(R.id.text_message_text);

            textView.setText( mMessage );
            if ( (mMessage == null) ||mMessage.isEmpty() )
                textView.setVisibility( View.GONE );

            return root;
        }

        @Override
        public Object GetReturnValue() { return null; }
    }

    /**
     * Single-line or multi-line text entry. Its input type comes from KeyboardInputTypes, based on
     * mKeyboardMode and mKeyboardFlags.
     */
    @Keep
    public static class ComponentText extends Component {

        /**
         * Mode 1 is not a case in toInputType, so by default the field gets plain text with
         * sentence capitalisation.
         */
        public ComponentText() {
            mType = 3;
            mKeyboardMode = 1;
            mKeyboardFlags = 0;
            mEditText = null;
        }

        @KeepName
        public int mKeyboardFlags;

        @KeepName
        public int mKeyboardMode;

        @KeepName
        public String mValue;

        @KeepName
        public String mHint;

        @KeepName
        public String mLabel;

        EditText mEditText;

        @Override
        public View CreateView( LayoutInflater layoutInflater, ViewGroup container, FeralCommonDialog dialog, Activity activity, boolean isLastComponent ) {

            View root = layoutInflater.inflate(R.layout.feral_common_dialog_text, container, false);
            boolean hasLabel = mLabel != null && !mLabel.isEmpty();

            TextView title = root.findViewById(R.id.control_title);
            title.setText( mLabel );
            title.setVisibility( hasLabel ? View.VISIBLE : View.GONE );

            EditText editText = root.findViewById(R.id.control_text);
            editText.setHint( mHint );
            editText.setText( mValue );

            int inputType = KeyboardInputTypes.toInputType( mKeyboardMode, mKeyboardFlags);
            editText.setInputType( inputType );

            // Flag bit 1 turns off select-all-on-focus. Without it, any typing replaces the preset
            // value.
            boolean selectAll = (mKeyboardFlags & 1) == 0;
            int imeOptions = editText.getImeOptions() | EditorInfo.IME_ACTION_NEXT;
            // With bit 1 set, IME_FLAG_NO_FULLSCREEN is cleared, so the keyboard may open its
            // fullscreen editor.
            if ( !selectAll)
                imeOptions &= ~EditorInfo.IME_FLAG_NO_FULLSCREEN;

            editText.setImeOptions( imeOptions );
            editText.setSelectAllOnFocus( selectAll );

            // Mode 5 maps to the email-address type, and in that mode the cursor is hidden.
            if ( mKeyboardMode == 5 )
                editText.setCursorVisible( false );

            // setFilters replaces any filters already on the field, so SanitizingInputFilter is
            // the only one.
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new SanitizingInputFilter( inputType );
            editText.setFilters( filters );

            mEditText = editText;

            return root;
        }

        /**
         * Copies the edited text back into mValue. A call made after the view is gone then returns
         * the last text read, or the preset text if no view was ever bound.
         */
        @Override
        public Object GetReturnValue() {
            if ( mEditText != null )
                mValue = mEditText.getText().toString();

            return mValue;
        }
    }

    /**
     * Table of checkboxes. Its return value is the mValues array itself, not a copy.
     */
    @Keep
    public static class ComponentCheckboxes extends Component {

        public ComponentCheckboxes() { mType = 2; }

        @KeepName
        public boolean[] mValues;

        @KeepName
        public String[] mIDs;

        @KeepName
        public String[] mLabels;

        @KeepName
        public boolean mTableItemsSingleColumn;

        @KeepName
        public boolean mTableItemsAllowSelection;

        @Override
        public View CreateView( LayoutInflater layoutInflater, ViewGroup container, FeralCommonDialog dialog, Activity activity, boolean isLastComponent ) {
            View content = null;
            // With null or no labels, no view is made, and create leaves this component out of the
            // layout.
            if ( mLabels != null && mLabels.length > 0 ) {
                // The table is laid out in a single column only when no entry has an ID. mIDs must
                // have at least as many entries as mLabels.
                boolean isSingleColumn = true;
                for ( int i = 0; i < mLabels.length; i++ ) {
                    boolean hasID = mIDs[i] != null && !mIDs[i].isEmpty();
                    isSingleColumn &= !hasID;
                }

                content = layoutInflater.inflate( R.layout.feral_common_dialog_checkboxes, container, false );
                GridView checkboxTable = content.findViewById( R.id.checkbox_table );

                // mTableItemsSingleColumn forces one column even when IDs are present.
                if ( isSingleColumn || mTableItemsSingleColumn ) {
                    checkboxTable.setNumColumns( 1 );
                }

                checkboxTable.setFocusable( false );

                CheckboxAdapter adapter = new CheckboxAdapter();
                adapter.layoutInflater = layoutInflater;
                adapter.component = this;
                adapter.dialog = dialog;
                checkboxTable.setAdapter( adapter );
            }

            return content;
        }

        @Override
        public Object GetReturnValue() {
            return mValues;
        }
    }

    /**
     * A view factory plus a value reader. CreateView is called once per show; GetReturnValue is
     * called when a choice is made.
     */
    @Keep
    public static abstract class Component {
        public abstract Object GetReturnValue();
        public abstract View CreateView( LayoutInflater layoutInflater, ViewGroup container, FeralCommonDialog dialog, Activity activity, boolean isLastComponent );
        /**
         * Type code set by each subclass constructor: 1 progress, 2 checkboxes, 3 text, 4 spinner,
         * 5 text message. create looks for code 3 to find text fields.
         */
        int mType;
    }

    /**
     * True from the first accepted choice onward; repeat taps are ignored while it stays true.
     */
    public boolean submitting;
    public DialogCallback callback;
    public FeralCommonDialog.Component[] components = null;

    /**
     * Builds, fills and shows a dialog, and returns it. The returned dialog is already showing,
     * but its fragment views are created later.
     */
    public static FeralCommonDialog create(
        int instanceID,
        Activity hostActivity,
        DialogCallback callback,
        String title,
        String message,
        String footer,
        String[] choices,
        int[] buttons,
        Component[] components
    ) {
        FeralCommonDialog dialog = new FeralCommonDialog();

        // A nonzero instanceID re-keys the dialog in sInstances, replacing its entry under the
        // default id. With zero, the default id is kept.
        if (instanceID != 0) {
            sInstances.remove(dialog.instanceId);
            dialog.instanceId = instanceID;
            sInstances.put(instanceID, dialog);
        }

        dialog.title = title;
        if (dialog.titleView != null) {
            setHtmlText(dialog.titleView, title);
        }

        dialog.message = message;
        if (dialog.messageView != null) {
            setHtmlText(dialog.messageView, message);
        }

        dialog.footerText = footer;
        if (dialog.footerView != null) {
            setHtmlText(dialog.footerView, footer);
            dialog.updateLayout();
        }

        // At most three choices, numbered 1 to 3. Empty entries are skipped, and a choice with no
        // matching entry in buttons gets KEYCODE_UNKNOWN. For example, choices {"OK", "",
        // "Cancel"} with buttons {1} give choice 1 with button 1 and choice 3 with
        // KEYCODE_UNKNOWN, and choice 3 only closes the dialog.
        if (choices != null && choices.length > 0) {
            for (int i = 0; i < choices.length && i < 3; i++) {
                if (choices[i] != null && !choices[i].isEmpty()) {
                    dialog.setChoice(
                        i + 1,
                        NO_FLAGS,
                        (buttons != null && buttons.length > i) ? buttons[i] : KeyEvent.KEYCODE_UNKNOWN,
                        choices[i]
                    );
                }
            }
        }

        View content;
        LinearLayout container = new LinearLayout( hostActivity );
        container.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT ) );
        container.setOrientation( LinearLayout.VERTICAL );

        // Only the last text field reached in the loop is kept, so the keyboard action can be
        // changed on that one field.
        EditText lastEditText = null;
        ArrayList<View> views = new ArrayList<>();
        if ( components != null ) {

            LayoutInflater layoutInflater = (LayoutInflater)hostActivity.getSystemService (Context.LAYOUT_INFLATER_SERVICE );
            int componentIndex = 0;
            for ( Component component : components ) {
                // The final component is told it is last, even if a later step drops its view.
                View componentView = component.CreateView( layoutInflater, container, dialog, hostActivity, componentIndex == components.length - 1 );
                if ( componentView != null ) {
                    views.add( componentView );

                    if ( component.mType == 3 ) {
                        lastEditText = componentView.findViewById( R.id.control_text );
                    }
                }
                componentIndex++;
            }
        }

        if ( views.size() > 0 ) {

            // Operator precedence gives (options & ~NEXT) | DONE. NEXT (5) is cleared and DONE (6)
            // is set, so the last field shows Done and the others show Next.
            if ( lastEditText != null )
                lastEditText.setImeOptions( (lastEditText.getImeOptions() & ~EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_ACTION_DONE) );

            // One view is used directly. Two or more are stacked in the vertical container. With
            // no views, no content view is set and only the text and buttons show.
            if ( views.size() > 1 ) {
                content = container;
                for ( View view : views )
                    container.addView( view );
            } else {
                content = views.get( 0 );
            }

            dialog.setContentView( content );
        }

        dialog.callback = callback;
        dialog.components = components;
        // No fragment tag is given.
        dialog.show( hostActivity.getFragmentManager(), null );
        return dialog;
    }

    /**
     * Confirm-style shortcut. The title slot is passed null, the given title and message fill the
     * message and footer slots, and the two buttons carry codes 1 and 2.
     */
    public static void showTwoButtons(
        FeralGameActivity hostActivity,
        DialogCallback callback,
        String title,
        String message,
        String positiveButtonTitle,
        String negativeButtonTitle
    ) {
        // KEYCODE_UNKNOWN is 0, so this dialog is not re-keyed in sInstances.
        FeralCommonDialog.create(
            KeyEvent.KEYCODE_UNKNOWN,
            hostActivity,
            callback,
            null,
            title,
            message,
            new String[] { positiveButtonTitle, negativeButtonTitle },
            new int[] { 1, 2 },
            null
        );
    }

    @Override
    public void onChoiceSelected(int choice, int button)
    {
        // Guards against a second tap while the first one is still being handled.
        if ( !submitting ) {
            submitting = true;

            // With no callback, or a choice that has no button code, the dialog just closes, and
            // submitting is reset so it can be used again.
            if ( callback != null && button != KeyEvent.KEYCODE_UNKNOWN ) {
                Object[] values = null;
                // Values are read here on the calling thread, before the handoff, because the
                // readers touch views. Each value sits at the same index as its component, and
                // values stays null when there are no components.
                if ( components != null && components.length > 0 ) {
                    values = new Object[components.length];
                    for (int i = 0; i < components.length; i++) {
                        values[i] = components[i].GetReturnValue();
                    }
                }

                (new TaskExecutor(null)).submit(new DialogCompletion(this, choice, button, values));
            } else {
                dismiss();
                submitting = false;
            }
        }
    }

    /**
     * componentId counts progress bars only. For example, with components [text, progress,
     * progress], id 1 updates the third entry. An id with no match changes nothing.
     */
    public void updateProgress( String title, String explanation, float percent, int componentId )
    {
        int componentCount = 0;
        for ( int i = 0; i < components.length; i ++ ) {
            Component component = components[i];
            if ( component instanceof ComponentProgressBar ) {
                if ( componentId == componentCount ) {
                    ((ComponentProgressBar)component).mPercent = percent;
                    ((ComponentProgressBar)component).mTitle = title;
                    ((ComponentProgressBar)component).mExplanation = explanation;
                    ((ComponentProgressBar)component).Update();
                }
                // Counts every progress bar, matched or not, so the ids stay positional.
                componentCount++;
            }
        }
    }
}
