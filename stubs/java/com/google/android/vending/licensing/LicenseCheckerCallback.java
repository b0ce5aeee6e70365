/*
 * Stand-in for the Play licensing library's LicenseCheckerCallback, which no registry serves: how a
 * licence check reports its answer (app.tasks.TaggedCallback, tag 7, implements it).
 */
package com.google.android.vending.licensing;

/**
 * Lacks the library's applicationError(int errorCode).
 */
public interface LicenseCheckerCallback
{
	// The server allowed this copy; reason is the server's answer (Policy.LICENSED).
	void allow(int reason);

	// The server refused this copy; reason is the server's answer (Policy.NOT_LICENSED).
	void dontAllow(int reason);
}
