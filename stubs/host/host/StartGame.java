/*
 * Part of the host stand-in: starts the game as the device would, under Robolectric, with the
 * engine stand-in (stubs/native) loaded, then plays the engine's first call, onStartupDialog, and
 * prints every call that the engine stand-in received. It is the README's start command
 * (mvn test -Dtest=StartGame), not one of the project's tests.
 */
package host;

import com.belrebex.tropico3.MainActivity;

import engine.EngineRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith( RobolectricTestRunner.class )
public class StartGame
{
	@Test
	public void start()
	{
		MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		System.out.println( "MainActivity started: resumed=" + activity.resumed );

		// The engine asks for the start-up dialog once it runs: a first start with FeralNet, Drive
		// save sync and Google sign-in on, as the preferences default them.
		activity.onStartupDialog( true, true, false, true, true );
		ShadowLooper.idleMainLooper();

		System.out.println( "Engine stand-in received:" );
		for( EngineRecord.Call call : EngineRecord.calls() )
		{
			System.out.println( "  " + call );
		}
	}
}
