/*
 * Reads one boolean from the default shared preferences of the process's current application,
 * which ActivityThread.currentApplication supplies, so callers need no Context of their own.
 */
package org.apkvision.tropico;

import android.app.ActivityThread;
import android.app.Application;
import android.preference.PreferenceManager;

/**
 * Answers whether Google sign-in is on: the "UseGoogleSignIn" preference that FeralGameActivity
 * writes in onCreate (off without a games app id) and in onStartupDialog. Until it is written,
 * sign-in counts as on.
 */
public final class Bridge {
    public static boolean accountEnabled() {
        final Application application = ActivityThread.currentApplication();
        return PreferenceManager.getDefaultSharedPreferences(application).getBoolean("UseGoogleSignIn", true);
    }
}
