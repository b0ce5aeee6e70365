/*
 * Stand-in for the Play licensing library's AESObfuscator, which no registry serves: the obfuscator
 * an APKExpansionPolicy is built with. It keeps the salt and the identity (package name and
 * android_id) the library derives its key from.
 */
package com.google.android.vending.licensing;

public class AESObfuscator
{
	private final byte[] salt;
	private final String applicationId;
	private final String deviceId;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
		this.salt = salt.clone();
		this.applicationId = applicationId;
		this.deviceId = deviceId;
	}
}
