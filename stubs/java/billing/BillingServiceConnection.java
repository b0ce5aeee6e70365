/*
 * Stand-in for the billing service library's connection to the store's billing service, which no
 * registry serves under this name. It reports the set-up's outcome to the listener unless
 * endConnection has detached it.
 */
package billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.belrebex.framework.FeralGoogleBillingServices;
import com.google.android.gms.internal.play_billing.zzb;

/**
 * Reports set-up as OK as soon as a binder arrives and tells the listener nothing when the service
 * disconnects, unlike the Play Billing library, which first checks billing support and reports
 * disconnections.
 */
public final class BillingServiceConnection implements ServiceConnection
{
	public final Object lock = new Object();
	public final BillingClientParams client;
	public FeralGoogleBillingServices listener;
	public boolean disconnected;

	public BillingServiceConnection(BillingClientParams client, FeralGoogleBillingServices listener)
	{
		this.client = client;
		this.listener = listener;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		synchronized (this.lock)
		{
			if (this.disconnected)
			{
				return;
			}
			BillingResult result;
			if (binder == null)
			{
				zzb.zzk("BillingClient", "Billing service bound without a binder.");
				this.client.connectionState = 0;
				result = BillingResults.unavailable;
				this.client.logFailure(BillingLogs.failure(42, 6, result));
			}
			else
			{
				zzb.zzj("BillingClient", "Billing service connected.");
				this.client.service = binder;
				this.client.connectionState = 2;
				result = BillingResults.ok;
				this.client.logSuccess(BillingLogs.success(6));
			}
			if (this.listener != null)
			{
				this.listener.onBillingSetupFinished(result);
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		zzb.zzk("BillingClient", "Billing service disconnected.");
		this.client.service = null;
		this.client.connectionState = 0;
	}
}
