/*
 * Covers MainActivity's side of profile transfer and its outgoing email, share and download
 * requests, run against a freshly started activity. Requests started for a result are read from
 * the Robolectric shadow and answered with receiveResult or onActivityResult. The request codes
 * are 1003 for email, 1004 for the share chooser and 1005 for a profile request. Email and share
 * each allow one open request, so a second call before the result is expected to start nothing.
 * Files and zips come from TransferActivityTest's helpers, and its provider cache is cleared
 * before each test.
 */
package com.belrebex.tropico3;

import static com.belrebex.tropico3.TransferActivityTest.offer;
import static com.belrebex.tropico3.TransferActivityTest.readZip;
import static com.belrebex.tropico3.TransferActivityTest.write;
import static com.belrebex.tropico3.TransferActivityTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.belrebex.framework.PendingTransferHandler;
import com.belrebex.framework.TaskExecutor;
import com.sun.net.httpserver.HttpServer;

import engine.EngineRecord;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

@RunWith( RobolectricTestRunner.class )
public class TransferGameTest
{
	MainActivity activity;

	@Before
	public void start() throws Exception
	{
		TransferActivityTest.freshProviderRoots();
		EngineRecord.clear();
		activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		// Start-up's own requests (permissions) are not this test's.
		while( shadowOf( activity ).getNextStartedActivityForResult() != null );
	}

	static String read( File file ) throws Exception
	{
		return new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
	}

	static String read( Uri uri ) throws Exception
	{
		try( InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream( uri ) )
		{
			return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
		}
	}

	File support( String path )
	{
		return new File( TransferActivityTest.support(), path );
	}

	String pending()
	{
		return PreferenceManager.getDefaultSharedPreferences( activity ).getString( "PendingProfileTransfer", null );
	}

	@Test
	public void startupAppliesAReceivedProfileOnce() throws Exception
	{
		write( support( "VFS/Local/AppData/save1.sav" ), "old" );
		// A type 1 transfer from DEMO leaves the profile pending for the next start-up.
		TransferActivityTest.transfer( TransferActivityTest.DEMO, Intent.ACTION_SYNC, 1, "profile",
			offer( zip( "VFS/Local/AppData/save1.sav", "from demo", "preferences/p.xml", "prefs" ) ) );

		// The engine's start-up dialog call runs the start-up chain, which ends in onStartupFinished.
		activity.onStartupDialog( false, false, false, false, false );
		ShadowLooper.idleMainLooper();

		// The zip overwrote the older save and added the preferences file, and the pending name
		// was cleared.
		assertEquals( "from demo", read( support( "VFS/Local/AppData/save1.sav" ) ) );
		assertEquals( "prefs", read( support( "preferences/p.xml" ) ) );
		assertNull( pending() );
		assertSame( activity.transferHandler, activity.dialogHandlers.get( 1005 ) );

		write( support( "VFS/Local/AppData/save1.sav" ), "played on" );
		// Running the end of start-up again must not reapply the profile, because nothing is
		// pending any more.
		activity.onStartupFinished();
		assertEquals( "played on", read( support( "VFS/Local/AppData/save1.sav" ) ) );
	}

	@Test
	public void result1005AppliesTheProfileAndRunsAfterTransferOnTheLastReturn() throws Exception
	{
		// With the demo installed, start-up asks it for its profile (request 1005).
		ComponentName demo = new ComponentName( TransferActivityTest.DEMO, "DemoActivity" );
		IntentFilter launcher = new IntentFilter( Intent.ACTION_MAIN );
		launcher.addCategory( Intent.CATEGORY_LAUNCHER );
		// Registering a launcher activity under the DEMO package is what makes start-up ask it for
		// its profile.
		shadowOf( activity.getPackageManager() ).addActivityIfNotPresent( demo );
		shadowOf( activity.getPackageManager() ).addIntentFilterForActivity( demo, launcher );
		activity.onStartupDialog( false, false, false, false, false );
		ShadowLooper.idleMainLooper();

		IntentForResult ask = shadowOf( activity ).getNextStartedActivityForResult();
		assertEquals( 1005, ask.requestCode );
		assertEquals( Intent.ACTION_SYNC, ask.intent.getAction() );
		assertEquals( TransferActivityTest.DEMO, ask.intent.getPackage() );
		assertEquals( 2, ask.intent.getIntExtra( Intent.EXTRA_INTENT, 0 ) );
		assertEquals( "profile", ask.intent.getStringExtra( Intent.EXTRA_TEXT ) );
		PendingTransferHandler handler = activity.transferHandler;
		// One request is out; ProfileTransferRequested is set only after the last one returns.
		assertEquals( 1, handler.busyCount );
		assertFalse( activity.getPreferences().getBoolean( "ProfileTransferRequested", false ) );
		handler.busyCount++;   // a second request still out

		Intent answer = new Intent( Intent.ACTION_SYNC, offer( zip( "VFS/Local/AppData/save1.sav", "from demo" ) ) );
		answer.putExtra( Intent.EXTRA_INTENT, 1 );
		answer.putExtra( Intent.EXTRA_TEXT, "profile" );
		// The answer carries type 1 and an offered zip, the way FileTransferActivity answers a
		// type 2 request.
		shadowOf( activity ).receiveResult( ask.intent, Activity.RESULT_OK, answer );

		assertEquals( "from demo", read( support( "VFS/Local/AppData/save1.sav" ) ) );
		assertNull( pending() );
		assertTrue( handler.ready && activity.profileTransferPending );
		// Applying the answer drops the count from 2 to 1; with one still out, the handler stays
		// ready and the transfer stays pending.
		assertEquals( 1, handler.busyCount );

		// The last one returns empty-handed: afterTransfer runs once and is cleared.
		activity.onActivityResult( 1005, Activity.RESULT_CANCELED, null );
		// The last return brings the count to 0, which runs afterTransfer once, clears it, and
		// marks the transfer requested.
		assertEquals( 0, handler.busyCount );
		assertNull( handler.afterTransfer );
		assertFalse( handler.ready );
		assertFalse( activity.profileTransferPending );
		assertTrue( activity.getPreferences().getBoolean( "ProfileTransferRequested", false ) );
	}

	@Test
	public void emailZipsAttachmentsAndResult1003AllowsTheNext() throws Exception
	{
		File a = write( new File( activity.getFilesDir(), "logs/a.txt" ), "A" );
		File b = write( new File( activity.getFilesDir(), "b.txt" ), "B" );
		// The second call comes while the first email is still open and is ignored.
		activity.doEmailIntent( "help@example.com", "Report", "Body", new String[]{ a.getPath(), b.getPath() }, false );
		activity.doEmailIntent( "help@example.com", "Ignored", null, null, false );

		IntentForResult sent = shadowOf( activity ).getNextStartedActivityForResult();
		assertEquals( 1003, sent.requestCode );
		assertEquals( Intent.ACTION_SEND, sent.intent.getAction() );
		assertEquals( "Body", sent.intent.getStringExtra( Intent.EXTRA_TEXT ) );
		Uri stream = sent.intent.getParcelableExtra( Intent.EXTRA_STREAM );
		assertTrue( stream.getPath().contains( "email_attachments_" ) );
		// Attachments are zipped under their file names only: logs/a.txt becomes a.txt.
		assertEquals( "{a.txt=A, b.txt=B}", readZip( stream ).toString() );
		assertNull( shadowOf( activity ).getNextStartedActivityForResult() );

		shadowOf( activity ).receiveResult( sent.intent, Activity.RESULT_OK, null );
		// Result 1003 tells the engine the email is done and frees the slot for the next email.
		assertEquals( 1, EngineRecord.calls( "nativeSendEmailComplete" ).size() );

		activity.doEmailIntent( "help@example.com", "Text only", "Hello", null, false );
		sent = shadowOf( activity ).getNextStartedActivityForResult();
		assertEquals( "Hello", sent.intent.getStringExtra( Intent.EXTRA_TEXT ) );
		// Without attachments, the intent carries no stream.
		assertFalse( sent.intent.hasExtra( Intent.EXTRA_STREAM ) );
	}

	static Intent shared( IntentForResult chooser )
	{
		assertEquals( 1004, chooser.requestCode );
		assertEquals( Intent.ACTION_CHOOSER, chooser.intent.getAction() );
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		return chooser.intent.getParcelableExtra( Intent.EXTRA_INTENT );
	}

	@Test
	public void shareOfPathBytesAndTextEachWaitFor1004() throws Exception
	{
		File shot = write( new File( activity.getFilesDir(), "shot.png" ), "png" );
		activity.doShareContentIntent( "image/png", shot.getPath(), null );
		// Ignored, because the chooser for the image is still open.
		activity.doShareTextIntent( "ignored while a share is open" );
		IntentForResult chooser = shadowOf( activity ).getNextStartedActivityForResult();
		Intent send = shared( chooser );
		assertEquals( "image/png", send.getType() );
		Uri uri = send.getParcelableExtra( Intent.EXTRA_STREAM );
		assertTrue( uri.getPath().endsWith( "/shot.png" ) );
		assertEquals( "png", read( uri ) );
		assertNull( shadowOf( activity ).getNextStartedActivityForResult() );

		shadowOf( activity ).receiveResult( chooser.intent, Activity.RESULT_OK, null );
		// Raw bytes are first written to a sharing_content_ file and shared from there.
		activity.doShareContentIntent( "application/octet-stream", null, new byte[]{ 'r', 'a', 'w' } );
		chooser = shadowOf( activity ).getNextStartedActivityForResult();
		uri = shared( chooser ).getParcelableExtra( Intent.EXTRA_STREAM );
		assertTrue( uri.getPath().contains( "sharing_content_" ) );
		assertEquals( "raw", read( uri ) );

		shadowOf( activity ).receiveResult( chooser.intent, Activity.RESULT_OK, null );
		activity.doShareTextIntent( "Look" );
		send = shared( shadowOf( activity ).getNextStartedActivityForResult() );
		assertEquals( "text/plain", send.getType() );
		assertEquals( "Look", send.getStringExtra( Intent.EXTRA_TEXT ) );
	}

	@Test
	public void shareOfAPathThatCannotBeReadStartsNothing() throws Exception
	{
		File shot = write( new File( activity.getFilesDir(), "shot.png" ), "png" );
		activity.doShareContentIntent( "image/png", shot.getPath(), null );
		// Answers the first share so the slot is free before the file is deleted.
		shadowOf( activity ).receiveResult( shadowOf( activity ).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null );
		assertTrue( shot.delete() );

		activity.doShareContentIntent( "image/png", shot.getPath(), null );
		// An unreadable path starts no chooser.
		assertNull( shadowOf( activity ).getNextStartedActivityForResult() );
	}

	@Test
	public void downloadWritesFileAndEtagOn200AndLeavesThemOn304() throws Exception
	{
		List<String> seen = new ArrayList<>();
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/news.txt", exchange -> {
			// String.valueOf turns a missing header into the text null, so the first request is
			// recorded as null.
			String tag = String.valueOf( exchange.getRequestHeaders().getFirst( "If-None-Match" ) );
			seen.add( tag );
			if( tag.equals( "\"v1\"" ) )
			{
				// A length of -1 sends the 304 with no body.
				exchange.sendResponseHeaders( 304, -1 );
			}
			else
			{
				byte[] body = "fresh news".getBytes( StandardCharsets.UTF_8 );
				exchange.getResponseHeaders().set( "ETag", "\"v1\"" );
				exchange.sendResponseHeaders( 200, body.length );
				exchange.getResponseBody().write( body );
			}
			exchange.close();
		} );
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/news.txt";
			// The ETag is kept beside the file, at its path plus .etag.
			File file = new File( activity.getFilesDir(), "news.txt" ), etag = new File( file.getPath() + ".etag" );
			for( String expected : new String[]{ "fresh news", "kept" } )
			{
				activity.downloadFile( url, file.getPath() );
				// Waits up to 10 seconds on an empty task submitted to the shared executor after
				// the download; the checks below rely on the download having finished by then.
				TaskExecutor.sharedExecutor.submit( () -> {} ).get( 10, TimeUnit.SECONDS );
				assertEquals( expected, read( file ) );
				assertEquals( "\"v1\"", read( etag ) );
				// Overwriting the file shows what the second pass does: its request carries "v1",
				// gets 304 and leaves both files as they are.
				write( file, "kept" );
			}
			// The first request had no If-None-Match, and the second sent the stored ETag.
			assertEquals( "[null, \"v1\"]", seen.toString() );
		}
		finally
		{
			server.stop( 0 );
		}
	}
}
