/*
 * The slide and the fade share one property animation on the root view and last DURATION_MS, as
 * the show does. The backdrop fades from the alpha it had when the hide began, not from full.
 */
package com.belrebex.framework.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

/**
 * Slides the overlay's content fully off-screen to the left (offset -screenWidth), fades the
 * backdrop out and then hides the dialog, which reports the overlay closed. The constructor
 * starts it.
 */
public final class OverlayHideAnimation extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener
{
    public final FeralOverlay overlay;
    /**
     * Captured when the hide is built, so a hide that starts mid-fade dims from the current alpha:
     * from 160, the alpha is 80 at fraction 0.5.
     */
    public final int startAlpha;
    /**
     * A show that cancels this animation keeps the dialog: only a hide that ran to its end
     * hides it.
     */
    public boolean cancelled;

    public OverlayHideAnimation( FeralOverlay overlay ) {
        this.overlay = overlay;
        this.startAlpha = overlay.backgroundDrawable.getAlpha();

        overlay.rootView.animate()
                .translationX( -overlay.screenWidth )
                .setDuration( OverlayShowAnimation.DURATION_MS )
                .setUpdateListener( this )
                .setListener( this )
                .start();
    }

    @Override
    public void onAnimationUpdate( ValueAnimator animation ) {
        overlay.backgroundDrawable.setAlpha( (int) (startAlpha * (1.0F - animation.getAnimatedFraction())) );
    }

    @Override
    public void onAnimationCancel( Animator animation ) {
        // An Animator follows a cancel with onAnimationEnd, and this flag makes that end do
        // nothing.
        cancelled = true;
    }

    @Override
    public void onAnimationEnd( Animator animation ) {
        if ( !cancelled )
            overlay.hideDialog();
    }
}
