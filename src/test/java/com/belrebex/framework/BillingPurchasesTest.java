/*
 * Drives MainActivity's purchase refresh under Robolectric: a test installs BillingSetupTest's
 * Store or none and starts the activity, and a pause and resume makes the billing services query
 * purchases on their executor. awaitQueries waits for that executor and runs what it posted to the
 * main looper, after which purchaseResult, pendingChecks and pendingDialogs are read. A pending
 * purchase of the game's product gets a check task and a dialog.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import billing.BillingResults;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.tropico3.MainActivity;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BillingPurchasesTest
{
	private static final String PRODUCT = "tropico3missionpack2";

	private ActivityController<MainActivity> controller;
	private FeralGoogleBillingServices billing;

	/** Starts the game; the start-up chain's end lets onResume refresh the purchases. */
	private void start(BillingSetupTest.Store store)
	{
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		billing = controller.get().getBilling();
		// Setup ran in onCreate: with no store installed it must already report unavailable, with
		// one it must be ok.
		assertSame(store == null ? BillingResults.unavailable : BillingResults.ok, billing.setupResult);
		controller.get().notifyStartupComplete();
	}

	@After
	public void stopTheTimer()
	{
		if (billing != null)
		{
			// Runs even when a test fails, so checks a test scheduled on the timer do not fire
			// after it ends.
			billing.pendingTimer.cancel();
		}
	}

	private void resume()
	{
		// A pause followed by resume is what starts a new refresh once start-up is complete.
		controller.pause().resume();
	}

	private void awaitQueries() throws Exception
	{
		// Waits up to 10 seconds for an empty task submitted after the queries, then idles the
		// main looper so their posted results land.
		billing.executor.submit(() -> null).get(10, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void refreshRunsOffTheUiThreadAndKeepsTheAnswer() throws Exception
	{
		BillingSetupTest.Store store = BillingSetupTest.Store.install();
		store.purchases.add(BillingSetupTest.Store.purchase(PRODUCT, 0));
		store.gate = new CountDownLatch(1);
		start(store);

		resume();
		// resume has returned while the store is still held by its gate, so the query cannot be
		// running on the UI thread.
		assertNull(billing.purchaseResult);
		store.gate.countDown();
		awaitQueries();

		assertSame(BillingResults.ok, billing.purchaseResult.result);
		assertEquals(1, billing.purchaseResult.purchases.size());
		FeralBillingClientAPI.Purchase purchase = (FeralBillingClientAPI.Purchase) billing.purchaseResult.purchases.get(0);
		assertEquals(PRODUCT, purchase.getSku());
		assertEquals("token-" + PRODUCT, purchase.getPurchaseToken());
		// State 0 is not pending, so no check is kept.
		assertTrue(billing.pendingChecks.isEmpty());
	}

	@Test(timeout = 20000)
	public void refreshWithoutAStoreAnswersDisconnected() throws Exception
	{
		start(null);

		resume();
		awaitQueries();

		assertSame(BillingResults.disconnected, billing.purchaseResult.result);
		assertTrue(billing.purchaseResult.purchases.isEmpty());
		assertEquals("failure 2 op 9", BillingSetupTest.lastLog());
	}

	@Test(timeout = 20000)
	public void aStoreThatDoesNotAnswerTimesOut() throws Exception
	{
		BillingSetupTest.Store store = BillingSetupTest.Store.install();
		store.gate = new CountDownLatch(1);
		start(store);

		resume();
		// The timeout is posted to the main looper once the query is under way.
		while (billing.purchaseResult == null)
		{
			Thread.sleep(20);
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(30));
		}

		assertSame(BillingResults.timeoutResult, billing.purchaseResult.result);
		assertEquals("failure 24 op 9", BillingSetupTest.lastLog());
	}

	/** A pending purchase of the game's product gets a dialog and a check on the timer. */
	private PendingPurchaseCheckTask followPendingPurchase(BillingSetupTest.Store store) throws Exception
	{
		store.purchases.add(BillingSetupTest.Store.purchase(PRODUCT, 2));
		// Another product's pending purchase gets no check, which is why pendingChecks must hold
		// exactly one entry.
		store.purchases.add(BillingSetupTest.Store.purchase("anothergame", 2));
		start(store);
		resume();
		awaitQueries();

		assertEquals(1, billing.pendingChecks.size());
		PendingPurchaseCheckTask check = billing.pendingChecks.get(PRODUCT);
		assertNotNull(check);
		assertTrue(check.scheduledExecutionTime() > 0);
		FeralCommonDialog dialog = billing.pendingDialogs.get(PRODUCT);
		assertTrue(dialog.callback instanceof UploaderTask);
		return check;
	}

	@Test
	public void pendingPurchaseIsCheckedUntilNoLongerPending() throws Exception
	{
		BillingSetupTest.Store store = BillingSetupTest.Store.install();
		PendingPurchaseCheckTask check = followPendingPurchase(store);

		// With the purchase still pending, a run keeps the same task registered.
		check.run();
		assertSame(check, billing.pendingChecks.get(PRODUCT));

		// The store does not answer: the purchase stays pending as last seen.
		store.responseCode = 6;
		check.run();
		assertSame(check, billing.pendingChecks.get(PRODUCT));

		store.responseCode = 0;
		store.purchases.clear();
		store.purchases.add(BillingSetupTest.Store.purchase(PRODUCT, 0));
		check.run();
		// idleMainLooper runs whatever the run posted before the maps are read.
		ShadowLooper.idleMainLooper();

		assertTrue(billing.pendingChecks.isEmpty());
		assertTrue(billing.pendingDialogs.isEmpty());
		// false: the task has no executions left to cancel.
		assertFalse(check.cancel());
		assertEquals(0, ((FeralBillingClientAPI.Purchase) billing.purchaseResult.purchases.get(0)).getPurchaseState());
	}

	@Test
	public void closingThePendingDialogStopsTheCheckUntilTheNextRefresh() throws Exception
	{
		BillingSetupTest.Store store = BillingSetupTest.Store.install();
		PendingPurchaseCheckTask check = followPendingPurchase(store);
		FeralCommonDialog dialog = billing.pendingDialogs.get(PRODUCT);

		// Closing the dialog with these arguments returns false and drops the check for that
		// product.
		assertFalse(dialog.callback.onDialogComplete(dialog, 1, 1, null));
		assertTrue(billing.pendingChecks.isEmpty());
		assertFalse(check.cancel());

		// The next refresh finds the purchase still pending and registers a fresh check.
		resume();
		awaitQueries();
		assertNotNull(billing.pendingChecks.get(PRODUCT));
	}
}
