/*
 * Unlike the hide, it sets the backdrop to startAlpha at once instead of reading its current
 * alpha. startAlpha is a float, so the blend keeps fractions until the final cast.
 */
package com.belrebex.framework.fragments;

import android.animation.ValueAnimator;

/**
 * Slides the overlay's content from where it is to fully open (offset 0) and raises the backdrop
 * alpha from startAlpha to endAlpha along the way. The constructor starts it.
 */
public final class OverlayShowAnimation implements ValueAnimator.AnimatorUpdateListener
{
    /**
     * Shared with OverlayHideAnimation, so both directions take 250 ms.
     */
    public static final long DURATION_MS = 250;

    public final FeralOverlay overlay;
    public final float startAlpha;
    public final int endAlpha;

    public OverlayShowAnimation( FeralOverlay overlay, float startAlpha, int endAlpha ) {
        this.overlay = overlay;
        this.startAlpha = startAlpha;
        this.endAlpha = endAlpha;

        overlay.backgroundDrawable.setAlpha( (int) startAlpha );
        // The listener is cleared so that the end of an earlier hide animation does not act.
        overlay.rootView.animate()
                .translationX( 0.0F )
                .setDuration( DURATION_MS )
                .setUpdateListener( this )
                .setListener( null )
                .start();
    }

    @Override
    public void onAnimationUpdate( ValueAnimator animation ) {
        float fraction = animation.getAnimatedFraction();
        // Linear in the animated fraction: with startAlpha 0 and endAlpha 200, fraction 0.25 gives
        // 50, and the int cast truncates.
        overlay.backgroundDrawable.setAlpha( (int) (startAlpha + (endAlpha - startAlpha) * fraction) );
    }
}
