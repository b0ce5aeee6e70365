/*
 * Tests the Drive backup manager's local side through MainActivity: registration of the
 * preferences, profile and saves items; zipping targets into backups whose zip comment and sibling
 * .etag file both hold the MD5 of the content; skipping targets not newer than their backup; and
 * restoring from the zips. Each test starts a fresh activity and clears EngineRecord so engine
 * calls are counted per test, and backupPass and flush wait on the helper's executor so results
 * are on disk before they are checked. The static helpers are shared with DriveSyncTest.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.config.ConfigFileFilter;

import com.belrebex.tropico3.MainActivity;
import com.belrebex.tropico3.Tropico3Activity;

import engine.EngineRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class DriveBackupTest
{
	/**
	 * Paths relative to the external files directory; each .etag file sits beside its target with
	 * that suffix added.
	 */
	static final String PREFS = "feral_app_support/preferences";
	static final String APPDATA = "feral_app_support/VFS/Local/AppData";

	MainActivity activity;
	DriveSyncManager manager;

	@Before
	public void start()
	{
		activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		manager = activity.driveSync;
		EngineRecord.clear();
	}

	// --- helpers shared with DriveSyncTest ---

	static File write( File file, String text ) throws Exception
	{
		file.getParentFile().mkdirs();
		Files.write( file.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
		return file;
	}

	static String read( File file ) throws Exception
	{
		return new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
	}

	static String md5( String text ) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// Lower-case hex, two digits per byte, so a 16-byte digest gives 32 characters; %02x keeps
		// a leading zero, as for byte 10, written 0a.
		for( byte b : MessageDigest.getInstance( "MD5" ).digest( text.getBytes( StandardCharsets.UTF_8 ) ) )
			sb.append( String.format( "%02x", b ) );
		return sb.toString();
	}

	static String comment( File zip ) throws Exception
	{
		try( ZipFile zf = new ZipFile( zip ) ) { return zf.getComment(); }
	}

	static List<String> entries( File zip ) throws Exception
	{
		List<String> names = new ArrayList<>();
		try( ZipFile zf = new ZipFile( zip ) ) { zf.stream().forEach( e -> names.add( e.getName() ) ); }
		// Sorted so the list compares independently of the order the entries were written.
		Collections.sort( names );
		return names;
	}

	static void flush( ExecutorService executor ) throws Exception
	{
		// Returns once an empty task submitted after earlier work has run, or throws after 10
		// seconds.
		executor.submit( () -> { } ).get( 10, TimeUnit.SECONDS );
	}

	File ext( String path ) { return new File( activity.getExternalFilesDir( null ), path ); }

	File internal( String path ) { return new File( activity.getFilesDir(), path ); }

	void backupPass() throws Exception
	{
		// foregroundReady is set before each pass, and the pass is then awaited on the Drive
		// helper's executor.
		activity.foregroundReady = true;
		activity.asyncDriveBackup( false );
		flush( manager.driveHelper.executor );
	}

	/** Preferences "abc" and a profile of one config file beside one the filter leaves out. */
	void backUpGame() throws Exception
	{
		write( ext( PREFS ), "abc" );
		write( ext( APPDATA + "/arculat.lua" ), "lua" );
		write( ext( APPDATA + "/other.txt" ), "not a config file" );
		backupPass();
	}

	// --- job 1 ---

	@Test
	public void startRegistersPreferencesProfileAndSavesOnTheManager()
	{
		assertTrue( manager.wantsSync );
		assertEquals( 2, manager.registeredItems.size() );
		// The preferences item has no driveInfo, while the profile is a filtered directory item
		// with a Drive name.
		ResourceEntry prefs = (ResourceEntry)manager.registeredItems.get( 0 );
		assertEquals( "feral_backup/preferences.zip", prefs.backupPath );
		assertEquals( PREFS, prefs.targetPath );
		assertNull( prefs.driveInfo );
		ResourceEntry profile = (ResourceEntry)manager.registeredItems.get( 1 );
		assertEquals( "feral_drive/Profile.zip", profile.backupPath );
		assertEquals( APPDATA, profile.targetPath );
		assertTrue( profile.isDirectory );
		assertTrue( profile.fileFilter instanceof ConfigFileFilter );
		assertEquals( "Profile.zip", profile.driveInfo.driveName );
		PackageAsset saves = (PackageAsset)manager.driveSources.get( "Saves" );
		assertEquals( "Saves", saves.driveFolderName );
		assertEquals( "VFS/Local/AppData/ExSaves", saves.appFolder );
		assertEquals( ext( APPDATA + "/ExSaves" ), saves.localFolder );
	}

	@Test
	public void tropicoActivityRegistersMainActivitysSavesFolder()
	{
		Tropico3Activity other = Robolectric.buildActivity( Tropico3Activity.class ).setup().get();
		// A second activity class builds its own manager, yet its Saves source points at the same
		// local folder.
		assertEquals( ( (PackageAsset)manager.driveSources.get( "Saves" ) ).localFolder, ( (PackageAsset)other.driveSync.driveSources.get( "Saves" ) ).localFolder );
	}

	// --- job 2 ---

	@Test
	public void backupZipsNewerTargetsWithDigestCommentAndEtag() throws Exception
	{
		backUpGame();

		File prefsZip = internal( "feral_backup/preferences.zip" );
		assertEquals( md5( "abc" ), comment( prefsZip ) );
		assertEquals( md5( "abc" ), read( ext( PREFS + ".etag" ) ) );
		// No .tmp remains once the zip is finished.
		assertFalse( internal( "feral_backup/preferences.zip.tmp" ).exists() );
		File profileZip = internal( "feral_drive/Profile.zip" );
		// other.txt is left out by ConfigFileFilter, so arculat.lua is the only entry.
		assertEquals( Collections.singletonList( "arculat.lua" ), entries( profileZip ) );
		assertEquals( md5( "lua" ), comment( profileZip ) );
		assertEquals( md5( "lua" ), read( ext( APPDATA + ".etag" ) ) );
	}

	@Test
	public void zipThatCannotBeFinishedIsReportedAsFailed() throws Exception
	{
		// /dev/full takes the small entry into the buffer and refuses it on close, as a full disk does.
		File source = write( ext( PREFS ), "abc" );
		assertFalse( StartupChainTest.fromEngine( () -> Utilities.Files.zipFiles( new File( "/dev/full" ), new String[] { source.getPath() }, null, null, null ) ) );
	}

	@Test
	public void targetNotNewerThanItsBackupIsLeftAlone() throws Exception
	{
		backUpGame();
		File prefsZip = internal( "feral_backup/preferences.zip" );
		File prefs = write( ext( PREFS ), "edited" );

		// Equal modification times: the target is not newer, so the zip keeps the old digest.
		prefs.setLastModified( prefsZip.lastModified() );
		backupPass();
		assertEquals( md5( "abc" ), comment( prefsZip ) );

		// Five seconds newer: the pass zips again and both the comment and the .etag take the new
		// digest.
		prefs.setLastModified( prefsZip.lastModified() + 5000 );
		backupPass();
		assertEquals( md5( "edited" ), comment( prefsZip ) );
		assertEquals( md5( "edited" ), read( ext( PREFS + ".etag" ) ) );
	}

	// --- job 3 ---

	@Test
	public void restoreReplacesAnEmptyTargetAndFinishingAdvancesStartup() throws Exception
	{
		backUpGame();
		File prefs = ext( PREFS );
		// The target becomes an empty directory with no .etag, the case the restore replaces.
		prefs.delete();
		prefs.mkdirs();
		ext( PREFS + ".etag" ).delete();

		// As the start-up chain's drive step leaves it, the backup is pending behind the progress
		// dialog; the restore is the restore dialog's mode 1.
		activity.foregroundReady = false;
		activity.backupPending = true;
		manager.setSyncMode( 1 );

		// Checked straight after setSyncMode with no flush, so the restore has finished by the
		// time it returns.
		assertTrue( prefs.isFile() );
		assertEquals( "abc", read( prefs ) );
		assertEquals( md5( "abc" ), read( ext( PREFS + ".etag" ) ) );
		assertTrue( manager.filesUpdated );
		// Finishing the restore clears backupPending and reports start-up complete to the engine
		// once.
		assertFalse( activity.backupPending );
		assertEquals( 1, EngineRecord.calls( "nativeStartupComplete" ).size() );
	}

	@Test
	public void matchingEtagKeepsAnEditedTargetAndRestoresAnEmptiedFolder() throws Exception
	{
		backUpGame();
		File prefs = write( ext( PREFS ), "local edit" );
		new File( ext( APPDATA ), "arculat.lua" ).delete();
		new File( ext( APPDATA ), "other.txt" ).delete();

		// Matching etag: an edited target stays; the emptied folder is extracted again.
		manager.verifyItems( true );
		// flush waits for any work verifyItems left on the executor before the files are read.
		flush( manager.driveHelper.executor );
		assertFalse( manager.needsReload );
		assertEquals( "local edit", read( prefs ) );
		assertEquals( "lua", read( ext( APPDATA + "/arculat.lua" ) ) );
	}
}
