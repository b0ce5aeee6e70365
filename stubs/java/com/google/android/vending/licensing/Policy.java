/*
 * Stand-in for the Play licensing library's Policy (com.google.android.vending.licensing), which no
 * registry serves: the answers a licence server can give, and the policy that records them. The
 * codes are the ones this tree's licensing types use.
 */
package com.google.android.vending.licensing;

public interface Policy
{
	/**
	 * The library uses 0x0100 and 0x0231.
	 */
	int LICENSED = 21047;
	int NOT_LICENSED = 8119;

	void processServerResponse(int response);
}
