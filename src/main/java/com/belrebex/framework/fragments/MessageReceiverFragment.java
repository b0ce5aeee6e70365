/*
 * Base of the overlay pages. titleResId and overlay are plain public fields with no setter, so
 * they stay 0 and null until something assigns them.
 */
package com.belrebex.framework.fragments;

import android.app.Fragment;

/**
 * A page of the overlay, registered under an int code by FeralGameActivity.addOverlayPage. The
 * overlay shows titleResId as the page title and passes the engine's commands for the page to
 * handleMessage.
 */
public class MessageReceiverFragment extends Fragment
{
    public int titleResId;
    public FeralOverlay overlay;

    /**
     * Answers one command sent through FeralOverlay.sendCommand. A page that takes no commands
     * answers null.
     */
    public Object handleMessage( int command, Object arg )
    {
        return null;
    }
}
