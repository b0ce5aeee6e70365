/*
 * Side overlay dialog holding tab fragments, slid horizontally over the game. Its content is
 * translated from -screenWidth (fully off the left edge) towards 0, and the backdrop's alpha
 * follows the offset. showDialog and hideDialog show or hide the window, switch its focus flags,
 * and tell the host activity whether the game is paused. showTab swaps the visible tab fragment
 * when the overlay is started; otherwise it records the tab so onStart can show it. State is kept
 * in flags: shown, started, gamePaused, tabPending, currentTab and initialOffset.
 */
package com.belrebex.framework.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.OverlayUpdateTask;
import com.belrebex.framework.R;
import com.google.android.gms.common.annotation.KeepName;

@KeepName
public class FeralOverlay extends ImmersiveDialogFragment implements View.OnClickListener, DialogInterface.OnKeyListener
{
    private static final int NO_FLAGS = 0;

    /**
     * Set in onAttach from the fragment's activity and cleared in onDetach. Posting of animation
     * tasks depends on it.
     */
    public FeralGameActivity attachedActivity;
    public FeralGameActivity hostActivity;
    /**
     * Set once show has been requested, so showIfNeeded adds the fragment only once.
     */
    public boolean shown;
    /**
     * True while the overlay window is shown. It ensures the host is told only once in each
     * direction.
     */
    public boolean gamePaused;
    public boolean started;
    public Dialog dialog;

    public ColorDrawable backgroundDrawable;
    public int maxAlpha;
    public View rootView;
    public TextView titleView;

    public int screenWidth;
    /**
     * -1 means no position has been given yet, and onStart then hides the dialog.
     * animatePositionEnd sets it to 0 when called before the view exists.
     */
    public int initialOffset = -1;
    public final ArrayMap<Integer, MessageReceiverFragment> tabs = new ArrayMap<>();
    /**
     * Key into tabs. -1 means no tab is shown.
     */
    public int currentTab = -1;
    public boolean tabPending;

    public FeralOverlay() {
        this.wideLayout = true;
    }

    /**
     * Does nothing until the attached activity has started.
     */
    public static void showIfNeeded( FeralOverlay overlay ) {

        if ( !overlay.shown ) {
            if ( overlay.attachedActivity != null && overlay.attachedActivity.started ) {
                overlay.show( overlay.attachedActivity.getFragmentManager(), "overlay" );
                overlay.shown = true;
            }
        }
    }

    public static void showDialog( FeralOverlay overlay ) {
        if ( !overlay.gamePaused ) {
            overlay.gamePaused = true;
            MessageReceiverFragment fragment = overlay.tabs.get(Integer.valueOf( overlay.currentTab ));
            if ( fragment != null )
                fragment.setUserVisibleHint(true);

            overlay.getDialog().show();

            Window window = overlay.getDialog().getWindow();
            // setFlags(0, mask) clears NOT_FOCUSABLE and ALT_FOCUSABLE_IM, so the open overlay
            // takes key input and the soft keyboard.
            if ( window != null )
                window.setFlags( NO_FLAGS, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            if ( overlay.hostActivity != null )
                overlay.hostActivity.overlayUpdated( true );
        }
    }

    public final void hideDialog() {
        dialog.hide();
        // Sets both flags back, so the hidden window stops taking focus and keyboard input.
        dialog.getWindow().setFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM );

        Fragment fragment = tabs.get(Integer.valueOf( currentTab ));
        if ( fragment != null )
            fragment.setUserVisibleHint( false );

        // The host is told the game has resumed only when showDialog had paused it.
        if ( gamePaused ) {
            gamePaused = false;
            if ( hostActivity != null )
                hostActivity.overlayUpdated( false );
        }
    }

    @Keep
    public void animateOpen( boolean open ) {
        if ( attachedActivity != null )
            attachedActivity.runOnUiThread( new OverlayUpdateTask( this, 1, open ) );
    }

    @Keep
    public void animatePosition( int posInPixels ) {
        if ( attachedActivity != null )
            attachedActivity.runOnUiThread( new com.belrebex.framework.IntDispatchTask( this, posInPixels, 3 ) );
    }

    /**
     * Called when a drag ends at posInPixels. The overlay opens when the drag is released at or
     * past the middle of the screen. For example, with screenWidth 1080, position 540 or more
     * opens it and 539 closes it.
     */
    @Keep
    public void animatePositionEnd( int posInPixels ) {
        if ( rootView != null )
            animateOpen( posInPixels >= (screenWidth / 2) );
        else
            initialOffset = 0;
    }

    /**
     * The primary tab is the one stored under key 1.
     */
    public final MessageReceiverFragment getPrimaryTab() {
        return this.tabs.get(1);
    }

    /**
     * Moves the content and fades the backdrop. Alpha is maxAlpha × min((w + offset) / w, 1). For
     * example, with w 1000, offset -250 and maxAlpha 200, that is 0.75 × 200 = 150. Offset -1000
     * gives 0, and offset 0 or more gives 200.
     */
    public final void applyOffset(float offsetX) {
        this.rootView.setTranslationX(offsetX);
        int screenWidth = this.screenWidth;
        float scale = Math.min((screenWidth + offsetX) / (float) screenWidth, 1.0F);
        this.backgroundDrawable.setAlpha((int) (maxAlpha * scale));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.attachedActivity = (FeralGameActivity) this.getActivity();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.dialog_close_button) {
            this.animateOpen(false);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = this.attachedActivity;
        // The dialog is built once and reused on later calls, together with its backdrop and the
        // measured screen width.
        if (this.dialog == null) {
            this.dialog = new Dialog(activity, R.style.AppTheme_Dialogs);

            Resources resources = this.getResources();
            // Backdrop colour of the overlay
            int color = ResourcesCompat.getColor(resources, R.color.overlay_backdrop, null);

            this.backgroundDrawable = new ColorDrawable(color);
            // The backdrop starts fully transparent, and applyOffset raises its alpha as the
            // overlay slides in.
            this.backgroundDrawable.setAlpha(0);

            // The colour resource's own alpha becomes the upper limit for the fade.
            this.maxAlpha = Color.alpha(color);
            Window window = this.dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(this.backgroundDrawable);
            }
            this.dialog.setOnKeyListener(this);

            Point displaySize = new Point();

            // The screen width is read once, when the dialog is first built. It sets both the
            // slide distance and the halfway point used in animatePositionEnd.
            window.getWindowManager().getDefaultDisplay().getSize(displaySize);

            this.screenWidth = displaySize.x;
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.feral_overlay_dialog, container, false);
        this.titleView = this.rootView.findViewById(R.id.overlay_dialog_title);
        this.rootView.findViewById(R.id.dialog_close_button).setOnClickListener(this);

        // On first creation, the tab asked for before (else the first key in the map's order)
        // becomes the visible tab.
        if (savedInstanceState == null && this.tabs.size() > 0) {
            int initialTabKey = this.tabPending && this.tabs.containsKey(this.currentTab) ? this.currentTab : (Integer) this.tabs.keySet().toArray()[0];
            MessageReceiverFragment initialTab = this.tabs.get(initialTabKey);
            if (initialTab != null) {
                this.titleView.setText(this.getResources().getString(initialTab.titleResId));
                this.getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.dialog_overlay_content, initialTab)
                        .commit();
                this.currentTab = initialTabKey;
            }
        }

        // Starts fully off the left edge, moved right by initialOffset when one has been recorded.
        int offset = this.initialOffset >= 0 ? this.initialOffset : 0;
        this.applyOffset(-this.screenWidth + offset);
        return this.rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.attachedActivity = null;
    }

    /**
     * Back closes the overlay and consumes the key. Other keys go on to default handling.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.animateOpen(false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.started = true;
        this.gamePaused = false;
        // With no position recorded, the window stays hidden until showDialog is called.
        if (this.initialOffset == -1) {
            this.hideDialog();
        }

        // Replays a tab requested while stopped. currentTab is reset first so that showTab does
        // not skip it as already showing.
        if (this.tabPending && this.currentTab != -1) {
            int pendingTab = this.currentTab;  // Save the pending tab key
            this.currentTab = -1; // Reset `currentTab` to trigger tab switch in `showTab`
            this.showTab(pendingTab);
        }
    }

    /**
     * Also called by FeralGameActivity.onStop. While stopped, showTab only records the tab.
     */
    @Override
    public void onStop() {
        super.onStop();
        this.started = false;
    }

    /**
     * Passes the command to the fragment stored under tab. It returns null when no fragment is
     * stored under that key.
     */
    @Keep
    public Object sendCommand( int tab, int command, Object arg ) {
        MessageReceiverFragment fragmentFromTab = this.tabs.get( tab );
        return (fragmentFromTab != null) ? fragmentFromTab.handleMessage( command, arg ) : null;
    }

    /**
     * When started, it replaces the content with the tab's fragment using a fade, unless that tab
     * is already current, and it opens the overlay in either case. When stopped, it only records
     * the request for onStart. A key with no fragment changes nothing.
     */
    @Keep
    public void showTab( int tab ) {
        if ( this.started ) {
            if ( tab != this.currentTab ) {
                MessageReceiverFragment newTab = this.tabs.get(tab);
                if (newTab != null) {

                    this.titleView.setText( this.getResources().getString(newTab.titleResId) );
                    this.getChildFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                            .replace(R.id.dialog_overlay_content, newTab)
                            .commit();
                    this.currentTab = tab;
                }
            }

            this.animateOpen(true);
            return;
        }

        // currentTab holds the requested key, even though no fragment is shown yet.
        this.tabPending = true;
        this.currentTab = tab;
    }

    /**
     * Answers tabPending, which becomes true once showTab has been called while the overlay was
     * stopped.
     */
    @Keep
    public boolean isOverlayOpened() {
        return this.tabPending;
    }
}
