/*
 * Part of the host stand-in: Robolectric plays the device that starts the game, and this shadow
 * stands in for the platform's NativeActivity, whose onCreate loads the engine through a dex class
 * loader that Robolectric does not have. Its onCreate runs Activity.onCreate alone; the engine
 * stand-in (stubs/native) is already loaded by MainActivity's static initialiser.
 * robolectric.properties applies it.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements( NativeActivity.class )
public class ShadowNativeActivity extends ShadowActivity
{
	static
	{
		// The device's key store comes with the host (see AndroidKeyStoreProvider).
		AndroidKeyStoreProvider.install();
	}

	@RealObject
	private NativeActivity realActivity;

	@Implementation
	protected void onCreate( Bundle savedInstanceState )
	{
		// Unlike NativeActivity.onCreate, this loads no native library and gives native code no
		// window, surface or input queue.
		reflector( ActivityReflector.class, realActivity ).onCreate( savedInstanceState );
	}

	@ForType( Activity.class )
	interface ActivityReflector
	{
		@Direct
		void onCreate( Bundle savedInstanceState );
	}
}
