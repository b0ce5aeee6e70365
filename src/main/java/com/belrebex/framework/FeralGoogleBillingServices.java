/*
 * Three threads meet here. Queries run on the single-thread executor, each product's pending check
 * on the timer's thread, and dialogs on the UI thread. pendingChecks, pendingPurchases and
 * pendingDialogs are always changed together under pendingChecks' lock, and a product is followed
 * exactly while it has a pendingChecks entry. A refresh starts following a product; the timer task
 * re-checks it every period; onPendingPurchasesClose removes it from all three maps. setupResult
 * and purchaseResult are volatile, so any thread reads the latest value.
 */
package com.belrebex.framework;

import android.content.res.Resources;

import billing.BillingClientParams;
import billing.BillingResult;

import com.android.billingclient.api.Purchase;
import com.belrebex.framework.fragments.FeralCommonDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The game's in-app purchases: sets up the billing client when created, refreshes the purchases
 * off the UI thread and follows each pending purchase of the game's products (one waiting for
 * payment) with a dialog and a check on a timer until it is no longer pending.
 */
public final class FeralGoogleBillingServices
{
	/** The store's purchase state of a purchase waiting for payment. */
	static final int PURCHASE_STATE_PENDING = 2;

	/**
	 * Thirty seconds, used as both the first delay and the repeat period of every product's check.
	 */
	static final long PENDING_CHECK_PERIOD_MS = 30000;

	public final FeralGameActivity activity;
	public final BillingConnector connector;
	/**
	 * The same holder is handed to every check task and to every pending dialog's UploaderTask.
	 */
	final Tasks.BillingHolder holder = new Tasks.BillingHolder(this);

	/** A query blocks until answered, so queries run here, one at a time. */
	final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * A daemon timer, so pending checks never keep the process alive; its single thread runs all
	 * products' checks in turn.
	 */
	final Timer pendingTimer = new Timer("PendingPurchaseCheck", true);

	/** By product id, under the lock of pendingChecks. */
	final HashMap<String, PendingPurchaseCheckTask> pendingChecks = new HashMap<>();
	/**
	 * Keyed and locked like pendingChecks; holds the latest pending purchase seen for each
	 * followed product.
	 */
	final HashMap<String, Purchase> pendingPurchases = new HashMap<>();
	/**
	 * At most one dialog per followed product; keyed and locked like pendingChecks.
	 */
	final HashMap<String, FeralCommonDialog> pendingDialogs = new HashMap<>();

	/** The set-up's outcome; null until it is known. */
	public volatile BillingResult setupResult;

	/** The last refresh's answer, or a later check's that the store answered. */
	public volatile BillingQueryResult purchaseResult;

	public FeralGoogleBillingServices(FeralGameActivity activity, FeralGooglePlayServices playServices)
	{
		this.activity = activity;
		// No purchases-updated listener: purchases are read by refreshing.
		this.connector = new BillingConnector(new BillingClientParams(activity, null));
		// Connecting starts as soon as the services are built; setupResult stays null until the
		// outcome arrives.
		this.connector.startConnection(this);
	}

	public void onBillingSetupFinished(BillingResult result)
	{
		this.setupResult = result;
	}

	public void refreshInAppPurchases()
	{
		// Returns at once. Refreshes run on the executor in the order they were asked, one at a
		// time.
		this.executor.execute(this::queryInAppPurchases);
	}

	private void queryInAppPurchases()
	{
		BillingQueryResult result = this.connector.queryPurchases();
		// Stored before any test, so even a failed answer replaces the previous one.
		this.purchaseResult = result;
		String[] products = this.activity.getInAppProductsList();
		// A failed query (non-zero responseCode), a missing purchase list or a missing product
		// list ends the refresh without following anything new; products already followed keep
		// their timers.
		if (result.result.responseCode != 0 || result.purchases == null || products == null)
		{
			return;
		}
		List<String> productList = Arrays.asList(products);
		for (Object item : result.purchases)
		{
			FeralBillingClientAPI.Purchase purchase = (FeralBillingClientAPI.Purchase) item;
			// A purchase is followed only when both hold. For example, a listed product in state 2
			// is followed, and the same product in any other state is not.
			if (productList.contains(purchase.getSku()) && purchase.getPurchaseState() == PURCHASE_STATE_PENDING)
			{
				followPendingPurchase(purchase.getSku(), purchase.purchase);
			}
		}
	}

	/**
	 * A product already followed only has its purchase updated.
	 */
	private void followPendingPurchase(final String productId, Purchase purchase)
	{
		synchronized (this.pendingChecks)
		{
			this.pendingPurchases.put(productId, purchase);
			if (this.pendingChecks.containsKey(productId))
			{
				return;
			}
			PendingPurchaseCheckTask check = new PendingPurchaseCheckTask(this.holder, productId);
			this.pendingChecks.put(productId, check);
			// The entry is stored and the task scheduled inside the lock, so a close that removes
			// the entry always finds a task that can be cancelled.
			this.pendingTimer.schedule(check, PENDING_CHECK_PERIOD_MS, PENDING_CHECK_PERIOD_MS);
		}
		// The early return above means a product already followed never asks for a second dialog.
		// This one is built only on the UI thread of a resumed activity.
		this.activity.runOnUiThread(() -> this.activity.runWhenResumed(() -> showPendingDialog(productId)));
	}

	/**
	 * Runs on the UI thread once resumed; a purchase closed by then gets no dialog.
	 */
	private void showPendingDialog(String productId)
	{
		synchronized (this.pendingChecks)
		{
			// The dialog is created and stored while the lock is held, so a close that comes after
			// it always finds the dialog and dismisses it.
			if (this.pendingChecks.containsKey(productId) && !this.pendingDialogs.containsKey(productId))
			{
				Resources resources = this.activity.getResources();
				this.pendingDialogs.put(productId, FeralCommonDialog.create(0, this.activity, new UploaderTask(this.holder, productId, 0),
						resources.getString(R.string.billing_pending_title), resources.getString(R.string.billing_pending_message), null,
						new String[] { resources.getString(R.string.dialog_ok) }, new int[] { 1 }, null));
			}
		}
	}

	/**
	 * Asks the store again for the product's purchase; null when the store no longer has one. A
	 * query the store did not answer says nothing new: the purchase stays as last seen.
	 */
	public Purchase queryPurchaseItem(String productId)
	{
		BillingQueryResult result = this.connector.queryPurchases();
		// purchaseResult also keeps its old value here, unlike in a refresh, where a failed answer
		// is stored too.
		if (result.result.responseCode != 0 || result.purchases == null)
		{
			synchronized (this.pendingChecks)
			{
				return this.pendingPurchases.get(productId);
			}
		}
		this.purchaseResult = result;
		// The first purchase with a matching product id wins, whatever its state. A purchase that
		// is no longer pending is returned too, and the caller judges its state.
		for (Object item : result.purchases)
		{
			FeralBillingClientAPI.Purchase purchase = (FeralBillingClientAPI.Purchase) item;
			if (productId.equals(purchase.getSku()))
			{
				return purchase.purchase;
			}
		}
		return null;
	}

	/**
	 * Stops following the product: from the timer once it is no longer pending, or from its
	 * dialog when the player closes it. The next refresh follows it again if it is still pending.
	 */
	public void onPendingPurchasesClose(String productId)
	{
		PendingPurchaseCheckTask check;
		final FeralCommonDialog dialog;
		synchronized (this.pendingChecks)
		{
			// All three entries go in one locked step, so no other thread sees a product half
			// closed. A second close finds nothing and does nothing.
			check = this.pendingChecks.remove(productId);
			dialog = this.pendingDialogs.remove(productId);
			this.pendingPurchases.remove(productId);
		}
		if (check != null)
		{
			// Cancelling stops later runs of the check; a run already under way on the timer
			// thread still finishes.
			check.cancel();
		}
		if (dialog != null)
		{
			this.activity.runOnUiThread(() -> {
				// Dismissal is posted to the UI thread even when the close comes from the timer
				// thread, and it happens only while the dialog is attached.
				if (dialog.isAdded())
				{
					dialog.dismiss();
				}
			});
		}
	}
}
