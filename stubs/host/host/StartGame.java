/*
 * Part of the host stand-in: starts the game as the device would, under Robolectric, with the
 * engine stand-in (stubs/native) loaded, then plays the engine's calls from an engine thread of its
 * own, as the engine does on a device: its first call, onStartupDialog, and once start-up has
 * completed, hideLoadingScreen. It prints every call that the engine stand-in received. It is the
 * README's start command (mvn test -Dtest=StartGame), not one of the project's tests.
 */
package host;

import com.belrebex.framework.fragments.ThemedDialogFragment;
import com.belrebex.tropico3.MainActivity;

import engine.EngineRecord;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith( RobolectricTestRunner.class )
public class StartGame
{
	@Test
	public void start() throws Exception
	{
		MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		System.out.println( "MainActivity started: resumed=" + activity.resumed );

		// The engine asks for the start-up dialog once it runs: a first start with FeralNet, Drive
		// save sync and Google sign-in on, as the preferences default them. Each call is waited
		// for before the UI thread runs what it posted.
		ExecutorService engine = Executors.newSingleThreadExecutor();
		engine.submit( () -> activity.onStartupDialog( true, true, false, true, true ) ).get();
		ShadowLooper.idleMainLooper();
		System.out.println( "Start-up completed: " + activity.foregroundReady + ", loading screen shown: "
			+ (activity.loadingScreen != null && activity.loadingScreen.getDialog().isShowing()) );

		// Its first frame ready, the engine hides the loading screen.
		if( activity.foregroundReady )
		{
			ThemedDialogFragment loadingScreen = activity.loadingScreen;
			engine.submit( activity::hideLoadingScreen ).get();
			ShadowLooper.idleMainLooper();
			System.out.println( "Loading screen hidden: " + !loadingScreen.isAdded() );
		}
		engine.shutdown();

		System.out.println( "Engine stand-in received:" );
		for( EngineRecord.Call call : EngineRecord.calls() )
		{
			System.out.println( "  " + call );
		}
	}
}
