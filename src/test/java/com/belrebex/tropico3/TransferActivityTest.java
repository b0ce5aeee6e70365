/*
 * Tests FileTransferActivity, which answers another app's profile transfer request and finishes in
 * onCreate. A request is an ACTION_SYNC intent carrying a type in EXTRA_INTENT, a name in
 * EXTRA_TEXT and, for type 1, a content URI, and the caller's package decides whether it is
 * accepted. Type 2 from FULL is answered as type 1 with a zip of the support folder. Type 1 from
 * DEMO stores the name as pending, restarts MainActivity and is answered as type 3, and type 3
 * gets a bare OK. The helpers build and read zips and offer them through FileShareProvider, as
 * another app would.
 */
package com.belrebex.tropico3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import com.belrebex.framework.FileShareProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith( RobolectricTestRunner.class )
public class TransferActivityTest
{
	static final String DEMO = "com.belrebex.tropico3demo";
	static final String FULL = "com.belrebex.tropico3";

	/** FileProvider caches its roots statically; each Robolectric test has new folders. */
	static void freshProviderRoots() throws Exception
	{
		// Reads the private static field by reflection; clearing the map forces the next URI to be
		// built from this test's folders.
		Field cache = FileProvider.class.getDeclaredField( "sCache" );
		cache.setAccessible( true );
		( (Map<?, ?>) cache.get( null ) ).clear();
	}

	@Before
	public void setUp() throws Exception
	{
		freshProviderRoots();
	}

	static File write( File file, String text ) throws Exception
	{
		// Creates missing parent folders so nested paths such as VFS/Local/AppData can be written.
		file.getParentFile().mkdirs();
		Files.write( file.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
		return file;
	}

	static byte[] zip( String... namesAndTexts ) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try( ZipOutputStream out = new ZipOutputStream( bytes ) )
		{
			// Arguments alternate entry name and text, so an odd count fails on the last name.
			for( int i = 0; i < namesAndTexts.length; i += 2 )
			{
				out.putNextEntry( new ZipEntry( namesAndTexts[i] ) );
				out.write( namesAndTexts[i + 1].getBytes( StandardCharsets.UTF_8 ) );
			}
		}
		return bytes.toByteArray();
	}

	/** Entry name -> text of the zip behind a content URI, read as the receiving app would. */
	static TreeMap<String, String> readZip( Uri uri ) throws Exception
	{
		// A TreeMap keeps entries sorted by name, so toString is stable: VFS/... sorts before
		// preferences/... because upper-case letters come first.
		TreeMap<String, String> entries = new TreeMap<>();
		try( InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream( uri );
			ZipInputStream zip = new ZipInputStream( in ) )
		{
			for( ZipEntry e; ( e = zip.getNextEntry() ) != null; )
			{
				entries.put( e.getName(), new String( zip.readAllBytes(), StandardCharsets.UTF_8 ) );
			}
		}
		return entries;
	}

	/** A profile zip offered through this app's own provider, as the demo would offer its own. */
	static Uri offer( byte[] content ) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The file goes in the cache directory FileShareProvider returns for 2, so getShareUri can
		// map it to a content URI.
		File file = new File( FileShareProvider.getCacheDirectory( app, 2 ), "offer.zip" );
		Files.write( file.toPath(), content );
		return FileShareProvider.getShareUri( app, file );
	}

	static Activity transfer( String caller, String action, int type, String name, Uri data )
	{
		Intent intent = new Intent( action, data );
		intent.putExtra( Intent.EXTRA_INTENT, type );
		intent.putExtra( Intent.EXTRA_TEXT, name );
		ActivityController<FileTransferActivity> controller = Robolectric.buildActivity( FileTransferActivity.class, intent );
		// The calling package must be set before create(), since onCreate is where the request is
		// judged; null leaves it unset.
		shadowOf( controller.get() ).setCallingPackage( caller );
		// Only create() runs: every case is expected to finish the activity there.
		Activity activity = controller.create().get();
		assertTrue( activity.isFinishing() );
		return activity;
	}

	static File support()
	{
		return RuntimeEnvironment.getApplication().getExternalFilesDir( "feral_app_support" );
	}

	@Test
	public void type2PackagesVfsAndPreferencesIntoAReadableProfile() throws Exception
	{
		write( new File( support(), "VFS/Local/AppData/save1.sav" ), "save" );
		write( new File( support(), "preferences/prefs.xml" ), "prefs" );
		write( new File( support(), "cache/junk.bin" ), "junk" );
		write( new File( support(), "VFS2/b.sav" ), "b" );   // shares the text of a prefix
		write( new File( support(), "top.txt" ), "t" );      // beside the way to the prefixes

		Activity activity = transfer( FULL, Intent.ACTION_SYNC, 2, "profile", null );

		assertEquals( Activity.RESULT_OK, shadowOf( activity ).getResultCode() );
		Intent result = shadowOf( activity ).getResultIntent();
		// A type 2 request is answered as type 1, the type the receiving side takes in.
		assertEquals( 1, result.getIntExtra( Intent.EXTRA_INTENT, 0 ) );
		assertEquals( "profile", result.getStringExtra( Intent.EXTRA_TEXT ) );
		// The grant flag gives the receiver read permission on the content URI.
		assertTrue( ( result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION ) != 0 );
		assertEquals( "content", result.getScheme() );
		TreeMap<String, String> entries = readZip( result.getData() );
		// Only the VFS and preferences folders are packed; cache, VFS2 and top.txt are left out,
		// so the match is on whole folder names.
		assertEquals( "{VFS/Local/AppData/save1.sav=save, preferences/prefs.xml=prefs}", entries.toString() );
	}

	@Test
	public void type1TakesTheProfileInAndRestartsTheGame() throws Exception
	{
		Uri uri = offer( zip( "VFS/Local/AppData/save1.sav", "from demo" ) );

		Activity activity = transfer( DEMO, Intent.ACTION_SYNC, 1, "profile", uri );

		assertEquals( Activity.RESULT_OK, shadowOf( activity ).getResultCode() );
		Intent result = shadowOf( activity ).getResultIntent();
		// The answer is type 3, with the offered URI echoed back.
		assertEquals( 3, result.getIntExtra( Intent.EXTRA_INTENT, 0 ) );
		assertEquals( uri, result.getData() );
		// The profile name waits in PendingProfileTransfer, and MainActivity is restarted with
		// CLEAR_TOP to pick it up.
		assertEquals( "profile", PreferenceManager.getDefaultSharedPreferences( activity ).getString( "PendingProfileTransfer", null ) );
		Intent restart = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
		assertEquals( MainActivity.class.getName(), restart.getComponent().getClassName() );
		assertTrue( ( restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP ) != 0 );
		// Not unpacked yet: that waits for the next start.
		assertTrue( !new File( support(), "VFS/Local/AppData/save1.sav" ).exists() );
	}

	@Test
	public void type3AnswersOk()
	{
		Activity activity = transfer( FULL, Intent.ACTION_SYNC, 3, "profile", null );
		assertEquals( Activity.RESULT_OK, shadowOf( activity ).getResultCode() );
		assertNull( shadowOf( activity ).getResultIntent() );
	}

	@Test
	public void refusedTransfersAnswerCanceledWithoutData() throws Exception
	{
		// Type 2 with nothing to package.
		assertRefused( transfer( FULL, Intent.ACTION_SYNC, 2, "profile", null ) );

		write( new File( support(), "VFS/Local/a.sav" ), "a" );
		// The cases below, in order: a name other than profile, a type 2 from DEMO, no caller, a
		// wrong action, and type 4.
		assertRefused( transfer( FULL, Intent.ACTION_SYNC, 2, "saves", null ) );
		assertRefused( transfer( DEMO, Intent.ACTION_SYNC, 2, "profile", null ) );
		assertRefused( transfer( null, Intent.ACTION_SYNC, 2, "profile", null ) );
		assertRefused( transfer( FULL, Intent.ACTION_VIEW, 2, "profile", null ) );
		assertRefused( transfer( FULL, Intent.ACTION_SYNC, 4, "profile", null ) );

		// Type 1 from the full game's package, not a content URI, or an empty offer.
		Uri uri = offer( zip( "VFS/a", "x" ) );
		assertRefused( transfer( FULL, Intent.ACTION_SYNC, 1, "profile", uri ) );
		File plain = write( new File( RuntimeEnvironment.getApplication().getCacheDir(), "plain.zip" ), "x" );
		assertRefused( transfer( DEMO, Intent.ACTION_SYNC, 1, "profile", Uri.fromFile( plain ) ) );
		assertRefused( transfer( DEMO, Intent.ACTION_SYNC, 1, "profile", offer( new byte[0] ) ) );

		// No refused request may leave a pending name or start an activity.
		assertNull( PreferenceManager.getDefaultSharedPreferences( RuntimeEnvironment.getApplication() ).getString( "PendingProfileTransfer", null ) );
		assertNull( shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity() );
	}

	static void assertRefused( Activity activity )
	{
		assertEquals( Activity.RESULT_CANCELED, shadowOf( activity ).getResultCode() );
		assertNull( shadowOf( activity ).getResultIntent() );
	}
}
