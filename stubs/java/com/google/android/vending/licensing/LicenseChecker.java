/*
 * Stand-in for the Play licensing library's LicenseChecker, which no registry serves. The licence
 * server can't be had, so every check ends as the server's refusal: the policy records
 * NOT_LICENSED and the callback's dontAllow is called, on the caller's thread. Nothing passes it.
 * Like the library, it refuses to be built with a public key that is not a Base64 X.509 RSA key.
 */
package com.google.android.vending.licensing;

import android.content.Context;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class LicenseChecker
{
	private final Policy policy;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
	{
		this.policy = policy;
		try
		{
			KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encodedPublicKey)));
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Invalid licensing public key", e);
		}
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback)
	{
		// The library allows at once when policy.allowAccess() is true; this stub never asks the
		// policy.
		policy.processServerResponse(Policy.NOT_LICENSED);
		callback.dontAllow(Policy.NOT_LICENSED);
	}
}
