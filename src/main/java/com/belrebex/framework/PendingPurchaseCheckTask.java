/*
 * Timer job that re-queries one product's purchase through the billing services held in a
 * Tasks.BillingHolder, and closes its pending-purchase handling once no purchase is found or its
 * state is 0.
 */
package com.belrebex.framework;

import com.android.billingclient.api.Purchase;

import java.util.TimerTask;

public final class PendingPurchaseCheckTask extends TimerTask
{
	public final Tasks.BillingHolder holder;
	public final String productId;

	public PendingPurchaseCheckTask(Tasks.BillingHolder holder, String productId)
	{
		this.holder = holder;
		this.productId = productId;
	}

	@Override
	public final void run()
	{
		Purchase purchase = ((FeralGoogleBillingServices) this.holder.billingServices).queryPurchaseItem(this.productId);
		if (purchase == null || purchase.getPurchaseState() == 0)
		{
			((FeralGoogleBillingServices) this.holder.billingServices).onPendingPurchasesClose(this.productId);
		}
	}
}
