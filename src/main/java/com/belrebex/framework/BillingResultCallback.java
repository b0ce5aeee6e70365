/*
 * A single method, so a lambda can receive a billing outcome.
 */
package com.belrebex.framework;

import billing.BillingResult;

/**
 * Told the outcome of a billing call, or the timeout result when the call took too long.
 */
public interface BillingResultCallback
{
	void onBillingResult(BillingResult result);
}
