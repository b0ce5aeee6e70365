/*
 * Tests how MainActivity checks for its expansion data at start, run under Robolectric. A core OBB
 * file already in the OBB directory counts as verified. Without one, the activity asks for the
 * storage permission under request code 2, and once it holds the permission it runs the licence
 * check, whose refusal shows a retry dialog. The helpers stage files, start the activity with an
 * empty EngineRecord, drain the queue of activities started for a result, and answer the
 * permission request the way the system does. The last two tests feed an allowed licence straight
 * into a TaggedCallback and read the download calls recorded for the engine.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import app.download.LicenseDownloader;
import app.tasks.TaggedCallback;
import com.belrebex.framework.downloader.GoogleDownloaderService;
import com.belrebex.tropico3.MainActivity;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.Policy;

import engine.EngineRecord;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith( RobolectricTestRunner.class )
public class PlayServicesDataTest
{
	/**
	 * The one permission that the request names and that answerStorage echoes back in its reply.
	 */
	static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	/**
	 * Extra keys of the system's permission request: the request carries the names, and the reply
	 * built in answerStorage carries the names and their results.
	 */
	static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
	static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

	// Shared storage, where the OBB directory lives, with an empty OBB directory (the storage
	// outlives a test).
	@Before
	public void mountStorage()
	{
		// Mounted, so the activity finds shared storage; the test that calls
		// ShadowEnvironment.reset drops this again to start without it.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		ShadowEnvironment.addExternalDir( "sdcard" );
		// listFiles gives null while the directory does not exist yet, which the loop guard
		// covers.
		File[] left = RuntimeEnvironment.getApplication().getObbDir().listFiles();
		for( int i = 0; left != null && i < left.length; i++ )
		{
			left[i].delete();
		}
	}

	/**
	 * Runs everything queued on the main looper, so posted work such as licence results and
	 * dialogs has happened before the next assert.
	 */
	static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	// Puts a file in the OBB directory before the game starts.
	static void obbFile( String name ) throws IOException
	{
		File dir = RuntimeEnvironment.getApplication().getObbDir();
		// The OBB directory may not exist before the first file; createNewFile returns false for a
		// file already there, which fails the assert.
		dir.mkdirs();
		assertTrue( new File( dir, name ).createNewFile() );
	}

	static MainActivity start()
	{
		// setup drives the activity through create, start and resume, so the start-up data check
		// has already run; the record is cleared afterwards so a test sees only the calls it
		// causes.
		MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		EngineRecord.clear();
		return activity;
	}

	// The next activity started for request code 2: the storage request or the settings page.
	static Intent storageAsk( MainActivity activity )
	{
		IntentForResult started;
		// Each call takes an entry off the queue, so other request codes are dropped, and a second
		// call only finds a request made later; null once the queue is empty.
		while( ( started = shadowOf( activity ).getNextStartedActivityForResult() ) != null )
		{
			if( started.requestCode == 2 )
			{
				return started.intent;
			}
		}
		return null;
	}

	// Answers the storage request as the system does, through the activity's results.
	static void answerStorage( MainActivity activity, int result )
	{
		Intent answer = new Intent().putExtra( NAMES, new String[] { STORAGE } ).putExtra( RESULTS, new int[] { result } );
		// The who-string routes the reply to the activity's permission-result path rather than
		// onActivityResult; code 2 matches the request.
		shadowOf( activity ).internalCallDispatchActivityResult( "@android:requestPermissions:", 2, Activity.RESULT_OK, answer );
	}

	@Test
	public void coreExpansionFileIsVerifiedAtStartWithoutAsking() throws IOException
	{
		obbFile( "tropico3_core.obb" );
		MainActivity activity = start();
		// With the core file present, start-up verifies at once: no permission request is queued
		// and no dialog is shown.
		assertTrue( activity.isDataFilesVerified() );
		assertNull( storageAsk( activity ) );
		assertNull( ShadowAlertDialog.getLatestAlertDialog() );
	}

	@Test
	public void withoutSharedStorageNothingIsAskedOrChecked()
	{
		ShadowEnvironment.reset();
		MainActivity activity = start();
		// Without storage the check is skipped entirely: not verified, yet nothing asked and
		// nothing shown.
		assertFalse( activity.isDataFilesVerified() );
		assertNull( storageAsk( activity ) );
		assertNull( ShadowAlertDialog.getLatestAlertDialog() );
	}

	@Test
	public void missingFilesAskForStorageAndTheGrantedCheckIsRefusedWithRetry() throws IOException
	{
		// Only names ending in _core.obb count.
		obbFile( "tropico3_patch.obb" );
		MainActivity activity = start();
		assertFalse( activity.isDataFilesVerified() );
		Intent ask = storageAsk( activity );
		// The request is the system permission request, naming the storage permission alone.
		assertEquals( "android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction() );
		assertArrayEquals( new String[] { STORAGE }, ask.getStringArrayExtra( NAMES ) );
		// A second drain finds nothing, so start-up asked exactly once.
		assertNull( storageAsk( activity ) );
		assertNull( ShadowAlertDialog.getLatestAlertDialog() );

		answerStorage( activity, PackageManager.PERMISSION_GRANTED );
		// Granting starts the licence check; idle lets its refusal post the dialog.
		idle();
		// The licence server refuses: the retry dialog, which only OK leaves.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue( dialog.isShowing() );
		assertEquals( activity.getString( R.string.failed_data ), shadowOf( dialog ).getMessage().toString() );
		assertEquals( activity.getString( R.string.okay_data ), shadowOf( dialog ).getTitle().toString() );
		// Not cancelable, so back and outside touches cannot dismiss it.
		assertFalse( shadowOf( dialog ).isCancelable() );

		// OK checks again; refused again, a new retry dialog.
		dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		idle();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// Each retry builds a new dialog and dismisses the old one; the data stays unverified.
		assertNotSame( dialog, again );
		assertFalse( dialog.isShowing() );
		assertTrue( again.isShowing() );
		assertFalse( activity.isDataFilesVerified() );
	}

	@Test
	public void deniedStorageSendsToSettingsWhoseReturnChecksAgain() throws IOException
	{
		MainActivity activity = start();
		// Drains the first request, so the next one found is whatever the refusal starts.
		storageAsk( activity );
		// Refused once and the system would not ask again: the settings page, under code 2.
		answerStorage( activity, PackageManager.PERMISSION_DENIED );
		Intent settings = storageAsk( activity );
		assertEquals( "android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction() );

		// The settings page returns RESULT_CANCELED whatever the user did; without the permission,
		// the return opens settings again and shows no dialog.
		shadowOf( activity ).receiveResult( settings, Activity.RESULT_CANCELED, null );
		settings = storageAsk( activity );
		assertEquals( "android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction() );
		assertNull( ShadowAlertDialog.getLatestAlertDialog() );

		// Granted there: the licence check runs (and is refused).
		shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( STORAGE );
		// The same cancelled result now finds the permission held, which starts the licence check.
		shadowOf( activity ).receiveResult( settings, Activity.RESULT_CANCELED, null );
		idle();
		assertTrue( ShadowAlertDialog.getLatestAlertDialog().isShowing() );

		// Request code 1 checks the OBB directory again.
		obbFile( "tropico3_core.obb" );
		// Called directly with code 1; the core file staged just before makes this check verify.
		activity.onActivityResult( 1, Activity.RESULT_OK, null );
		assertTrue( activity.isDataFilesVerified() );
	}

	// What an allowed check would hand over: the expansion files the policy names.
	static TaggedCallback allowed( MainActivity activity, String... namesAndUrls )
	{
		APKExpansionPolicy policy = new APKExpansionPolicy( activity, new AESObfuscator( GoogleDownloaderService.SALT, activity.getPackageName(), "test-device" ) );
		// The arguments come in pairs, name at 2i and URL at 2i+1; integer division ignores an odd
		// trailing element, so three pairs give i = 0, 1, 2.
		for( int i = 0; i < namesAndUrls.length / 2; i++ )
		{
			policy.setExpansionFileName( i, namesAndUrls[2 * i] );
			policy.setExpansionURL( i, namesAndUrls[2 * i + 1] );
		}
		LicenseDownloader downloader = new LicenseDownloader();
		// The downloader is handed the activity directly instead of being started.
		downloader.activity = activity;
		// The 7 and false are passed as they stand; the tests only call allow on the result.
		return new TaggedCallback( downloader, 7, policy, false );
	}

	@Test
	public void allowedLicenceDownloadsOnlyTheFirstMissingExpansionFile() throws IOException
	{
		MainActivity activity = start();
		obbFile( "main.obb" );
		// main.obb exists while the core file and patch.obb are missing.
		allowed( activity, "main.obb", "http://localhost/main", "tropico3_core.obb", "http://localhost/core", "patch.obb", "http://localhost/patch" ).allow( Policy.LICENSED );
		idle();

		List<EngineRecord.Call> downloads = EngineRecord.calls( "nativeDownloadURL" );
		// The core file is the first missing one in policy order, so it alone is downloaded and
		// patch.obb waits.
		assertEquals( 1, downloads.size() );
		assertEquals( "http://localhost/core", downloads.get( 0 ).args[0] );
		// The download target is the absolute path of the core file in the OBB directory.
		assertEquals( new File( activity.getObbDir(), "tropico3_core.obb" ).getAbsolutePath(), downloads.get( 0 ).args[1] );
		assertEquals( 1, activity.downloadRequestId );
		// Still downloading: the count stays pending and the game is not restarted.
		assertEquals( 3, activity.pendingCode );
		assertFalse( activity.getGooglePlay().filesReady );
		assertFalse( activity.isFinishing() );
	}

	@Test
	public void allowedLicenceNamingNoFileStartsNothing()
	{
		MainActivity activity = start();
		// Preset to 5 to show that a policy naming no files brings the count down to 0.
		activity.pendingCode = 5;
		allowed( activity ).allow( Policy.LICENSED );
		idle();
		assertEquals( 0, activity.pendingCode );
		assertTrue( EngineRecord.calls( "nativeDownloadURL" ).isEmpty() );
		assertFalse( activity.isFinishing() );
	}
}
