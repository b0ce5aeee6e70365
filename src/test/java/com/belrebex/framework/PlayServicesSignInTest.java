/*
 * Tests MainActivity's Google sign-in path under Robolectric, where Play services are absent: the
 * sign-in check, the result of the sign-in screen under request code 1001, the Drive permission
 * request under 1002, and turning sign-in off. Before each test, start turns the UseGoogleSignIn
 * preference on, clears the record and drops the requests made at start-up. signIn plants an
 * account the way play-services-auth records one, so isConnected and needsSignIn see it without a
 * sign-in screen. signOut clears that account after each test, since it would otherwise carry over
 * into the next test in the process.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.belrebex.tropico3.MainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Scope;

import engine.EngineRecord;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class PlayServicesSignInTest
{
	MainActivity activity;
	FeralGooglePlayServices services;

	@Before
	public void start()
	{
		activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		services = activity.getGooglePlay();
		// On for every test; the last test turns it off to check the sign-out.
		activity.getPreferences().edit().putBoolean( "UseGoogleSignIn", true ).apply();
		EngineRecord.clear();
		// Forget what start-up started for a result (the permission requests).
		while( shadowOf( activity ).getNextStartedActivityForResult() != null )
		{
		}
	}

	// play-services-auth keeps the signed-in account in memory for the process: forget it.
	@After
	public void signOut()
	{
		zbn.zbc( activity ).zbd();
	}

	// Signs an account in as play-services-auth records it after a sign-in.
	GoogleSignInAccount signIn( Scope... granted )
	{
		// The scopes passed in become the account's granted scopes; with none, the account lacks
		// Drive, which needsSignIn looks for.
		GoogleSignInAccount account = GoogleSignInAccount.zaa( "1234", null, "player@localhost", null, null, null, null, Long.MAX_VALUE, "player", new HashSet<>( Arrays.asList( granted ) ) );
		zbn.zbc( activity ).zbe( GoogleSignInOptions.DEFAULT_SIGN_IN, account );
		return account;
	}

	static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	@Test
	public void signInWithoutPlayServicesEndsAsFailed()
	{
		// Without Play services the sign-in fails at once: no screen is started and no connection
		// is reported.
		activity.onCheckGoogleSignIn();
		idle();
		// The failed result arrived before the foreground was ready, so it is remembered.
		assertTrue( activity.signInPending );
		assertFalse( services.signInHelper.signingIn );
		assertNull( shadowOf( activity ).getNextStartedActivityForResult() );
		assertTrue( EngineRecord.calls( "nativeGooglePlayConnected" ).isEmpty() );
		assertFalse( services.isConnected() );
	}

	@Test
	public void signInScreenResultReportsFailureOrTheAccount()
	{
		// Set as if the sign-in screen were open, so the test can see that its result clears the
		// flag.
		services.signInHelper.signingIn = true;
		// A cancelled result counts as a failure and is remembered, as in the first test.
		activity.onActivityResult( 1001, Activity.RESULT_CANCELED, null );
		assertFalse( services.signInHelper.signingIn );
		assertTrue( activity.signInPending );
		assertTrue( EngineRecord.calls( "nativeGooglePlayConnected" ).isEmpty() );

		GoogleSignInAccount account = signIn();
		// The data intent is null, so the id reported to the engine must come from the account
		// planted just before.
		activity.onActivityResult( 1001, Activity.RESULT_OK, null );
		assertEquals( account.getId(), EngineRecord.calls( "nativeGooglePlayConnected" ).get( 0 ).args[0] );
	}

	@Test
	public void signedInAccountWithoutDriveIsAskedForIt()
	{
		assertFalse( services.isConnected() );
		// No account yet, so the Drive check starts nothing.
		activity.onCheckGoogleDrivePermissions();
		assertNull( shadowOf( activity ).getNextStartedActivityForResult() );

		signIn();
		assertTrue( services.isConnected() );
		assertTrue( services.needsSignIn() );
		activity.onCheckGoogleDrivePermissions();
		// Connected but without the Drive scope, the check starts the permission request under
		// 1002.
		assertEquals( 1002, shadowOf( activity ).getNextStartedActivityForResult().requestCode );
	}

	@Test
	public void accountHoldingDriveNeedsNothingAndStaysWhileSignInIsOn()
	{
		// Holding drive.file, the account needs nothing more, so the Drive check starts nothing.
		signIn( new Scope( "https://www.googleapis.com/auth/drive.file" ) );
		assertFalse( services.needsSignIn() );
		activity.onCheckGoogleDrivePermissions();
		assertNull( shadowOf( activity ).getNextStartedActivityForResult() );

		services.disconnect();
		// While the preference is on, disconnect leaves the planted account connected.
		assertTrue( services.isConnected() );

		// Turned off, sign-in signs the account out.
		activity.getPreferences().edit().putBoolean( "UseGoogleSignIn", false ).apply();
		activity.onCheckGoogleSignIn();
		idle();
		assertFalse( services.isConnected() );
	}
}
