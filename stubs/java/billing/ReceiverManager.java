/*
 * Stand-in for the billing service library's broadcast manager, which no registry serves under
 * this name: two receivers for the store's purchase-update broadcasts, registered only when there
 * is a listener to tell.
 */
package billing;

import android.content.Context;

import com.android.billingclient.api.Purchase;

import java.util.List;

public final class ReceiverManager
{
	public interface PurchasesUpdatedListener
	{
		void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
	}

	public final Context context;
	public final PurchasesUpdatedListener purchasesUpdatedListener;
	public final BillingReceiver primaryReceiver;
	public final BillingReceiver secondaryReceiver;

	public ReceiverManager(Context context, PurchasesUpdatedListener listener)
	{
		this.context = context;
		this.purchasesUpdatedListener = listener;
		this.primaryReceiver = new BillingReceiver(listener);
		this.secondaryReceiver = new BillingReceiver(listener);
		if (listener != null)
		{
			this.primaryReceiver.register(context, "com.android.vending.billing.PURCHASES_UPDATED");
			this.secondaryReceiver.register(context, "com.android.vending.billing.LOCAL_BROADCAST_PURCHASES_UPDATED");
		}
	}
}
