/*
 * Stand-in for the Play licensing library's AESObfuscator, which no registry serves: the obfuscator
 * an APKExpansionPolicy is built with, from a salt and the identity (package name and android_id).
 * The stand-in policy keeps nothing on disk, so there is nothing to obfuscate.
 */
package com.google.android.vending.licensing;

public class AESObfuscator
{
	/**
	 * Arguments ignored; the library derives its key.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
	}
}
