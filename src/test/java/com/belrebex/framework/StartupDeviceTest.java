/*
 * Checks the device services MainActivity offers the engine, each through the Robolectric shadows
 * of the system services involved and the calls recorded in EngineRecord: battery and power
 * saving, network type, permissions, preferences and locale, store and view intents,
 * notifications, the cipher, game controllers, audio routes, display cutouts, system bars, the
 * notch calibration fragment and the offscreen web view. Each test starts from a freshly set-up
 * activity and an empty record. battery sends a sticky battery broadcast, last returns the
 * arguments of the latest recorded call of a name, and device builds an InputDevice with a chosen
 * id and sources. Several tests pause and resume the controller, because some watchers only
 * reconcile on resume.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.belrebex.framework.fragments.NotchCalibrationFragment;
import com.belrebex.tropico3.MainActivity;

import engine.EngineRecord;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/** Device facts, cipher, input and display watchers and notch calibration, as the engine asks. */
@RunWith( RobolectricTestRunner.class )
public class StartupDeviceTest
{
	Application app;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void start()
	{
		app = RuntimeEnvironment.getApplication();
		// Kept as a controller so tests can pause, stop and resume the activity.
		controller = Robolectric.buildActivity( MainActivity.class ).setup();
		activity = controller.get();
		EngineRecord.clear();
	}

	void battery( int status, int level )
	{
		Intent intent = new Intent( Intent.ACTION_BATTERY_CHANGED );
		// The scale is 100, so level and percentage agree: a level of 45 reads back as 45.
		intent.putExtra( "status", status ).putExtra( "level", level ).putExtra( "scale", 100 );
		// Sticky, so the last battery state stays available to any receiver that registers later.
		app.sendStickyBroadcast( intent );
		idle();
	}

	static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	static Object[] last( String name )
	{
		List<EngineRecord.Call> calls = EngineRecord.calls( name );
		// null when the name was never called; otherwise the arguments of the latest call, so a
		// test sees only the most recent report.
		return calls.isEmpty() ? null : calls.get( calls.size() - 1 ).args;
	}

	static InputDevice device( int id, String name, int sources )
	{
		InputDevice device = ShadowInputDevice.makeInputDeviceNamed( name );
		// InputDevice has no setters for these, so its private mId and mSources fields are set by
		// reflection.
		ReflectionHelpers.setField( device, "mId", id );
		ReflectionHelpers.setField( device, "mSources", sources );
		return device;
	}

	@Test
	public void batteryStatusFollowsBothReceivers()
	{
		// Status 2 is BatteryManager's charging status, and 3 is discharging.
		battery( 2, 45 );
		FeralGameActivity.BatteryStatus status = activity.getBatteryStatus();
		assertTrue( status.mIsCharging );
		assertEquals( 45, status.mLevel );
		assertFalse( status.mLowPowerMode );

		battery( 3, 44 );
		// The power-save mode is set on the shadow first, so the broadcast that follows finds it
		// on.
		shadowOf( (PowerManager)app.getSystemService( Context.POWER_SERVICE ) ).setIsPowerSaveMode( true );
		app.sendBroadcast( new Intent( PowerManager.ACTION_POWER_SAVE_MODE_CHANGED ) );
		idle();
		status = activity.getBatteryStatus();
		assertFalse( status.mIsCharging );
		assertEquals( 44, status.mLevel );
		assertTrue( status.mLowPowerMode );
		// Two calls, one power-save receiver.
		assertEquals( 1, shadowOf( app ).getReceiversForIntent( new Intent( PowerManager.ACTION_POWER_SAVE_MODE_CHANGED ) ).size() );
	}

	@Test
	public void networkFactsComeFromTheActiveNetwork()
	{
		ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf( capabilities ).addTransportType( NetworkCapabilities.TRANSPORT_WIFI );
		shadowOf( capabilities ).addCapability( NetworkCapabilities.NET_CAPABILITY_INTERNET );
		// Capabilities are set for the active network, the one the activity reads.
		shadowOf( connectivity ).setNetworkCapabilities( connectivity.getActiveNetwork(), capabilities );
		// A Wi-Fi transport reports type 2 and a cellular one type 1, as the next assert checks.
		assertEquals( 2, activity.getNetworkType() );
		assertTrue( activity.hasNetworkCapability( NetworkCapabilities.NET_CAPABILITY_INTERNET ) );

		capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf( capabilities ).addTransportType( NetworkCapabilities.TRANSPORT_CELLULAR );
		shadowOf( connectivity ).setNetworkCapabilities( connectivity.getActiveNetwork(), capabilities );
		assertEquals( 1, activity.getNetworkType() );

		shadowOf( (TelephonyManager)activity.getSystemService( Context.TELEPHONY_SERVICE ) ).setNetworkOperatorName( "Isla Net" );
		assertEquals( "Isla Net", activity.getNetworkOperatorName() );
	}

	@Test
	public void permissionIsAskedOnceThenSentToSettings()
	{
		String name = "android.permission.BLUETOOTH_CONNECT";
		// Not yet asked: the permission is requested under code 7, and false means not granted
		// yet.
		assertFalse( activity.requestPermission( 7, name, "AskedBluetooth" ) );
		assertEquals( 7, shadowOf( activity ).getLastRequestedPermission().requestCode );

		activity.getPreferences().edit().putBoolean( "AskedBluetooth", true ).commit();
		// Once the preference records that it was asked, the same call opens the app's settings
		// page instead.
		assertFalse( activity.requestPermission( 7, name, "AskedBluetooth" ) );
		assertEquals( "android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf( activity ).getNextStartedActivityForResult().intent.getAction() );

		shadowOf( app ).grantPermissions( name );
		// Granted, the call returns true.
		assertTrue( activity.requestPermission( 7, name, "AskedBluetooth" ) );
	}

	@Test
	public void preferencesAreNeverOverwrittenAndTheSavedLocaleWins()
	{
		// An empty value is not stored, so it reads back as null.
		activity.addAndroidPreference( "Difficulty", "" );
		assertNull( activity.getAndroidPreference( "Difficulty" ) );
		activity.addAndroidPreference( "Difficulty", "hard" );
		// The first stored value stays, so "easy" is ignored.
		activity.addAndroidPreference( "Difficulty", "easy" );
		assertEquals( "hard", activity.getAndroidPreference( "Difficulty" ) );

		activity.setCurrentLocale( "de_DE" );
		// A new activity applies the saved locale.
		MainActivity next = Robolectric.buildActivity( MainActivity.class ).setup().get();
		assertEquals( new Locale( "de", "DE" ), next.getResources().getConfiguration().getLocales().get( 0 ) );

		// A null locale means: detect again (the device's en_US is available).
		activity.setCurrentLocale( null );
		// A null locale is stored as an empty string under _locale.
		assertEquals( "", activity.getAndroidPreference( "_locale" ) );
		next = Robolectric.buildActivity( MainActivity.class ).setup().get();
		assertEquals( new Locale( "en", "US" ), next.getResources().getConfiguration().getLocales().get( 0 ) );
	}

	@Test
	public void storePageAndViewIntent()
	{
		// The first request opens the store page, limited to the Play Store package, and returns
		// true; a second request returns false.
		assertTrue( activity.onRequestPlaystoreReview() );
		Intent store = shadowOf( activity ).getNextStartedActivity();
		assertEquals( "https://play.google.com/store/apps/details?id=com.belrebex.tropico3", store.getDataString() );
		assertEquals( "com.android.vending", store.getPackage() );
		assertFalse( activity.onRequestPlaystoreReview() );

		// With checkActivities on, an intent that no activity resolves fails to start, and
		// doViewIntent reports false.
		shadowOf( app ).checkActivities( true );
		assertFalse( activity.doViewIntent( "nothing:x" ) );
	}

	@Test
	public void notificationNeedsThePermission()
	{
		NotificationManager manager = (NotificationManager)app.getSystemService( Context.NOTIFICATION_SERVICE );
		// Denied, the notification is not posted.
		shadowOf( app ).denyPermissions( "android.permission.POST_NOTIFICATIONS" );
		activity.sendNotification( "Tropico", "The council awaits", 7 );
		assertNull( shadowOf( manager ).getNotification( 7 ) );

		shadowOf( app ).grantPermissions( "android.permission.POST_NOTIFICATIONS" );
		activity.sendNotification( "Tropico", "The council awaits", 7 );
		Notification notification = shadowOf( manager ).getNotification( 7 );
		// Notifications from the engine go to the general channel under the id given, 7.
		assertEquals( "general", notification.getChannelId() );
		assertEquals( "The council awaits", notification.extras.getString( Notification.EXTRA_TEXT ) );
	}

	@Test
	public void cipherRoundTripMd5AndTamperedPayload()
	{
		FeralCipher cipher = activity.getCipher();
		byte[] plain = "The council".getBytes( StandardCharsets.UTF_8 );
		String sealed = cipher.encryptBase64( "profile", plain );
		// Sealing the same bytes twice gives different text, yet each result still opens to the
		// plain bytes.
		assertNotEquals( sealed, cipher.encryptBase64( "profile", plain ) );
		assertArrayEquals( plain, cipher.decryptBase64( "profile", sealed ) );
		// MD5("abc"), Base64 without padding; without NO_WRAP a line break ends it.
		assertEquals( "kAFQmDzST7DWlj99KOF/cg\n", cipher.hashMD5( "abc".getBytes( StandardCharsets.UTF_8 ) ) );

		// A tampered payload and a failed seal fail alone: the key and what it sealed stay.
		char[] chars = sealed.toCharArray();
		// Swaps character 20 for another Base64 letter, which alters the sealed payload without
		// breaking its encoding.
		chars[20] = chars[20] == 'A' ? 'B' : 'A';
		assertNull( cipher.decryptBase64( "profile", new String( chars ) ) );
		// A null input seals to null.
		assertNull( cipher.encryptBase64( "profile", null ) );
		assertArrayEquals( plain, cipher.decryptBase64( "profile", sealed ) );
	}

	@Test
	public void controllersAreReconciledWhileResumedAndTracked()
	{
		InputManager input = (InputManager)app.getSystemService( Context.INPUT_SERVICE );
		// One joystick and one keyboard; only the joystick counts as a controller.
		shadowOf( input ).addInputDevice( device( 41, "Pad", InputDevice.SOURCE_JOYSTICK ) );
		shadowOf( input ).addInputDevice( device( 42, "Keys", InputDevice.SOURCE_KEYBOARD ) );

		activity.getGameControllerDetector().setTrackingEnable( true );
		idle();
		// Enabling tracking reports the pad alone, with the arguments 41, "Pad", 0, 0.
		assertEquals( Arrays.asList( 41, "Pad", 0, 0 ), Arrays.asList( last( "nativeInputDeviceAdded" ) ) );

		// A pad that goes while paused is reported on resume.
		controller.pause();
		// Removed while paused, the pad is only reported as gone after the resume.
		shadowOf( input ).removeInputDevice( 41 );
		controller.resume();
		idle();
		assertEquals( 41, last( "nativeInputDeviceRemoved" )[0] );

		// With tracking off, a new pad stays unreported across a pause and resume, so the added
		// count stays at 1.
		activity.getGameControllerDetector().setTrackingEnable( false );
		shadowOf( input ).addInputDevice( device( 43, "Pad 2", InputDevice.SOURCE_JOYSTICK ) );
		controller.pause().resume();
		idle();
		assertEquals( 1, EngineRecord.calls( "nativeInputDeviceAdded" ).size() );
	}

	@Test
	public void audioRouteFollowsHeadsetAndBluetooth()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice headset = adapter.getRemoteDevice( "00:11:22:33:44:55" );
		// Held in an array so the anonymous profile can read the state while the test changes it.
		int[] state = { BluetoothProfile.STATE_CONNECTED };
		// The headset profile reports the headset as connected only while state[0] says so.
		shadowOf( adapter ).setProfileProxy( BluetoothProfile.HEADSET, new BluetoothProfile()
		{
			public List<BluetoothDevice> getConnectedDevices() { return state[0] == STATE_CONNECTED ? Collections.singletonList( headset ) : Collections.emptyList(); }
			public List<BluetoothDevice> getDevicesMatchingConnectionStates( int[] states ) { return null; }
			public int getConnectionState( BluetoothDevice device ) { return state[0]; }
			public void onServiceConnected( IBinder service ) {}
			public void onServiceDisconnected() {}
			public BluetoothAdapter getAdapter() { return adapter; }
		} );

		// The profile binds in onCreate and finds the headset connected.
		Robolectric.buildActivity( MainActivity.class ).setup();
		// Bluetooth connected and no microphone: true, false.
		assertEquals( Arrays.asList( true, false ), Arrays.asList( last( "nativeExternalAudioChanges" ) ) );

		state[0] = BluetoothProfile.STATE_DISCONNECTED;
		// The ACL disconnect broadcast makes the activity read the profile again, now
		// disconnected.
		app.sendBroadcast( new Intent( BluetoothDevice.ACTION_ACL_DISCONNECTED ).putExtra( BluetoothDevice.EXTRA_DEVICE, headset ) );
		idle();
		assertEquals( Arrays.asList( false, false ), Arrays.asList( last( "nativeExternalAudioChanges" ) ) );

		// A wired headset plugged in with a microphone reports true, true.
		app.sendBroadcast( new Intent( "android.intent.action.HEADSET_PLUG" ).putExtra( "state", 1 ).putExtra( "microphone", 1 ) );
		idle();
		assertEquals( Arrays.asList( true, true ), Arrays.asList( last( "nativeExternalAudioChanges" ) ) );
	}

	@Test
	public void cutoutsReachTheEngineAsFractionsOfTheWindow()
	{
		View decor = activity.getWindow().getDecorView();
		// The cutout's bounding rect spans x 100 to 200 and y 0 to 50, under a top safe inset of
		// 50.
		DisplayCutout cutout = new DisplayCutout( Insets.of( 0, 50, 0, 0 ), null, new Rect( 100, 0, 200, 50 ), null, null );
		decor.dispatchApplyWindowInsets( new WindowInsets.Builder().setDisplayCutout( cutout ).build() );
		idle();

		Object[] args = last( "nativeSetCutouts" );
		// One cutout; its left edge 100 arrives divided by the window width, and 50 arrives
		// divided by its height.
		assertEquals( 1, args[0] );
		assertEquals( 100f / decor.getWidth(), ((float[])args[1])[0], 1e-6 );
		assertEquals( 50f / decor.getHeight(), ((float[])args[4])[0], 1e-6 );

		// No cutout sends nothing, so the engine keeps what it had.
		EngineRecord.clear();
		decor.dispatchApplyWindowInsets( new WindowInsets.Builder().build() );
		idle();
		assertNull( last( "nativeSetCutouts" ) );
	}

	@Test
	public void systemBarsAreHiddenAgainAfterTwoSeconds()
	{
		// With the navigation bar hidden, the reported changes re-apply nothing.
		View decor = activity.getWindow().getDecorView();
		decor.setSystemUiVisibility( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
		// The navigation flag is already set, so waiting three seconds changes nothing.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 3 ) );
		assertEquals( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility() );

		// Any reported change reaches the engine at once, while the flags are only applied again
		// later.
		decor.dispatchSystemUiVisibilityChanged( 0 );
		assertEquals( 0, last( "nativeSystemUiVisibilityChange" )[0] );
		// At 1999 ms the old flags remain; the next millisecond reaches two seconds and applies
		// the full set.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 1999 ) );
		assertEquals( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility() );
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 1 ) );
		assertEquals( 3846, decor.getSystemUiVisibility() );

		decor.setSystemUiVisibility( 0 );
		// Regaining focus applies the full set at once, without the two-second wait.
		activity.onWindowFocusChanged( true );
		assertEquals( 3846, decor.getSystemUiVisibility() );
	}

	@Test
	public void renderUnderNotchAndKeyboardFrame()
	{
		activity.setRenderUnderNotch( true );
		// Rendering under the notch switches the window to the short-edges cutout mode.
		assertEquals( WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.getWindow().getAttributes().layoutInDisplayCutoutMode );

		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame( frame );
		activity.onCheckKeyboardVisibility();
		// The keyboard check sends the window's visible frame as left, top, right, bottom.
		assertEquals( Arrays.asList( frame.left, frame.top, frame.right, frame.bottom ), Arrays.asList( last( "nativeEventKeyboardCheckVisibility" ) ) );
	}

	@Test
	public void notchCalibrationCentresTheMarkerAndReportsWhereItWasLeft()
	{
		activity.onRequestNotchCalibration();
		idle();
		NotchCalibrationFragment fragment = (NotchCalibrationFragment)activity.getFragmentManager().findFragmentByTag( "notch_calibration" );
		View marker = fragment.getView().findViewById( R.id.notch_calibration_view );
		assertTrue( marker.getWidth() > 0 );
		// The marker is laid out with a width, and the offset starts at half of it, centring the
		// marker.
		assertEquals( marker.getWidth() / 2, fragment.offset );

		// A move to x 30 sets the marker's notchX to 30.
		marker.dispatchTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_MOVE, 30, 10, 0 ) );
		assertEquals( 30, (int)ReflectionHelpers.getField( marker, "notchX" ) );
		// Confirming sends 30 as the notch override, runs the calibration and removes the
		// fragment.
		fragment.getView().findViewById( R.id.notch_calibration_confirm ).performClick();
		idle();

		assertEquals( 30, last( "nativeSetNotchSizeOverride" )[0] );
		assertNotNull( last( "nativePerformNotchCalibration" ) );
		assertFalse( fragment.isAdded() );
	}

	@Test
	public void offscreenWebViewStartsLoadsResizesCapturesAndGoes()
	{
		activity.startOffscreenWebView();
		idle();
		FeralOffscreenWebView view = activity.offscreenWebView;
		assertNotNull( view );

		activity.loadOffscreenURL( "http://127.0.0.1/hud.html" );
		// Loading and resizing are posted, so idle runs them before the asserts.
		activity.resizeOffscreenWebView( 64, 32 );
		idle();
		assertEquals( "http://127.0.0.1/hud.html", shadowOf( view ).getLastLoadedUrl() );
		assertEquals( 64, view.getLayoutParams().width );

		// The web view answers a capture request once its content is drawn.
		new OffscreenSnapshotCallback( view, 7 ).onComplete( 0 );
		Object[] capture = last( "nativeCaptureDraw" );
		assertEquals( 64, ( (android.graphics.Bitmap)capture[0] ).getWidth() );
		assertEquals( 7, capture[1] );

		// Destroying it clears the field and destroys the view.
		activity.destroyOffscreenWebView();
		idle();
		assertNull( activity.offscreenWebView );
		assertTrue( shadowOf( view ).wasDestroyCalled() );
	}
}
