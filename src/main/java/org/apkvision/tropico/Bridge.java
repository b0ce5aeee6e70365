package org.apkvision.tropico;

import android.app.ActivityThread;
import android.app.Application;
import android.preference.PreferenceManager;

/**
 * Answers whether Google sign-in is on: the "UseGoogleSignIn" preference that FeralGameActivity
 * writes in onCreate (off without a games app id) and in onStartupDialog. Until it is written,
 * sign-in counts as on. Without an application there are no preferences, and it counts as off.
 */
public final class Bridge {
    private Bridge() {
    }

    public static boolean accountEnabled() {
        final Application application = ActivityThread.currentApplication();
        if (application == null) {
            return false;
        }
        return PreferenceManager.getDefaultSharedPreferences(application).getBoolean("UseGoogleSignIn", true);
    }
}
