/*
 * Builds the launcher activity through its full Robolectric start-up and expects it resumed,
 * started, not finishing, and to have made at least one native engine call.
 */
package com.belrebex.tropico3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.EngineRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class MainActivityStartTest
{
	@Test
	public void launcherActivityStartsWithTheEngineLoaded()
	{
		EngineRecord.clear();

		MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();

		assertTrue( activity.resumed );
		assertTrue( activity.started );
		assertFalse( activity.isFinishing() );
		assertFalse( EngineRecord.calls().isEmpty() );
	}
}
