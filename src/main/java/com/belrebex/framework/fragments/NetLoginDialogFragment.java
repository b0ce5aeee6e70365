/*
 * setLoginState records the state and its flags from any thread, then showLoginState rebuilds the
 * buttons, the text and the time-out on the UI thread. onCreateView picks the starting state from
 * loginPending and loggedIn. rootView guards all view work: it is null before onCreateView, so a
 * state set earlier is only stored until the view is made. The time-out is one DeferredTask posted
 * on rootView; every redraw and the dismissal remove it, so at most one is pending.
 */
package com.belrebex.framework.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.R;

/**
 * The FeralNet login dialog, opened by the start-up chain (GameActivityTask kind 18) as
 * FeralGameActivity.feralNetDialog. Log in opens a CredentialsDialogFragment whose OK reaches
 * FeralGameActivity.feralNetLogin; the engine answers through onFeralNetLoginResult, which sets
 * the state here. Log out calls FeralGameActivity.logoutFeralNet.
 */
public final class NetLoginDialogFragment extends ImmersiveDialogFragment implements View.OnClickListener
{
    /** Logged out, or a failed login reset: log in can be pressed. */
    public static final int LOGIN_STATE_LOGGED_OUT = 1;
    /**
     * Shows the log out button, with the user name in the text when userName is set.
     */
    public static final int LOGIN_STATE_LOGGED_IN = 2;
    /** Credentials sent, waiting for the engine's answer. */
    public static final int LOGIN_STATE_LOGGING_IN = 3;

    /** The DeferredTask code (any code it has no constant for) that reports a login time-out. */
    static final int TASK_LOGIN_TIMEOUT = 4;
    /**
     * 30000 ms, so 30 s counted from the last redraw in the logging-in state, because every
     * showLoginState call removes the old task and posts a new one.
     */
    static final long LOGIN_TIMEOUT_MS = 30000;

    /** The activity, which FeralNet logins go to. */
    public FeralGameActivity loginListener;
    public String userName;
    public int loginState = LOGIN_STATE_LOGGED_OUT;
    /**
     * Read by onCreateView to choose the starting state; setLoginState sets it when a login starts
     * but does not clear it.
     */
    public boolean loginPending;
    public boolean loggedIn;
    /** Set once credentials are submitted; a failed login clears it, so a retry can submit. */
    public boolean loginRequested;
    /** True while the credentials dialog is open for this dialog. */
    public boolean userEditing;
    /** A successful login closes the dialog. */
    public boolean closeOnLogin = true;
    /** dismiss has been asked for. */
    public boolean closing;
    /** The dialog has gone; credentials confirmed after that are not submitted. */
    public boolean finishing;

    public View rootView;
    public ProgressBar progressBar;
    public TextView statusText;
    public Button loginButton;
    public Button logoutButton;
    public Button cancelButton;
    public DeferredTask timeoutTask;

    /**
     * May be called from the engine's thread: the views follow on the UI thread.
     */
    public final void setLoginState( int state ) {
        // Stored at once, and the posted redraw reads loginState when it runs, so two quick calls
        // both end up showing the later state.
        loginState = state;
        if ( state == LOGIN_STATE_LOGGED_OUT ) {
            loginRequested = false;
        }
        else if ( state == LOGIN_STATE_LOGGING_IN ) {
            // Marks the login as under way for onCreateView and ends the editing state that
            // onClick began.
            loginPending = true;
            userEditing = false;
        }

        // Null once the fragment is detached; the state is then kept but nothing is redrawn.
        Activity activity = getActivity();
        if ( activity != null ) {
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    showLoginState();
                }
            } );
        }
    }

    /**
     * While logging in, only the progress bar shows; a DeferredTask reports a time-out when no
     * answer has come after LOGIN_TIMEOUT_MS.
     */
    public final void showLoginState() {
        if ( rootView == null )
            return;

        // The old time-out goes first. Leaving the logging-in state therefore cancels it, and
        // re-entering that state starts a fresh 30 s.
        if ( timeoutTask != null ) {
            rootView.removeCallbacks( timeoutTask );
            timeoutTask = null;
        }

        final boolean loggingIn = loginState == LOGIN_STATE_LOGGING_IN;
        // INVISIBLE keeps the space of the progress bar and the cancel button, while GONE removes
        // login or logout. In LOGGED_IN, for example, only logout and cancel show.
        progressBar.setVisibility( loggingIn ? View.VISIBLE : View.INVISIBLE );
        cancelButton.setVisibility( loggingIn ? View.INVISIBLE : View.VISIBLE );
        loginButton.setVisibility( loginState == LOGIN_STATE_LOGGED_OUT ? View.VISIBLE : View.GONE );
        logoutButton.setVisibility( loginState == LOGIN_STATE_LOGGED_IN ? View.VISIBLE : View.GONE );

        if ( loggingIn ) {
            statusText.setText( R.string.net_login_logging_in );
            rootView.findViewById( R.id.net_login_background ).setVisibility( View.GONE );
            timeoutTask = new DeferredTask( this, TASK_LOGIN_TIMEOUT );
            rootView.postDelayed( timeoutTask, LOGIN_TIMEOUT_MS );
        }
        else if ( loginState == LOGIN_STATE_LOGGED_IN ) {
            // Without a userName the plain logged-in text is shown instead of the name.
            statusText.setText( userName != null ? getResources().getString( R.string.net_login_logged_in_as, userName ) : getResources().getString( R.string.net_login_logged_in ) );
        }
        else {
            statusText.setText( R.string.net_login_logged_out );
        }
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        // A plain Dialog in the FeralDialog style; its content comes from onCreateView.
        return new Dialog( getActivity(), R.style.FeralDialog );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        rootView = inflater.inflate( R.layout.feral_netlogin_dialog, container, false );
        progressBar = rootView.findViewById( R.id.net_login_progress );
        statusText = rootView.findViewById( R.id.net_login_status );
        loginButton = rootView.findViewById( R.id.net_login_login_button );
        logoutButton = rootView.findViewById( R.id.net_login_logout_button );
        cancelButton = rootView.findViewById( R.id.net_login_cancel_button );
        loginButton.setOnClickListener( this );
        logoutButton.setOnClickListener( this );
        cancelButton.setOnClickListener( this );

        // A login the engine started on its own shows as in progress.
        if ( loginPending )
            loginState = LOGIN_STATE_LOGGING_IN;
        else if ( loggedIn )
            loginState = LOGIN_STATE_LOGGED_IN;
        showLoginState();
        return rootView;
    }

    @Override
    public void onClick( View view ) {
        int id = view.getId();
        if ( id == R.id.net_login_login_button ) {
            // The last user name is offered again.
            CredentialsDialogFragment credentials = new CredentialsDialogFragment();
            // The credentials dialog gets this fragment as its owner and takes forceDisplay from
            // it.
            credentials.owner = this;
            credentials.initialText = userName;
            credentials.forceDisplay = forceDisplay;
            // Set before show, marking the credentials dialog as open; setLoginState clears it
            // when a login starts.
            userEditing = true;
            credentials.show( getFragmentManager(), "feralnet_credentials" );
        }
        else if ( id == R.id.net_login_logout_button ) {
            // Logout goes straight to the activity, and the dialog closes without waiting for an
            // answer.
            loginListener.logoutFeralNet();
            dismiss();
        }
        else if ( id == R.id.net_login_cancel_button ) {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Set before super.dismiss, so it is already true by the time onDismiss runs.
        closing = true;
        super.dismiss();
    }

    /**
     * The activity drops its reference, so later login results are dropped too.
     */
    @Override
    public void onDismiss( DialogInterface dialog ) {
        finishing = true;
        // Removes a time-out that is still pending, so it does not fire after the dialog has gone.
        if ( rootView != null && timeoutTask != null )
            rootView.removeCallbacks( timeoutTask );
        FeralGameActivity activity = loginListener;
        // Cleared only when the activity still points at this dialog, so a newer login dialog the
        // activity already holds is kept.
        if ( activity != null && activity.feralNetDialog == this )
            activity.feralNetDialog = null;
        super.onDismiss( dialog );
    }
}
