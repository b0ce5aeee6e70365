/*
 * Stores each battery broadcast on the activity and parses nothing. Whoever reads
 * batteryStatusIntent pulls the fields it needs, and each delivery replaces the one before.
 */
package com.belrebex.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the latest sticky battery broadcast, which getBatteryStatus reads.
 */
public final class ActivityIntentReceiver extends BroadcastReceiver {
    public final FeralGameActivity activity;

    public ActivityIntentReceiver(FeralGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        activity.batteryStatusIntent = intent;
    }
}
