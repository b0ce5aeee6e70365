/*
 * Stand-in for FMOD's Java side, which can't be had here: MainActivity and Tropico3Activity open
 * it before their base onCreate and close it before their base onDestroy. libfmod.so (stubs/native)
 * is its native side.
 */
package org.fmod;

import android.content.Context;

public class FMOD
{
	private static Context context;

	public static void init( Context ctx )
	{
		context = ctx.getApplicationContext();
	}

	public static void close()
	{
		context = null;
	}
}
