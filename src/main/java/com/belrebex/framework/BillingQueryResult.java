/*
 * Pairs a billing result with its purchases, each wrapped as FeralBillingClientAPI.Purchase; a
 * null purchases list stays null.
 */
package com.belrebex.framework;

import billing.BillingResult;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public final class BillingQueryResult
{
	public final BillingResult result;
	public final ArrayList purchases;
	
	public BillingQueryResult(BillingResult result, List purchases)
	{
		this.result = result;
		
		if (purchases == null)
		{
			this.purchases = null;
		}
		else
		{
			this.purchases = new ArrayList();
			
			// A failing cast or wrap stops the copy and keeps the purchases wrapped so far.
			try
			{
				for (Object purchase : purchases)
				{
					this.purchases.add(new FeralBillingClientAPI.Purchase((Purchase)purchase));
				}
			}
			catch (Exception exception)
			{

			}
		}
	}
}
