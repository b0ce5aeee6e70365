/*
 * Builds a message dialog with a title, a message, a footer, an optional custom content view and
 * up to three buttons, and sends each button's choice result to onChoiceSelected. Callers set the
 * text fields and call setChoice and setContentView; these take effect at once if the views exist,
 * and otherwise onCreateView applies them. Each instance registers itself in sInstances under a
 * counter-based id so getInstance can find it again, and dismiss removes it. After each layout,
 * onLayoutChange moves the button row into the scroll area when the text overflows, and
 * updateLayout sets the padding for whichever arrangement is current.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.R;
import com.belrebex.framework.Utilities;

// Standard dialog window with an optional title/footer and up to three choices.
public class MessageDialogFragment extends ImmersiveDialogFragment implements View.OnClickListener, View.OnLayoutChangeListener {

    // Class constants
    private static final int MAX_CHOICES = 3;

    // Static members
    public static final ArrayMap<Integer, MessageDialogFragment> sInstances = new ArrayMap<>();

    // Public members (external interface)
    public int instanceId;
    public String title, message, footerText;

    // Internal members
    public int horizontalPadding, verticalPadding;
    public int bottomAtMoveIn;
    public TextView titleView, messageView, footerView;
    public FrameLayout contentFrame;
    public ScrollView scrollView;
    public ViewGroup buttonContainer;
    public Button[] buttons;
    public View contentView;
    public final DialogChoice[] choices = new DialogChoice[MAX_CHOICES];
    public boolean inScrollView = false;

    // DialogFragment interface
    public MessageDialogFragment() {
        // Ids come from a counter shared through Utilities, so each new dialog gets a new key in
        // sInstances.
        instanceId = ++Utilities.sharedCounter;
        // -1 marks that the buttons have not yet been moved into the scroll area.
        bottomAtMoveIn = -1;
        sInstances.put(instanceId, this);
    }

    // DialogFragment interface
    @Override
    public final void dismiss() {
        // The instance is unregistered before the base dismiss runs; that dismiss takes a
        // still-queued dialog off the pending list instead of closing it.
        sInstances.remove(instanceId);
        super.dismiss();
    }

    // Public interface
    public static MessageDialogFragment getInstance(int instanceId) {
        return sInstances.containsKey(instanceId) ? sInstances.get(instanceId) : null;
    }

    // Public interface
    public final void setChoice(int order, int labelResId, int result, String label) {

        // order is 1-based, from 1 to 3. A choice needs either a label resource or a non-empty
        // label; otherwise the call is ignored.
        if ((order - 1) < 0 || (order - 1) >= choices.length ||
            (labelResId == 0 && (label == null || label.isEmpty()))) {
            return;
        }

        final DialogChoice newChoice = new DialogChoice();
        newChoice.enabled = true;
        newChoice.label = label;
        newChoice.labelResId = labelResId;
        newChoice.result = result;

        // For example, order 2 goes to choices[1] and replaces any earlier choice in that slot.
        choices[order - 1] = newChoice;

        // Once the views exist the button is updated directly; before that, onCreateView picks the
        // choice up from the array.
        if (buttons != null && buttons.length >= (order - 1)) {
            // A label string takes priority over the resource id.
            buttons[order - 1].setText(label != null ? label : buttons[order - 1].getResources().getString(labelResId));
            buttons[order - 1].setEnabled(true);
            buttons[order - 1].setVisibility(View.VISIBLE);
            buttons[order - 1].setOnClickListener(this);
        }
    }

    // Public interface
    public final void setContentView(View view) {

        contentView = view;

        if (contentFrame != null) {

            // Only one content view is held: a new one replaces the old, and null hides the frame.
            contentFrame.removeAllViews();

            if (contentView != null) {
                contentFrame.addView(contentView);
                contentFrame.setVisibility(View.VISIBLE);
            }
            else {
                contentFrame.setVisibility(View.GONE);
            }

            updateLayout();
        }
    }

    // Shared code to manage text padding/spacing
    public void updateLayout() {

        if (scrollView == null) {
            return;
        }

        final boolean hasMessage = (messageView != null && messageView.getVisibility() == View.VISIBLE);
        final boolean hasFooter = (footerView != null && footerView.getVisibility() == View.VISIBLE);
        final boolean hasContent = (contentFrame != null && contentFrame.getVisibility() == View.VISIBLE);

        final boolean hideScrollView = !hasMessage && !hasFooter && contentView == null;
        scrollView.setVisibility(hideScrollView ? View.GONE : View.VISIBLE);

        final int sidePadding = horizontalPadding;
        // While the buttons sit outside the scroll area, vertical padding equals horizontal
        // padding. For example, with 24 px sides and 16 px vertical, 24 is used outside and 16
        // inside.
        final int verticalPadding = inScrollView ? this.verticalPadding : sidePadding;

        if (hasFooter) {
            final int top = verticalPadding;
            // The footer gets bottom padding only when content or the moved buttons follow it; a
            // footer alone with the buttons outside gets top 24 and bottom 0.
            final int bottom = (hasContent || inScrollView) ? verticalPadding : 0;
            footerView.setPadding(sidePadding, top, sidePadding, bottom);
        }

        if (hasContent) {
            // Content directly under a footer takes no top padding, because the footer's bottom
            // padding already separates them.
            final int top = hasFooter ? 0 : verticalPadding;
            final int bottom = inScrollView ? verticalPadding : 0;
            contentFrame.setPadding(sidePadding, top, sidePadding, bottom);
        }

        // Bottom padding for the scroll content only while the buttons sit outside it
        final LinearLayout container = (LinearLayout) scrollView.getChildAt(0);
        if (container != null) {
            container.setPadding(0, 0, 0, inScrollView ? 0 : sidePadding);
        }
    }

    // Fragment interface
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // The dimensions come back in pixels and are truncated to int.
        horizontalPadding = (int) getResources().getDimension(R.dimen.message_dialog_padding_horizontal);
        verticalPadding = (int) getResources().getDimension(R.dimen.message_dialog_padding_vertical);
    }

    // OnClickListener interface
    @Override
    public final void onClick(View v) {

        if (!(v instanceof Button)) {
            return;
        }

        // onCreateView turned the tag from its layout String into an Integer order, and this cast
        // depends on that.
        final int order = (int)v.getTag();
        if (order > 0 && order <= choices.length) {
            // The base onChoiceSelected dismisses the dialog; a subclass can override it to act on
            // the result.
            onChoiceSelected(order, choices[order - 1].result);
        }
    }

    // DialogFragment interface
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int theme = wideLayout ? R.style.FeralDialog_Wide : R.style.FeralDialog;
        Dialog dialog = new Dialog(getActivity(), theme);

        Window window = dialog.getWindow();
        if (window != null) {
            int gravity = Gravity.CENTER;
            // Wide dialogs fill both directions around the centre, and the others fill only
            // vertically.
            gravity |= (wideLayout) ? Gravity.FILL : Gravity.FILL_VERTICAL;
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(gravity);
        }

        ((FeralGameActivity) getActivity()).addDialogFocus(true);

        return dialog;
    }

    // Fragment interface
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.feral_message_dialog, container, false);

        scrollView = view.findViewById(R.id.message_dialog_scroll_view);
        buttonContainer = view.findViewById(R.id.dialog_button_container);
        titleView = view.findViewById(R.id.dialog_title);
        messageView = view.findViewById(R.id.dialog_message);
        footerView = view.findViewById(R.id.dialog_footer_text);
        contentFrame = view.findViewById(R.id.dialog_content_frame);

        if (titleView != null) {
            setHtmlText(titleView, title);
        }

        if (messageView != null) {
            setHtmlText(messageView, message);
        }

        if (footerView != null) {
            setHtmlText(footerView, footerText);
            updateLayout();
        }

        // Applies any content view given before the views existed; if there is none, the frame is
        // hidden.
        setContentView(contentView);

        if (buttonContainer != null) {

            // A slot stays null when no button in the layout carries that order.
            buttons = new Button[MAX_CHOICES];
            final int count = buttonContainer.getChildCount();
            for (int index = 0; index < count; ++index) {
                View child = buttonContainer.getChildAt(index);
                if (!(child instanceof Button)) {
                    continue;
                }

                Button button = (Button) child;
                boolean enabled = false;

                // Each button's layout tag must be a numeric string, or parseInt throws.
                final int order = Integer.parseInt((String) button.getTag());
                if (order > 0 && order <= choices.length) {

                    button.setTag(order);

                    DialogChoice choice = choices[order - 1];
                    if (choice != null) {

                        final String text = (choice.label != null) ? choice.label :
                                getActivity().getResources().getString(choice.labelResId);

                        enabled = true;
                        button.setText(text);
                        button.setEnabled(choice.enabled);
                        button.setVisibility(View.VISIBLE);
                        button.setOnClickListener(this);
                    }

                    buttons[order - 1] = button;
                }

                // Buttons without a choice, or with an order outside 1 to 3, are blanked, disabled
                // and removed from the layout.
                if (!enabled) {
                    button.setText(null);
                    button.setEnabled(false);
                    button.setVisibility(View.GONE);
                }
            }
        }

        // On each layout this checks again whether the buttons belong inside the scroll area.
        scrollView.addOnLayoutChangeListener(this);

        return view;
    }

    // Fragment interface
    @Override
    public final void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);

        FeralGameActivity feralActivity = (FeralGameActivity) getActivity();
        if (feralActivity != null) {
            // This balances the addDialogFocus(true) call made when the dialog was created.
            feralActivity.addDialogFocus(false);
        }
    }

    // OnLayoutChangeListener
    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        final int scrollViewHeight = scrollView.getHeight();
        final int innerHeight = scrollView.getChildAt(0).getHeight();
        final int maxHeight = (int) getActivity().getResources().getDimension(R.dimen.message_dialog_max_height);

        // The buttons move in only when the content overflows while the scroll view is still below
        // its maximum height. For example, a scroll view of 300 with inner 500 and max 400 moves
        // them in, but a scroll view of 400 does not.
        if (scrollViewHeight < innerHeight && scrollViewHeight < maxHeight) {

            // Move buttons into the text view (scroll area) so they scroll with the message text
            if (buttonContainer.getTag() == null) {

                // The bottom recorded here becomes the oldBottom of the relayout that the move
                // itself triggers. The else branch checks it, so that pass does not move the
                // buttons straight back out.
                bottomAtMoveIn = bottom;

                ViewGroup parent = (ViewGroup) buttonContainer.getParent();
                ViewGroup inner = (ViewGroup) scrollView.getChildAt(0);

                if (parent != null && inner != null) {

                    // While the buttons are moved in, the container's tag holds its original
                    // parent; null means it is in its normal place.
                    buttonContainer.setTag(parent);
                    parent.removeView(buttonContainer);
                    inner.addView(buttonContainer);

                    inScrollView = true;
                    updateLayout();
                }
            }
        }
        else if (oldBottom != bottomAtMoveIn && buttonContainer.getTag() != null) {

            // Move buttons back out of the scroll area
            ViewGroup parent = (ViewGroup) buttonContainer.getTag();
            ViewGroup inner = (ViewGroup) scrollView.getChildAt(0);

            if (parent != null && inner != null) {

                buttonContainer.setTag(null);
                inner.removeView(buttonContainer);
                // addView appends, so the buttons return as the last child of their original
                // parent.
                parent.addView(buttonContainer);

                inScrollView = false;
                updateLayout();
            }
        }
    }

    // DialogFragment interface
    @Override
    public void onStart() {
        super.onStart();

        final Window window = getDialog().getWindow();
        if (window != null) {
            // The dialog theme ids are reused as the window animation styles.
            int animationId = wideLayout ? R.style.FeralDialog_Wide : R.style.FeralDialog;
            window.setWindowAnimations(animationId);
        }

        // Each start shows the top of the scroll content.
        scrollView.scrollTo(0, 0);
    }

    // Internal helper
    public static void setHtmlText(TextView view, String htmlText) {

        if (htmlText != null && !htmlText.isEmpty()) {

            // We pre-process the text into HTML but Android refuses to have newlines as anything
            // but spaces, so we do a direct replacement.
            String html = htmlText.trim();
            // For example, "A\nB" becomes "A<br/>B", which fromHtml turns back into a line break.
            html = html.replace("\n", "<br/>");

            // toString keeps only the plain text: tags and entities are resolved, and any styling
            // from the markup is dropped.
            view.setText(Html.fromHtml(html).toString());
            view.setVisibility(View.VISIBLE);
        }
        else {
            // Null or empty text hides the view, and updateLayout then treats it as absent.
            view.setText(null);
            view.setVisibility(View.GONE);
        }
    }
}
