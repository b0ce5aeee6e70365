/*
 * Stand-in for the billing service library's purchases query (kind 2, the only kind the tree
 * makes), which no registry serves under this name. It asks the bound store service for the
 * purchases of one product type, page by page, and answers the listener on the executor's thread.
 * The store speaks its billing service's binder interface: getPurchases(apiVersion, packageName,
 * type, continuationToken) returns a Bundle with RESPONSE_CODE, INAPP_PURCHASE_DATA_LIST,
 * INAPP_DATA_SIGNATURE_LIST and INAPP_CONTINUATION_TOKEN.
 */
package billing;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.zzai;
import com.google.android.gms.internal.play_billing.zzb;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class BillingCallable implements Callable<Object>
{
	public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
	public static final int TRANSACTION_GET_PURCHASES = 4;

	public final BillingClientParams client;
	public final String productType;
	public final X.j_2 listener;

	public BillingCallable(BillingClientParams client, String productType, X.j_2 listener, int kind)
	{
		this.client = client;
		this.productType = productType;
		this.listener = listener;
	}

	@Override
	public Object call()
	{
		ArrayList<Purchase> purchases = new ArrayList<>();
		String continuationToken = null;
		do
		{
			Bundle bundle;
			try
			{
				bundle = getPurchases(continuationToken);
			}
			catch (RemoteException | RuntimeException exception)
			{
				zzb.zzl("BillingClient", "Got exception trying to get purchases", exception);
				answer(52, BillingResults.disconnected);
				return null;
			}
			int responseCode = (bundle == null) ? 6 : bundle.getInt("RESPONSE_CODE", 6);
			ArrayList<String> data = (bundle == null) ? null : bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = (bundle == null) ? null : bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (responseCode != 0 || data == null || signatures == null || data.size() != signatures.size())
			{
				zzb.zzk("BillingClient", "Purchases query got a bad response: " + responseCode);
				answer(51, (bundle != null && responseCode != 0) ? new BillingResult(responseCode, bundle.getString("DEBUG_MESSAGE")) : BillingResults.error);
				return null;
			}
			for (int i = 0; i < data.size(); i++)
			{
				try
				{
					purchases.add(new Purchase(data.get(i), signatures.get(i)));
				}
				catch (JSONException exception)
				{
					zzb.zzl("BillingClient", "Got an exception trying to decode the purchase!", exception);
					answer(51, BillingResults.error);
					return null;
				}
			}
			continuationToken = bundle.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (!TextUtils.isEmpty(continuationToken));

		if (!Thread.currentThread().isInterrupted())
		{
			this.client.logSuccess(BillingLogs.success(9));
			this.listener.onQueryPurchasesResponse(BillingResults.ok, purchases);
		}
		return null;
	}

	/**
	 * A query cancelled by its timeout is answered by the timeout, not here.
	 */
	private void answer(int reason, BillingResult result)
	{
		if (!Thread.currentThread().isInterrupted())
		{
			this.client.logFailure(BillingLogs.failure(reason, 9, result));
			this.listener.onQueryPurchasesResponse(result, zzai.zzk());
		}
	}

	private Bundle getPurchases(String continuationToken) throws RemoteException
	{
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			data.writeInterfaceToken(DESCRIPTOR);
			// This always sends API version 3 with no extras bundle. When the service supports it,
			// the library instead calls getPurchasesExtraParams with a newer version and a bundle
			// that names its own version.
			data.writeInt(3);
			data.writeString(this.client.context.getPackageName());
			data.writeString(this.productType);
			data.writeString(continuationToken);
			this.client.service.transact(TRANSACTION_GET_PURCHASES, data, reply, 0);
			reply.readException();
			return (reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(reply) : null;
		}
		finally
		{
			reply.recycle();
			data.recycle();
		}
	}
}
