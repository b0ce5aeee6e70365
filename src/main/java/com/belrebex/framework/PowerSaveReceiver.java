/*
 * On each broadcast, reads the current power-save state from PowerManager and stores it in the
 * activity's powerSaveMode. The intent's contents are not used.
 */
package com.belrebex.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Follows the battery saver, whose state getBatteryStatus reports as mLowPowerMode.
 */
public final class PowerSaveReceiver extends BroadcastReceiver {
    public final FeralGameActivity activity;

    public PowerSaveReceiver(FeralGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager the flag is false.
        activity.powerSaveMode = powerManager != null && powerManager.isPowerSaveMode();
    }
}
