/*
 * Drives the FeralNet overlay page and the FeralNet login dialogs on a freshly set-up
 * MainActivity, with EngineRecord holding the native calls the activity makes. openLogin shows
 * NetLoginDialogFragment through the start-up dialog call, and enterCredentials clicks its login
 * button, then fills and confirms the credentials dialog. Tests chain these two and then play the
 * engine's side by calling onFeralNetLoginResult directly. Every click or engine callback is
 * followed by idling the main looper before anything is asserted.
 */
package com.belrebex.framework.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.WebMessage;
import android.webkit.WebView;

import com.belrebex.framework.R;
import com.belrebex.tropico3.MainActivity;

import engine.EngineRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith( RobolectricTestRunner.class )
public class OverlayFeralNetTest
{
	MainActivity activity;
	ActivityController<MainActivity> controller;

	@Before
	public void start()
	{
		// Clearing first means every calls(...) count and get(0) below sees only this test's
		// native calls.
		EngineRecord.clear();
		// The controller is kept so a test can take the activity through pause, stop, restart,
		// start and resume.
		controller = Robolectric.buildActivity( MainActivity.class ).setup();
		activity = controller.get();
		ShadowLooper.idleMainLooper();
	}

	/** Keeps what is posted to the page, which the host's web view drops. */
	static class RecordingWebView extends WebView
	{
		/**
		 * Data of each WebMessage, in the order postWebMessage was called.
		 */
		final List<String> posted = new ArrayList<>();

		RecordingWebView( Context context )
		{
			super( context );
		}

		@Override
		public void postWebMessage( WebMessage message, Uri targetOrigin )
		{
			posted.add( message.getData() );
		}
	}

	/** The start-up chain with FeralNet on and no saved login opens the login dialog. */
	NetLoginDialogFragment openLogin()
	{
		activity.onStartupDialog( false, true, false, false, false );
		ShadowLooper.idleMainLooper();
		// The activity keeps the open dialog in feralNetDialog; tests below expect it to become
		// null once the dialog closes or logs out.
		NetLoginDialogFragment dialog = activity.feralNetDialog;
		assertTrue( dialog.getDialog().isShowing() );
		return dialog;
	}

	/** Log in, then the credentials dialog's OK. */
	CredentialsDialogFragment enterCredentials( NetLoginDialogFragment dialog, String name, String password )
	{
		dialog.loginButton.performClick();
		ShadowLooper.idleMainLooper();
		// Looked up by its tag, because the login click is what adds this dialog.
		CredentialsDialogFragment credentials = (CredentialsDialogFragment) activity.getFragmentManager().findFragmentByTag( "feralnet_credentials" );
		credentials.nameField.setText( name );
		// OK stays disabled until both fields hold text: with only the name set it is off, and
		// setting the password turns it on.
		assertFalse( credentials.positiveButton.isEnabled() );
		credentials.valueField.setText( password );
		assertTrue( credentials.positiveButton.isEnabled() );
		credentials.positiveButton.performClick();
		ShadowLooper.idleMainLooper();
		return credentials;
	}

	@Test
	public void feralNetPageLoadsTheEnginesUrlsAndPostsItsMessages()
	{
		FeralOverlay overlay = OverlayPagesTest.startOverlay( activity );
		FeralOverlay_FeralNet page = (FeralOverlay_FeralNet) overlay.tabs.get( 0 );
		// A URL sent before the page has a web view is loaded once it has one.
		assertNull( overlay.sendCommand( 0, FeralOverlay_FeralNet.COMMAND_LOAD_URL, "http://localhost/feralnet/news" ) );
		overlay.showTab( 0 );
		OverlayPagesTest.animate();
		assertEquals( "http://localhost/feralnet/news", shadowOf( page.webView ).getLastLoadedUrl() );

		overlay.sendCommand( 0, FeralOverlay_FeralNet.COMMAND_LOAD_URL, "http://localhost/feralnet/friends" );
		// With the web view already in place, a new URL loads as soon as the posted work runs.
		ShadowLooper.idleMainLooper();
		assertEquals( "http://localhost/feralnet/friends", shadowOf( page.webView ).getLastLoadedUrl() );

		RecordingWebView webView = new RecordingWebView( activity );
		// Swapped in so posted messages can be read back; the page posts to whatever webView holds
		// when the command runs.
		page.webView = webView;
		overlay.sendCommand( 0, FeralOverlay_FeralNet.COMMAND_POST_MESSAGE, "{\"unread\":2}" );
		ShadowLooper.idleMainLooper();
		assertEquals( List.of( "{\"unread\":2}" ), webView.posted );
	}

	@Test
	public void loginOkReachesTheEngineAndAFailureLetsTheUserTryAgain()
	{
		NetLoginDialogFragment dialog = openLogin();
		enterCredentials( dialog, "ada", "secret" );
		// The engine gets the name, then the password, as its two arguments.
		assertArrayEquals( new Object[]{ "ada", "secret" }, EngineRecord.calls( "nativeFeralNetLogin" ).get( 0 ).args );
		assertEquals( NetLoginDialogFragment.LOGIN_STATE_LOGGING_IN, dialog.loginState );
		assertEquals( View.VISIBLE, dialog.progressBar.getVisibility() );

		// 3: a network error, marked on the dialog; the login can be sent again.
		activity.onFeralNetLoginResult( 3, "" );
		ShadowLooper.idleMainLooper();
		assertEquals( View.VISIBLE, dialog.rootView.findViewById( R.id.net_login_background ).getVisibility() );
		assertEquals( View.VISIBLE, dialog.loginButton.getVisibility() );
		assertFalse( dialog.loggedIn );

		enterCredentials( dialog, "ada", "secret2" );
		// A second nativeFeralNetLogin call shows the retry was sent after the failed attempt; the
		// background view is hidden again.
		assertEquals( 2, EngineRecord.calls( "nativeFeralNetLogin" ).size() );
		assertEquals( View.GONE, dialog.rootView.findViewById( R.id.net_login_background ).getVisibility() );

		activity.onFeralNetLoginResult( 0, "" );
		ShadowLooper.idleMainLooper();
		// Result 0 marks success: with closeOnLogin at its default, the dialog closes, is removed,
		// and the activity drops its reference.
		assertTrue( dialog.loggedIn );
		assertTrue( dialog.closing );
		assertFalse( dialog.isAdded() );
		assertNull( activity.feralNetDialog );
	}

	@Test
	public void loggedInDialogLogsOutAndLaterResultsAreDropped()
	{
		NetLoginDialogFragment dialog = openLogin();
		// Turned off so a successful login leaves the dialog open and shows the logout button.
		dialog.closeOnLogin = false;
		activity.onFeralNetLoginResult( 0, "" );
		ShadowLooper.idleMainLooper();
		assertSame( dialog, activity.feralNetDialog );
		assertEquals( View.VISIBLE, dialog.logoutButton.getVisibility() );

		dialog.logoutButton.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals( 1, EngineRecord.calls( "nativeFeralNetLogout" ).size() );
		assertNull( activity.feralNetDialog );
		// A result arriving after logout, when feralNetDialog is null, must not throw; the test
		// passes by completing.
		activity.onFeralNetLoginResult( 1, "" );
	}

	@Test
	public void aLoginWithoutAnswerTimesOutAndCancelCloses()
	{
		NetLoginDialogFragment dialog = openLogin();
		enterCredentials( dialog, "ada", "secret" );
		// Advancing the looper by exactly LOGIN_TIMEOUT_MS, with no result from the engine, fires
		// the timeout.
		ShadowLooper.idleMainLooper( NetLoginDialogFragment.LOGIN_TIMEOUT_MS, TimeUnit.MILLISECONDS );
		assertEquals( View.INVISIBLE, dialog.progressBar.getVisibility() );
		assertEquals( "[LOCALISE] Could not connect to FeralNet.", dialog.statusText.getText().toString() );

		dialog.cancelButton.performClick();
		ShadowLooper.idleMainLooper();
		assertNull( activity.feralNetDialog );
	}

	@Test
	public void filledCredentialsCanStillBeConfirmedAfterTheAppReturns()
	{
		openLogin().loginButton.performClick();
		ShadowLooper.idleMainLooper();
		CredentialsDialogFragment credentials = (CredentialsDialogFragment) activity.getFragmentManager().findFragmentByTag( "feralnet_credentials" );
		credentials.nameField.setText( "ada" );
		credentials.valueField.setText( "secret" );
		// Takes the activity through the background and back while the credentials dialog stays
		// open with both fields filled.
		controller.pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();
		assertTrue( credentials.positiveButton.isEnabled() );
	}
}
