/*
 * Manages one billing client's service binding and its in-app purchase query on top of the shared
 * BillingClientParams state. startConnection moves connectionState from 0 to 1 before binding and
 * reports failures to the caller's setup callback at once. On a successful bind it returns without
 * calling that callback, leaving services with the BillingServiceConnection created for the bind.
 * endConnection tears the binding down and always leaves the state at 3, after which
 * startConnection refuses to reconnect. queryPurchases hands the work to the client's runAsync and
 * blocks the calling thread until its listener holds a result.
 */
package com.belrebex.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import billing.BillingCallable;
import billing.BillingClientParams;
import billing.BillingLogs;
import billing.BillingReceiver;
import billing.BillingResult;
import billing.BillingResults;
import billing.BillingRunnable;
import billing.BillingServiceConnection;
import billing.QueryPurchasesParams;
import billing.ReceiverManager;
import store.BillingServiceBase;

import com.google.android.gms.internal.play_billing.zzai;
import com.google.android.gms.internal.play_billing.zzb;

import java.util.List;
import java.util.concurrent.ExecutorService;

public final class BillingConnector extends BillingServiceBase
{
	/**
	 * Shared client state: readiness, connectionState, the bound connection and service, context,
	 * executor and logging all live here and are read and changed by each method below.
	 */
	public final BillingClientParams client;
	
	public BillingConnector(BillingClientParams clientParams)
	{
		this.client = clientParams;
	}
	
	public final void startConnection(FeralGoogleBillingServices services)
	{
		final BillingClientParams client = this.client;
		// An already ready client gets an ok result immediately without rebinding.
		if ((client.isReady()))
		{
			zzb.zzj("BillingClient", "Service connection is valid. No need to re-initialize.");
			client.logSuccess(BillingLogs.success(6));
			services.onBillingSetupFinished(BillingResults.ok);
		}
		else if (client.connectionState == 1)
		{
			// State 1 means a bind is in flight, so a second call fails with the connecting result
			// rather than binding twice.
			zzb.zzk("BillingClient", "Client is already in the process of connecting to billing service.");
			BillingResult result = BillingResults.connecting;
			client.logFailure(BillingLogs.failure(37, 6, result));
			services.onBillingSetupFinished(result);
		}
		else if (client.connectionState == 3)
		{
			// State 3 is set only by endConnection, so a closed client can never reconnect.
			zzb.zzk("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
			BillingResult result = BillingResults.disconnected;
			client.logFailure(BillingLogs.failure(38, 6, result));
			services.onBillingSetupFinished(result);
		}
		else
		{
			// Marking the state as connecting before the lookup sends concurrent calls into the
			// branch above; every failure path below resets it to 0.
			client.connectionState = 1;
			zzb.zzj("BillingClient", "Starting in-app billing setup.");
			client.serviceConnection = new BillingServiceConnection(client, services);
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			// Only the first resolved match for the Play Store billing action is used.
			List<ResolveInfo> intentServices = client.context.getPackageManager().queryIntentServices(serviceIntent, 0);
			// errorCode keeps 1 when the first match has no serviceInfo; the other failure paths
			// overwrite it.
			int errorCode = 1;
			if (intentServices != null && (intentServices.isEmpty() == false))
			{
				ServiceInfo serviceInfo = ((ResolveInfo) intentServices.get(0)).serviceInfo;
				String packageName;
				String serviceName;
				if (serviceInfo != null)
				{
					packageName = serviceInfo.packageName;
					serviceName = serviceInfo.name;
					// The match must come from com.android.vending and name a service class,
					// otherwise no bind is attempted.
					if (!"com.android.vending".equals(packageName) || serviceName == null)
					{
						zzb.zzk("BillingClient", "The device doesn't have valid Play Store.");
						errorCode = 40;
					}
					else
					{
						ComponentName componentName = new ComponentName(packageName, serviceName);
						// The bind uses a copy of the query intent pinned to the resolved
						// component and carrying the library version.
						Intent serviceIntentCopy = new Intent(serviceIntent);
						serviceIntentCopy.setComponent(componentName);
						serviceIntentCopy.putExtra("playBillingLibraryVersion", client.libraryVersion);
						// On success the method returns with the state still 1.
						if (client.context.bindService(serviceIntentCopy, client.serviceConnection, 1))
						{
							zzb.zzj("BillingClient", "Service was bonded successfully.");
							return;
						}

						zzb.zzk("BillingClient", "Connection to Billing service is blocked.");
						errorCode = 39;
					}
				}
			}
			else
			{
				errorCode = 41;
			}

			// All failures end here: the state goes back to 0 so startConnection can be retried,
			// and the callback receives the unavailable result while the specific code goes only
			// to the failure log.
			client.connectionState = 0;
			zzb.zzj("BillingClient", "Billing service unavailable on device.");
			BillingResult billingService = BillingResults.unavailable;
			client.logFailure(BillingLogs.failure(errorCode, 6, billingService));
			services.onBillingSetupFinished(billingService);
		}
	}
	
	/**
	 * Releases receivers, the connection, the service and the executor in that order; any
	 * exception is caught and the finally block still marks the client closed (3).
	 */
	public final void endConnection()
	{
		final BillingClientParams client = this.client;
		client.logSuccess(BillingLogs.success(12));
		try
		{
			if (client.receiverManager != null)
			{
				ReceiverManager prepaidFlowListener = client.receiverManager;
				BillingReceiver paramBundleHolder = prepaidFlowListener.primaryReceiver;
				Context context = prepaidFlowListener.context;
				paramBundleHolder.unregister(context);
				prepaidFlowListener.secondaryReceiver.unregister(context);
			}
			if (client.serviceConnection != null)
			{
				BillingServiceConnection stubHolder = client.serviceConnection;
				// The listener and the disconnected flag change together under the connection's
				// own lock, so code holding that lock sees both or neither.
				synchronized (stubHolder.lock)
				{
					stubHolder.listener = null;
					stubHolder.disconnected = true;
				}
			}
			// Unbinding happens only when a service was obtained; otherwise serviceConnection
			// stays set, though already marked disconnected.
			if (client.serviceConnection != null && client.service != null)
			{
				zzb.zzj("BillingClient", "Unbinding from service.");
				client.context.unbindService(client.serviceConnection);
				client.serviceConnection = null;
			}
			client.service = null;
			ExecutorService service = client.executorService;
			if (service != null)
			{
				// shutdownNow drops queued work and interrupts running tasks; nulling the field
				// means a repeated call skips this step.
				service.shutdownNow();
				client.executorService = null;
			}
		}
		catch (Exception exception)
		{
			zzb.zzl("BillingClient", "There was an exception while ending connection!", exception);
		}
		finally
		{
			client.connectionState = 3;
		}
	}
	
	/**
	 * Blocks until the listener has answered, which the not-ready and invalid-argument paths do
	 * before the wait. Interrupts are logged and the wait starts again.
	 */
	public final BillingQueryResult queryPurchases()
	{
		// The params are built with productType inapp and passed to a second constructor; the
		// productType of that second object is what gets checked below.
		QueryPurchasesParams paramsBuilder = new QueryPurchasesParams(2);
		paramsBuilder.productType = "inapp";
		QueryPurchasesParams params = new QueryPurchasesParams(paramsBuilder);
		
		// A fresh listener per call is the meeting point: each branch below either answers it
		// directly or hands it to the async query and the timeout runnable.
		FeralBillingClientAPI clientListener = new FeralBillingClientAPI(null, null);
		BillingClientParams client = this.client;
		
		if ((client.isReady()) == false)
		{
			BillingResult result = BillingResults.disconnected;
			client.logFailure(BillingLogs.failure(2, 9, result));
			clientListener.onQueryPurchasesResponse(result, zzai.zzk());
		}
		else
		{
			String paramString;
			if ((TextUtils.isEmpty(paramString = params.productType)))
			{
				zzb.zzk("BillingClient", "Please provide a valid product type.");
				BillingResult result = BillingResults.invalidArgument;
				client.logFailure(BillingLogs.failure(50, 9, result));
				clientListener.onQueryPurchasesResponse(result, zzai.zzk());
			}
			else
			{
				BillingCallable query = new BillingCallable(client, paramString, clientListener, 2);
				// 30000 is handed to runAsync as the timeout, with the timeout runnable answering
				// the same listener as the query.
				long timeout = 30000;
				BillingRunnable timeoutMonitor = new BillingRunnable(client, clientListener, 0);
				// A null from runAsync means nothing was scheduled, so the failure result is sent
				// to the listener here; otherwise the wait below would have no answer.
				if ((client.runAsync(query, timeout, timeoutMonitor, client.getHandler()) == null))
				{
					BillingResult result = client.getFailureResult();
					client.logFailure(BillingLogs.failure(25, 9, result));
					clientListener.onQueryPurchasesResponse(result, zzai.zzk());
				}
			}
		}
		
		// wait releases this lock, so whatever sets mPurchaseResult must notify on
		// mQueryPurchasesLock for the loop to wake.
		Object lock = clientListener.mQueryPurchasesLock;
		synchronized (lock)
		{
			for (;;)
			{
				try
				{
					while (clientListener.mPurchaseResult == null) lock.wait();
					return clientListener.mPurchaseResult;
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
