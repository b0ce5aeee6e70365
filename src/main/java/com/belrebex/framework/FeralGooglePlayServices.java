/*
 * Reads the OBB directory into obbAvailable and filesReady for the activity. It starts the licence
 * check when the expansion files must be fetched, and wraps GoogleSignIn for the Drive scope.
 * verifyObbFiles runs the check-then-fetch path; checkExpansionFiles only re-reads the directory.
 * isConnected, needsSignIn, checkPermissions and disconnect ask GoogleSignIn for the last
 * signed-in account on every call, so nothing about the account is cached here.
 */
package com.belrebex.framework;

import android.content.Context;

import app.download.LicenseDownloader;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.Scope;

import java.io.File;

import org.apkvision.tropico.Bridge;

/**
 * The game's use of Google Play: the expansion files and their licence check, and the Google
 * account (sign-in through signInHelper, the Drive permission). Connection state is always read
 * from the signed-in account that play-services-auth keeps.
 */
public final class FeralGooglePlayServices {
    // The scope the Drive save sync needs (DriveService checks the same one).
    private static final Scope DRIVE_SCOPE = new Scope("https://www.googleapis.com/auth/drive.file");

    /**
     * Read at each use, so whichever activity was set last gets the permission request, the
     * preferences write and the licence check.
     */
    public FeralGameActivity activeActivity;
    /**
     * The application context, used for lookups that do not depend on which activity is active.
     */
    public final Context context;
    public boolean obbAvailable;
    public boolean filesReady;
    public final SignInHelper signInHelper;
    public FeralGoogleBillingServices billingServices;

    /**
     * hasBilling is not kept: the activity builds the billing services itself when it is true and
     * hands them over through billingServices.
     */
    public FeralGooglePlayServices(final FeralGameActivity activity, final boolean hasBilling) {
        activeActivity = activity;
        context = activity.getApplicationContext();
        signInHelper = new SignInHelper(this);
    }

    // True when the OBB directory holds an expansion file that ObbCoreFilter accepts.
    private static boolean hasObbFiles(final File obbDir) {
        // A missing directory, or one that list cannot read and for which it answers null, counts
        // as holding no files.
        final String[] names = obbDir != null ? obbDir.list(new ObbCoreFilter()) : null;
        return names != null && names.length > 0;
    }

    /**
     * Sets obbAvailable from the OBB directory. Without shared storage there is no OBB directory,
     * nothing to find and nowhere to fetch to, so nothing more happens. When the files are missing
     * they must be fetched: with storage permission the licence check starts at once; without it
     * requestPermission asks (or, once asked and the system would not show the request, opens the
     * settings page), and the answer comes back under request code 2.
     */
    public final void verifyObbFiles() {
        final File obbDir = context.getObbDir();
        obbAvailable = hasObbFiles(obbDir);
        if (!obbAvailable && obbDir != null) {
            if (activeActivity.requestPermission(2, "android.permission.WRITE_EXTERNAL_STORAGE", "RequestedStorage")) {
                startLicenseCheck();
            }
            else {
                // Marks that the player was asked, under the same key given to requestPermission,
                // so a later call can tell a first request from a repeat.
                activeActivity.getPreferences().edit().putBoolean("RequestedStorage", true).apply();
            }
        }
    }

    /**
     * Checks the licence for the active activity; its answer runs ExpansionCheck (TaggedCallback,
     * tag 7).
     */
    public final void startLicenseCheck() {
        // A new downloader for every check. Its activity is set before checkLicense because the
        // answer's ExpansionCheck runs on that activity's UI thread.
        final LicenseDownloader downloader = new LicenseDownloader();
        downloader.activity = activeActivity;
        downloader.checkLicense();
    }

    // Sets filesReady once the expansion files are in the OBB directory.
    public final void checkExpansionFiles() {
        // Never asks for permission or fetches, unlike verifyObbFiles.
        filesReady = hasObbFiles(context.getObbDir());
    }

    public final boolean isConnected() {
        // Any signed-in account counts here, with or without the Drive permission; needsSignIn
        // tests that.
        return GoogleSignIn.getLastSignedInAccount(context) != null;
    }

    // True while no signed-in account holds the Drive permission.
    public final boolean needsSignIn() {
        return !GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(context), DRIVE_SCOPE);
    }

    // Asks the signed-in account for the Drive permission; the answer comes back as result 1002.
    public final void checkPermissions() {
        // The activity is passed, not the context, because the request shows UI and its answer
        // returns through that activity's results.
        GoogleSignIn.requestPermissions(activeActivity, 1002, GoogleSignIn.getLastSignedInAccount(context), DRIVE_SCOPE);
    }

    /**
     * Ends the use of the account. While Google sign-in is on, the account stays signed in for the
     * next start; once it is turned off, a signed-in account is signed out.
     */
    public final void disconnect() {
        if (!Bridge.accountEnabled() && isConnected()) {
            // The sign-out is started and not awaited.
            GoogleSignIn.getClient(context, SignInHelper.SIGN_IN_OPTIONS).signOut();
        }
    }
}
