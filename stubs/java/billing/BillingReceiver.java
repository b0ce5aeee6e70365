/*
 * Stand-in for the billing service library's purchase-update receiver, which no registry serves
 * under this name. A broadcast carries the store's response code and the purchases' data and
 * signatures.
 */
package billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.zzb;

import java.util.ArrayList;

public final class BillingReceiver extends BroadcastReceiver
{
	private final ReceiverManager.PurchasesUpdatedListener listener;
	private boolean registered;

	public BillingReceiver(ReceiverManager.PurchasesUpdatedListener listener)
	{
		this.listener = listener;
	}

	public synchronized void register(Context context, String action)
	{
		if (!this.registered)
		{
			context.registerReceiver(this, new IntentFilter(action), Context.RECEIVER_EXPORTED);
			this.registered = true;
		}
	}

	public synchronized void unregister(Context context)
	{
		if (this.registered)
		{
			context.unregisterReceiver(this);
			this.registered = false;
		}
		else
		{
			zzb.zzk("BillingBroadcastManager", "Receiver is not registered.");
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		BillingResult result = new BillingResult(intent.getIntExtra("RESPONSE_CODE", 6), intent.getStringExtra("DEBUG_MESSAGE"));
		ArrayList<Purchase> purchases = null;
		ArrayList<String> data = intent.getStringArrayListExtra("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = intent.getStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST");
		// When either list is absent, purchases stays null here. The library's receiver instead
		// falls back to a single purchase read from INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE.
		if (data != null && signatures != null)
		{
			purchases = new ArrayList<>();
			for (int i = 0; i < data.size() && i < signatures.size(); i++)
			{
				try
				{
					purchases.add(new Purchase(data.get(i), signatures.get(i)));
				}
				catch (org.json.JSONException exception)
				{
					zzb.zzl("BillingBroadcastManager", "Got an exception trying to decode the purchase!", exception);
				}
			}
		}
		this.listener.onPurchasesUpdated(result, purchases);
	}
}
