/*
 * Starts Google sign-in on behalf of the services' active activity. A silent attempt comes first,
 * then optionally the interactive sign-in screen. Every path that ends here reports its result to
 * that activity.
 */
package com.belrebex.framework;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Google sign-in for FeralGooglePlayServices. Every outcome is reported through
 * FeralGameActivity.onGooglePlaySignInResult: the account's id when signed in, (null, false) when
 * sign-in failed. signingIn is set while the sign-in screen (request code 1001) is open.
 */
public final class SignInHelper {
    // The account's id, profile and e-mail (Drive needs the Account that the e-mail gives).
    static final GoogleSignInOptions SIGN_IN_OPTIONS = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();

    public final FeralGooglePlayServices services;
    /**
     * Set only in the sign-in listener. While it is true, startSignIn returns at once.
     */
    public boolean signingIn;

    public SignInHelper(final FeralGooglePlayServices services) {
        this.services = services;
    }

    /**
     * Signs in silently; when that fails, the sign-in screen is opened unless silentOnly is set.
     * Without Play services on the device no account can be had, and sign-in ends as failed at
     * once. While the sign-in screen is open, its 1001 result reports and nothing new starts.
     */
    public final void startSignIn(final boolean silentOnly) {
        // The activity is read once, so the listener reports to the activity that was active when
        // sign-in started.
        final FeralGameActivity activity = services.activeActivity;
        // Returns without calling onGooglePlaySignInResult, so this call reports nothing of its
        // own.
        if (signingIn) {
            return;
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(services.context) != ConnectionResult.SUCCESS) {
            activity.onGooglePlaySignInResult(null, false);
            return;
        }
        final GoogleSignInClient client = GoogleSignIn.getClient(services.context, SIGN_IN_OPTIONS);
        // Added without an executor, the listener runs on the main thread, where
        // startActivityForResult may be called.
        client.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(final Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    onSignedIn(task.getResult());
                }
                else if (silentOnly) {
                    activity.onGooglePlaySignInResult(null, false);
                }
                else {
                    // Set before the screen opens, so a startSignIn made meanwhile returns early.
                    signingIn = true;
                    // The activity receives the screen's result under request code 1001.
                    activity.startActivityForResult(client.getSignInIntent(), 1001);
                }
            }
        });
    }

    public final void onSignedIn(final GoogleSignInAccount account) {
        // Reports the account's id as a success to whichever activity is active when this runs.
        services.activeActivity.onGooglePlaySignInResult(account.getId(), true);
    }
}
