/*
 * Stand-in for the billing library's internal logger (com.google.android.gms.internal.play_billing
 * is not in any library on the class path): zzj logs progress, zzk a warning, zzl a warning with
 * its exception.
 */
package com.google.android.gms.internal.play_billing;

import android.util.Log;

public final class zzb
{
	public static void zzj(String tag, String message)
	{
		if (Log.isLoggable(tag, Log.VERBOSE))
		{
			Log.v(tag, message);
		}
	}

	public static void zzk(String tag, String message)
	{
		Log.w(tag, message);
	}

	public static void zzl(String tag, String message, Throwable throwable)
	{
		Log.w(tag, message, throwable);
	}
}
