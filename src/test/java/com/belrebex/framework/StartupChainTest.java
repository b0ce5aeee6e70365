/*
 * Drives MainActivity's start-up chain under Robolectric: startupActions is a queue that
 * runNextStartupAction works through, and the chain ends in a single nativeStartupComplete call
 * whose arguments the tests read from EngineRecord. fromEngine plays calls from a separate thread,
 * as the engine makes them, and idle then runs whatever they posted to the main looper. The tests
 * cover a full run, a throwing action, a wait for the account, and a completion while the activity
 * is stopped, which is held back until onStart. The rest covers the profile-transfer request code
 * 1005, the flag kept in preferences, Firebase token requests and push notifications.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.belrebex.framework.firebase.FeralCloudMessagingService;
import com.belrebex.framework.fragments.ThemedDialogFragment;
import com.belrebex.tropico3.MainActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import engine.EngineRecord;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

/** The start-up chain, the profile-transfer choice at its end (the prompt itself: TransferGameTest), and push messages. */
@RunWith( RobolectricTestRunner.class )
public class StartupChainTest
{
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void start()
	{
		// setup leaves the activity resumed; the controller is kept so a test can stop and start
		// it again.
		controller = Robolectric.buildActivity( MainActivity.class ).setup();
		activity = controller.get();
		EngineRecord.clear();
	}

	static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** Plays engine calls as the engine does, from a thread of its own, and waits for them: what they throw fails the test. */
	public static <T> T fromEngine( Callable<T> calls ) throws Exception
	{
		// A fresh single-thread executor per call, so the calls never run on the main looper
		// thread.
		ExecutorService engine = Executors.newSingleThreadExecutor();
		try
		{
			// get waits at most 10 seconds: an exception thrown inside arrives wrapped in an
			// ExecutionException, and a call that hangs ends in a TimeoutException; either fails
			// the test.
			return engine.submit( calls ).get( 10, TimeUnit.SECONDS );
		}
		finally
		{
			// Shut down in finally, so the thread ends even when the call fails or times out.
			engine.shutdown();
		}
	}

	List<EngineRecord.Call> completions()
	{
		return EngineRecord.calls( "nativeStartupComplete" );
	}

	@Test
	public void engineStartupDialogRunsTheChainToOneCompletion() throws Exception
	{
		// The engine's request, with its five flags, builds the whole chain; idle then runs every
		// step it posted.
		fromEngine( () -> { activity.onStartupDialog( false, true, true, true, true ); return null; } );
		idle();

		assertEquals( 1, completions().size() );
		Object[] args = completions().get( 0 ).args;
		// 2 is the same first argument that the deferred completion carries, and true follows it.
		assertEquals( 2, args[0] );
		assertEquals( true, args[1] );
		// The third argument follows whether the overlay has a primary tab, and the fourth follows
		// Drive sync.
		assertEquals( activity.overlay.getPrimaryTab() != null, args[2] );
		assertEquals( activity.isDriveSyncEnabled(), args[3] );
		assertTrue( activity.foregroundReady );
		// A full run leaves the queue empty, the progress dialog gone, the network dialog created
		// and the transfer handler registered under 1005.
		assertTrue( activity.startupActions.isEmpty() );
		assertNull( activity.progressDialog );
		assertNotNull( activity.feralNetDialog );
		assertTrue( activity.dialogHandlers.get( 1005 ) instanceof PendingTransferHandler );

		// The loading screen stays until the engine hides it.
		ThemedDialogFragment loadingScreen = activity.loadingScreen;
		assertTrue( loadingScreen.getDialog().isShowing() );
		fromEngine( () -> { activity.hideLoadingScreen(); return null; } );
		idle();
		assertNull( activity.loadingScreen );
		// hideLoadingScreen both clears the field and removes the fragment.
		assertFalse( loadingScreen.isAdded() );
	}

	@Test
	public void throwingActionReportsCompletionAndStopsTheChain()
	{
		// Cast to Runnable so the lambda is typed as a plain action placed ahead of a normal task.
		activity.startupActions.add( (Runnable)() -> { throw new IllegalStateException( "broken" ); } );
		activity.startupActions.add( new GameActivityTask( activity, 19 ) );
		activity.runNextStartupAction();
		idle();

		assertEquals( 1, completions().size() );
		// A failure reports -1 and false instead of the values a full run sends.
		assertEquals( -1, completions().get( 0 ).args[0] );
		assertEquals( false, completions().get( 0 ).args[1] );
		assertFalse( activity.foregroundReady );
		// Task 19 is still queued, so nothing after the failing step ran.
		assertEquals( 1, activity.startupActions.size() );
	}

	@Test
	public void accountWaitEndsWithTheSignInResult()
	{
		// With no sign-in result waiting, task 15 has to wait for the account before the chain
		// moves on.
		activity.signInPending = false;
		activity.startupActions.add( new GameActivityTask( activity, 15 ) );
		activity.startupActions.add( new GameActivityTask( activity, 19 ) );
		activity.runNextStartupAction();
		idle();
		assertTrue( activity.waitingForAccount );
		assertTrue( completions().isEmpty() );

		// The failed sign-in result ends the wait, and the chain goes on to task 19, which sends
		// the completion.
		activity.onGooglePlaySignInResult( null, false );
		idle();
		assertFalse( activity.waitingForAccount );
		assertEquals( 1, completions().size() );
	}

	@Test
	public void completionWhileStoppedIsReplayedInOnStart()
	{
		// Stopped before the chain runs, so the completion cannot be sent yet and is marked
		// deferred instead.
		controller.pause().stop();
		activity.startupActions.add( new GameActivityTask( activity, 19 ) );
		activity.runNextStartupAction();
		idle();
		assertTrue( activity.startupDeferred );
		assertTrue( completions().isEmpty() );

		// onStart sends the held completion with the usual first argument, 2, and clears the
		// deferred mark.
		controller.start();
		assertEquals( 1, completions().size() );
		assertEquals( 2, completions().get( 0 ).args[0] );
		assertTrue( activity.foregroundReady );
		assertFalse( activity.startupDeferred );
	}

	void installDemo()
	{
		ShadowPackageManager packages = shadowOf( activity.getPackageManager() );
		// Registers the demo package with a launcher activity, so a query for its launch intent
		// finds it.
		ComponentName demo = new ComponentName( "com.belrebex.tropico3demo", "com.belrebex.tropico3demo.MainActivity" );
		packages.addPackage( demo.getPackageName() );
		packages.addActivityIfNotPresent( demo );
		IntentFilter launcher = new IntentFilter( Intent.ACTION_MAIN );
		launcher.addCategory( Intent.CATEGORY_LAUNCHER );
		packages.addIntentFilterForActivity( demo, launcher );
	}

	IntentForResult transferRequest()
	{
		// Drains the queue like the data test does: other codes are dropped, and null means no
		// transfer was started.
		for( IntentForResult request; (request = shadowOf( activity ).getNextStartedActivityForResult()) != null; )
		{
			if( request.requestCode == 1005 )
			{
				return request;
			}
		}
		return null;
	}

	boolean transferRequested()
	{
		return activity.getPreferences().getBoolean( "ProfileTransferRequested", false );
	}

	@Test
	public void withoutTheDemoOrWithTransferDisabledOnlyTheFlagIsStored()
	{
		// Without the demo, finishing start-up starts no transfer but still stores the flag.
		activity.onStartupFinished();
		assertNull( transferRequest() );
		assertTrue( transferRequested() );

		// commit rather than apply, so the flag is gone before the second onStartupFinished reads
		// it.
		activity.getPreferences().edit().remove( "ProfileTransferRequested" ).commit();
		installDemo();
		// With the demo installed, the disabled switch alone keeps the transfer from starting.
		activity.profileTransferDisabled = true;
		activity.onStartupFinished();
		assertNull( transferRequest() );
		assertTrue( transferRequested() );
	}

	@Test
	public void engineTokenRequestGetsTheSameTokenTwice() throws Exception
	{
		// The device installs the manifest's providers at process start; Robolectric leaves them out.
		Robolectric.setupContentProvider( FirebaseInitProvider.class, "com.belrebex.tropico3.firebaseinitprovider" );
		// Two requests from the engine thread, each followed by idle so its token result is
		// recorded before the next request.
		for( int i = 0; i < 2; i++ )
		{
			fromEngine( () -> { FeralCloudMessagingService.requestToken(); return null; } );
			idle();
		}

		List<EngineRecord.Call> tokens = EngineRecord.calls( "nativeTokenObtained" );
		assertEquals( 2, tokens.size() );
		assertFalse( ( (String)tokens.get( 0 ).args[0] ).isEmpty() );
		// Both calls hand over the same non-empty token.
		assertEquals( tokens.get( 0 ).args[0], tokens.get( 1 ).args[0] );
	}

	@Test
	public void pushNotificationGoesToThePushChannel() throws Exception
	{
		NotificationManager manager = (NotificationManager)RuntimeEnvironment.getApplication().getSystemService( Context.NOTIFICATION_SERVICE );
		FeralCloudMessagingService service = Robolectric.setupService( FeralCloudMessagingService.class );

		Bundle data = new Bundle();
		data.putString( "from", "12345" );
		data.putString( "kind", "news" );
		// A message that carries only data posts no notification.
		service.onMessageReceived( new RemoteMessage( data ) );
		assertNull( shadowOf( manager ).getNotification( 0 ) );

		// The gcm.n keys give the same message a notification part with a title and a body, which
		// RemoteMessage reads.
		data.putString( "gcm.n.e", "1" );
		data.putString( "gcm.n.title", "News" );
		data.putString( "gcm.n.body", "A new message awaits." );
		service.onMessageReceived( new RemoteMessage( data ) );
		// The notification is posted under id 0 on the push channel, and the channel itself gets
		// created.
		Notification notification = shadowOf( manager ).getNotification( 0 );
		assertEquals( "push", notification.getChannelId() );
		assertEquals( "News", notification.extras.getString( Notification.EXTRA_TITLE ) );
		assertEquals( "A new message awaits.", notification.extras.getString( Notification.EXTRA_TEXT ) );
		assertNotNull( manager.getNotificationChannel( "push" ) );
		// Auto-cancel, so a tap dismisses the notification.
		assertTrue( ( notification.flags & Notification.FLAG_AUTO_CANCEL ) != 0 );

		// Sending its content intent starts MainActivity.
		notification.contentIntent.send();
		Intent started = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
		assertEquals( MainActivity.class.getName(), started.getComponent().getClassName() );
	}
}
