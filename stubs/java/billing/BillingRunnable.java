/*
 * Stand-in for the billing service library's timeout for a purchases query (kind 0, the only kind
 * the tree makes), which no registry serves under this name: it answers the waiting listener with
 * the timeout result.
 */
package billing;

import com.google.android.gms.internal.play_billing.zzai;

public final class BillingRunnable implements Runnable
{
	public final BillingClientParams client;
	public final X.j_2 listener;

	/**
	 * The billing library also calls the listener's onBillingServiceDisconnected here, while this
	 * stub only clears the service and state.
	 */
	public BillingRunnable(BillingClientParams client, X.j_2 listener, int kind)
	{
		this.client = client;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		BillingResult result = BillingResults.timeoutResult;
		this.client.logEvent(BillingEvents.failure(24, 9, result));
		this.listener.onQueryPurchasesResponse(result, zzai.zzk());
	}
}
