/*
 * Runs the Drive sync against LocalDriveServer: each test gets a fresh server and a MainActivity
 * whose preferences turn sync and sign-in on and whose Drive helper uses a client aimed at the
 * server's root URL. Helpers build Drive state through that same client (folders, uploads carrying
 * ETAG and SAVE_TYPE appProperties, listings newest first and downloads), while startup runs
 * onStartupDialog on a thread of its own and waitFor pumps the main looper until a condition
 * holds. EngineRecord's nativeStartupComplete calls mark the end of start-up, and @After stops the
 * server.
 */
package com.belrebex.framework;

import static com.belrebex.framework.DriveBackupTest.comment;
import static com.belrebex.framework.DriveBackupTest.md5;
import static com.belrebex.framework.DriveBackupTest.read;
import static com.belrebex.framework.DriveBackupTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.drive.DriveFolder;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.tropico3.MainActivity;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import drive.LocalDriveServer;

import engine.EngineRecord;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Drive sync through the Drive replacement (drive.LocalDriveServer): the manager's Drive client
 * is a real Drive v3 client pointed at it, as initDrive would build it after sign-in.
 */
@RunWith( RobolectricTestRunner.class )
public class DriveSyncTest
{
	/**
	 * Ends with a slash so a save name can be appended directly.
	 */
	static final String SAVES = "feral_app_support/VFS/Local/AppData/ExSaves/";

	MainActivity activity;
	DriveSyncManager manager;
	LocalDriveServer server;
	Drive drive;

	@Before
	public void start() throws Exception
	{
		server = new LocalDriveServer();
		launch();
	}

	/** MainActivity started with Drive sync on, its manager's Drive client pointed at the server. */
	void launch()
	{
		activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		manager = activity.driveSync;
		// commit writes synchronously, so the settings hold before any start-up reads them.
		activity.getPreferences().edit().putBoolean( "UseDriveSaveSync", true ).putBoolean( "UseGoogleSignIn", true ).commit();
		drive = new Drive.Builder( new NetHttpTransport(), GsonFactory.getDefaultInstance(), null )
				.setRootUrl( server.rootUrl() ).setApplicationName( activity.getPackageName() ).build();
		manager.driveHelper.drive = drive;
		// Cleared on every launch, so a second launch in one test counts its own completions from
		// zero.
		EngineRecord.clear();
	}

	@After
	public void stop()
	{
		server.stop();
	}

	static byte[] zip( String name, String text, String comment ) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try( ZipOutputStream zip = new ZipOutputStream( bytes ) )
		{
			zip.putNextEntry( new ZipEntry( name ) );
			zip.write( text.getBytes( StandardCharsets.UTF_8 ) );
			zip.closeEntry();
			// Set before the stream closes, since the comment is written in the zip's end record;
			// the tests use it as the backup's etag.
			zip.setComment( comment );
		}
		return bytes.toByteArray();
	}

	String folder( String name, String parent ) throws Exception
	{
		// The folder MIME type makes Drive treat the new file as a folder.
		File meta = new File().setName( name ).setMimeType( "application/vnd.google-apps.folder" ).setParents( Collections.singletonList( parent ) );
		return drive.files().create( meta ).execute().getId();
	}

	/** A file as the app uploads it: appProperties ETAG and SAVE_TYPE. */
	String upload( String parent, String name, String saveType, String etag, byte[] content ) throws Exception
	{
		Map<String, String> properties = new HashMap<>();
		properties.put( "ETAG", etag );
		properties.put( "SAVE_TYPE", saveType );
		File meta = new File().setName( name ).setParents( Collections.singletonList( parent ) ).setAppProperties( properties );
		return drive.files().create( meta, new ByteArrayContent( "application/zip", content ) ).execute().getId();
	}

	List<File> children( String parent ) throws Exception
	{
		// Newest first, so index 0 is the most recently modified child; only id, name and
		// appProperties are fetched.
		return drive.files().list().setQ( "'" + parent + "' in parents" ).setOrderBy( "modifiedTime desc" )
				.setFields( "files(id,name,appProperties)" ).execute().getFiles();
	}

	byte[] media( String id ) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Downloads the file's content rather than its metadata.
		drive.files().get( id ).executeMediaAndDownloadTo( out );
		return out.toByteArray();
	}

	static void waitFor( BooleanSupplier condition ) throws Exception
	{
		// Up to 500 rounds of 20 ms, about 10 seconds, each idling the main looper so work posted
		// to the UI thread runs; the final assert fails the test if the condition never held.
		for( int i = 0; i < 500 && !condition.getAsBoolean(); i++ )
		{
			Thread.sleep( 20 );
			ShadowLooper.idleMainLooper();
		}
		assertTrue( condition.getAsBoolean() );
	}

	java.io.File ext( String path ) { return new java.io.File( activity.getExternalFilesDir( null ), path ); }

	java.io.File internal( String path ) { return new java.io.File( activity.getFilesDir(), path ); }

	@Test
	public void startupSyncAdoptsMergesDownloadsAndUploadPassReplacesOrCreates() throws Exception
	{
		// Drive: two package folders (the newer holds Saves), the profile in the older one, a slot
		// stored twice, and a slot whose etag matches the local backup.
		String root = drive.files().get( "root" ).execute().getId();
		String older = folder( activity.getPackageName(), root );
		String newer = folder( activity.getPackageName(), root );
		String saves = folder( "Saves", newer );
		String profile = upload( older, "Profile.zip", "", "pe1", zip( "arculat.lua", "drive lua", "pe1" ) );
		// stale and slot1 share a name; stale is uploaded first, so slot1 is the newer copy.
		String stale = upload( saves, "slot1", "Saves", "old", zip( "slot1", "old slot1", "old" ) );
		String slot1 = upload( saves, "slot1", "Saves", "s1", zip( "slot1", "drive slot1", "s1" ) );
		upload( saves, "slot2", "Saves", "s2", zip( "slot2", "drive slot2", "s2" ) );
		java.io.File slot2Zip = internal( "feral_drive/Saves/slot2.zip" );
		slot2Zip.getParentFile().mkdirs();
		// The local zip's comment s2 equals slot2's Drive etag, and the save file is 10 seconds
		// older than that zip, so slot2 counts as unchanged.
		byte[] localSlot2 = zip( "slot2", "local slot2", "s2" );
		java.nio.file.Files.write( slot2Zip.toPath(), localSlot2 );
		write( ext( SAVES + "slot2" ), "local slot2" ).setLastModified( slot2Zip.lastModified() - 10000 );
		write( ext( SAVES + "slot2.etag" ), "s2" );
		// This device's profile is the one on Drive (its etag).
		write( ext( DriveBackupTest.APPDATA + ".etag" ), "pe1" );

		startupSync();
		DriveBackupTest.flush( manager.driveHelper.executor );

		// The newer package folder is adopted, the older one is emptied, and the profile now lives
		// in the newer one.
		assertEquals( newer, manager.cloudClient.folderId );
		assertTrue( children( older ).isEmpty() );
		assertEquals( profile, children( newer ).get( 0 ).getId() );
		assertEquals( saves, ( (app.drive.DriveFolder)( (PackageAsset)manager.driveSources.get( "Saves" ) ).driveNode ).folderId );
		// Of the duplicates only the older upload is gone, leaving slot1 and slot2.
		assertFalse( children( saves ).stream().anyMatch( f -> f.getId().equals( stale ) ) );
		assertEquals( 2, children( saves ).size() );
		// slot1 had no local copy: it is downloaded, and its etag and local zip comment take the
		// Drive value s1.
		assertEquals( "drive slot1", read( ext( SAVES + "slot1" ) ) );
		assertEquals( "s1", read( ext( SAVES + "slot1.etag" ) ) );
		assertEquals( "s1", comment( internal( "feral_drive/Saves/slot1.zip" ) ) );
		// slot2 stays as it was, down to the bytes of its local zip.
		assertEquals( "local slot2", read( ext( SAVES + "slot2" ) ) );
		assertArrayEquals( localSlot2, java.nio.file.Files.readAllBytes( slot2Zip.toPath() ) );
		assertTrue( manager.filesUpdated );
		assertEquals( 1, EngineRecord.calls( "nativeStartupComplete" ).size() );

		// The backup pass after start-up: the profile replaces its Drive copy, a new slot is created,
		// and unchanged slots stay as they are.
		write( ext( "feral_app_support/VFS/Local/AppData/arculat.lua" ), "local lua" );
		write( ext( SAVES + "slot3" ), "local slot3" );
		activity.foregroundReady = true;
		activity.asyncDriveBackup( true );
		// Waits for both .etag files, which this pass writes for the edited profile and the new
		// slot, then drains the executor.
		waitFor( () -> ext( SAVES + "slot3.etag" ).exists() && ext( "feral_app_support/VFS/Local/AppData.etag" ).exists() );
		DriveBackupTest.flush( manager.driveHelper.executor );

		File newProfile = children( newer ).stream().filter( f -> f.getName().equals( "Profile.zip" ) ).findFirst().get();
		assertEquals( 1, children( newer ).stream().filter( f -> f.getName().equals( "Profile.zip" ) ).count() );
		// A new id: the profile's Drive copy is replaced by a new file, and only one Profile.zip
		// remains.
		assertNotEquals( profile, newProfile.getId() );
		assertEquals( md5( "local lua" ), newProfile.getAppProperties().get( "ETAG" ) );
		// The uploaded content is byte for byte the local backup zip.
		assertArrayEquals( java.nio.file.Files.readAllBytes( internal( "feral_drive/Profile.zip" ).toPath() ), media( newProfile.getId() ) );
		// Newest first: slot3 is at index 0, and slot1, untouched and oldest, keeps its id at
		// index 2.
		File slot3 = children( saves ).get( 0 );
		assertEquals( "slot3", slot3.getName() );
		assertEquals( "Saves", slot3.getAppProperties().get( "SAVE_TYPE" ) );
		assertEquals( md5( "local slot3" ), slot3.getAppProperties().get( "ETAG" ) );
		assertEquals( md5( "local slot3" ), read( ext( SAVES + "slot3.etag" ) ) );
		assertEquals( 3, children( saves ).size() );
		assertEquals( slot1, children( saves ).get( 2 ).getId() );
	}

	/**
	 * The start-up as the engine starts it, from a thread of its own; then the UI thread runs its
	 * share (waitFor) until done holds.
	 */
	void startup( BooleanSupplier done ) throws Exception
	{
		// onStartupDialog runs on a separate thread that is joined before waitFor pumps the UI
		// thread; every test passes the same arguments.
		Thread engine = new Thread( () -> activity.onStartupDialog( false, false, false, true, true ) );
		engine.start();
		engine.join();
		waitFor( done );
	}

	static int completions()
	{
		return EngineRecord.calls( "nativeStartupComplete" ).size();
	}

	void startupSync() throws Exception
	{
		startup( () -> completions() > 0 );
	}

	@Test
	public void startupRestoresANewerDriveProfileThatTheNextBackupPassKeeps() throws Exception
	{
		String root = drive.files().get( "root" ).execute().getId();
		// With nothing local to compare, start-up restores the Drive profile.
		String profile = upload( folder( activity.getPackageName(), root ), "Profile.zip", "", "pe2", zip( "arculat.lua", "other device", "pe2" ) );

		startupSync();
		assertEquals( "other device", read( ext( DriveBackupTest.APPDATA + "/arculat.lua" ) ) );

		// The backup pass zips nothing to upload: the restored files are not newer than their backup.
		activity.asyncDriveBackup( true );
		DriveBackupTest.flush( manager.driveHelper.executor );
		assertFalse( internal( "feral_drive/Profile.zip.tmp" ).exists() );
		// The same Drive file still carries pe2, so no upload replaced it.
		assertEquals( "pe2", drive.files().get( profile ).setFields( "appProperties" ).execute().getAppProperties().get( "ETAG" ) );
	}

	FeralCommonDialog restoreDialog()
	{
		// The dialog whose callback is the manager is the restore question; null while none is
		// attached.
		return (FeralCommonDialog)activity.getFragmentManager().getFragments().stream()
				.filter( f -> f instanceof FeralCommonDialog && ( (FeralCommonDialog)f ).callback == manager ).findFirst().orElse( null );
	}

	/** Answers the restore dialog with its button at index, and waits for start-up to complete. */
	void answer( int index ) throws Exception
	{
		// Start-up must stop at the shown dialog with no completion yet; the click then lets it
		// finish exactly once.
		startup( () -> restoreDialog() != null && restoreDialog().getDialog().isShowing() );
		assertEquals( 0, completions() );
		restoreDialog().buttons[index].performClick();
		waitFor( () -> completions() > 0 );
		assertEquals( 1, completions() );
	}

	@Test
	public void startupAsksWhetherADifferingDriveSaveReplacesTheLocalOne() throws Exception
	{
		String root = drive.files().get( "root" ).execute().getId();
		upload( folder( "Saves", folder( activity.getPackageName(), root ) ), "slot1", "Saves", "s1", zip( "slot1", "drive slot1", "s1" ) );
		write( ext( SAVES + "slot1" ), "local slot1" );

		// Button 1 keeps the local save.
		answer( 1 );
		assertEquals( "local slot1", read( ext( SAVES + "slot1" ) ) );

		// The next start asks again, as the backup from Drive still differs.
		launch();
		// Button 0 replaces the local save with Drive's.
		answer( 0 );
		assertEquals( "drive slot1", read( ext( SAVES + "slot1" ) ) );
	}

	@Test
	public void emptyDriveGetsOnePackageFolderHoldingItsSourceFolder() throws Exception
	{
		startupSync();

		// An empty Drive ends with one package folder, adopted as the cloud folder, holding only
		// Saves.
		List<File> top = children( drive.files().get( "root" ).execute().getId() );
		assertEquals( 1, top.size() );
		assertEquals( activity.getPackageName(), top.get( 0 ).getName() );
		assertEquals( top.get( 0 ).getId(), manager.cloudClient.folderId );
		List<File> inside = children( top.get( 0 ).getId() );
		assertEquals( 1, inside.size() );
		assertEquals( "Saves", inside.get( 0 ).getName() );
		assertEquals( 1, EngineRecord.calls( "nativeStartupComplete" ).size() );
	}

	@Test
	public void aListenerAddingAnotherOfItsKindLeavesTheRestToRun() throws Exception
	{
		CountDownLatch go = new CountDownLatch( 1 );
		List<String> heard = Collections.synchronizedList( new ArrayList<>() );
		// The task blocks on the latch so both listeners are attached before it completes.
		BaseTask task = manager.driveHelper.runTask( () -> { go.await(); return "listed"; } );
		// This success listener attaches another during dispatch; two entries heard show the added
		// listener runs and the complete listener is not skipped.
		task.addOnSuccessListener( r -> task.addOnSuccessListener( s -> heard.add( "added" ) ) );
		task.addOnCompleteListener( t -> heard.add( "complete" ) );
		go.countDown();
		waitFor( () -> heard.size() == 2 );
	}

	@Test
	public void aThrowingContinuationFailsItsTask() throws Exception
	{
		// The exception thrown by the continuation becomes the resulting task's exception, and the
		// task still completes.
		Task task = manager.driveHelper.runTask( () -> null ).continueWithTask( t -> { throw new IllegalStateException( "broken" ); } );
		waitFor( task::isComplete );
		assertTrue( task.getException() instanceof IllegalStateException );
	}

	@Test
	public void unreachableDriveStillFinishesStartup() throws Exception
	{
		// Stopped before start-up, so every Drive call fails; the manager keeps no cloud client or
		// Saves node, yet start-up completes once.
		server.stop();
		startupSync();

		assertNull( manager.cloudClient );
		assertNull( ( (PackageAsset)manager.driveSources.get( "Saves" ) ).driveNode );
		assertEquals( 1, EngineRecord.calls( "nativeStartupComplete" ).size() );
	}

	@Test
	public void startupMergeMovesAFileWithoutAppProperties() throws Exception
	{
		String root = drive.files().get( "root" ).execute().getId();
		String older = folder( activity.getPackageName(), root );
		folder( activity.getPackageName(), root );
		// A file with no appProperties in the older folder still moves during the merge, leaving
		// that folder empty.
		drive.files().create( new File().setName( "notes.txt" ).setParents( Collections.singletonList( older ) ) ).execute();

		startupSync();
		DriveBackupTest.flush( manager.driveHelper.executor );
		assertTrue( children( older ).isEmpty() );
	}

	@Test
	public void folderUnderAFolderNotYetOnDriveCreatesBoth() throws Exception
	{
		// pkg has a null parent and no folder on Drive yet; ensureFolder on saves creates pkg
		// first, then saves under it.
		DriveFolder pkg = new DriveFolder( manager.driveHelper, null, activity.getPackageName() );
		DriveFolder saves = new DriveFolder( manager.driveHelper, pkg, "Saves" );
		Task task = saves.ensureFolder();
		waitFor( task::isComplete );
		assertEquals( saves.folderId, children( pkg.folderId ).get( 0 ).getId() );
	}

	@Test
	public void folderThatDriveRefusesToCreateFailsItsTask() throws Exception
	{
		// Creating Saves under this parent fails at the server, and ensureFolder's task completes
		// unsuccessfully instead of hanging.
		Task task = new DriveFolder( manager.driveHelper, new DriveFolder( manager.driveHelper, "deleted", null, "x" ), "Saves" ).ensureFolder();
		waitFor( task::isComplete );
		assertFalse( task.isSuccessful() );
	}
}
