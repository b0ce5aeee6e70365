/*
 * Stand-in for the billing service library's client state, which no registry serves under this
 * name: the connection to the store's billing service and its executor; outcomes go to the log.
 * Connection states: 0 disconnected, 1 connecting, 2 connected, 3 closed.
 */
package billing;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.tasks.DispatchTask;

import com.google.android.gms.internal.play_billing.zzb;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class BillingClientParams
{
	public final Context context;
	public final String libraryVersion = "5.2.1";
	public volatile int connectionState = 0;
	public volatile BillingServiceConnection serviceConnection;
	/** The store's billing service, bound by serviceConnection. */
	public volatile IBinder service;
	public final ReceiverManager receiverManager;
	public volatile ExecutorService executorService;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * A null listener leaves purchase updates from the store unheard.
	 */
	public BillingClientParams(Context context, ReceiverManager.PurchasesUpdatedListener listener)
	{
		this.context = context.getApplicationContext();
		this.receiverManager = new ReceiverManager(this.context, listener);
	}

	public boolean isReady()
	{
		return this.connectionState == 2 && this.service != null && this.serviceConnection != null;
	}

	public void logSuccess(BillingLogs entry)
	{
		logEvent(entry);
	}

	public void logFailure(BillingLogs entry)
	{
		logEvent(entry);
	}

	public void logEvent(BillingLogs entry)
	{
		Log.v("BillingClient", entry.toString());
	}

	/**
	 * Where a timeout is posted: the caller's looper, or the main one for a thread without.
	 */
	public Handler getHandler()
	{
		return Looper.myLooper() == null ? this.mainHandler : new Handler(Looper.myLooper());
	}

	/**
	 * The result for a call that could not be started.
	 */
	public BillingResult getFailureResult()
	{
		return (this.connectionState == 0 || this.connectionState == 3) ? BillingResults.disconnected : BillingResults.error;
	}

	/**
	 * Runs task on the executor; after 95% of timeout ms the future is cancelled and onTimeout runs
	 * on handler, unless the task has finished by then. Returns null when the task can't be
	 * submitted.
	 */
	public Future<?> runAsync(Callable<?> task, long timeout, Runnable onTimeout, Handler handler)
	{
		try
		{
			if (this.executorService == null)
			{
				this.executorService = Executors.newFixedThreadPool(4);
			}
			Future<?> future = this.executorService.submit(task);
			handler.postDelayed(new DispatchTask(future, onTimeout, 4), (long) (timeout * 0.95));
			return future;
		}
		catch (Exception exception)
		{
			zzb.zzl("BillingClient", "Async task throws exception!", exception);
			return null;
		}
	}
}
