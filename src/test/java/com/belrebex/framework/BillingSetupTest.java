/*
 * Tests the billing connection's setup against the Store binder, which registers itself with
 * Robolectric's package manager and application shadows as the service answering the store's
 * billing bind intent, so the client's bind succeeds only after install. lastLog reads the
 * BillingClient log tag for the outcome each operation logged, and the tests compare it with
 * setupResult, the client's connectionState and isReady across a start, a repeated start and an
 * end.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import billing.BillingClientParams;
import billing.BillingResults;

import com.belrebex.tropico3.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BillingSetupTest
{
	/**
	 * A store app's billing service, as a test installs it: answers getPurchases with its own
	 * purchases' JSON. A gate, when set, holds every answer until opened.
	 */
	static final class Store extends Binder
	{
		/**
		 * Copy-on-write so a test can change the list while a binder call on another thread reads
		 * it.
		 */
		final List<String> purchases = new CopyOnWriteArrayList<>();
		/**
		 * responseCode and gate are volatile because the test thread sets them while another
		 * thread may be answering.
		 */
		volatile int responseCode = 0;
		volatile CountDownLatch gate;

		static Store install()
		{
			Store store = new Store();
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			ResolveInfo info = new ResolveInfo();
			info.serviceInfo = new ServiceInfo();
			info.serviceInfo.packageName = "com.android.vending";
			info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
			// Both registrations are needed: the resolve info lets the intent resolve to the
			// service, and the component mapping hands this Binder to bindService.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, info);
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
			return store;
		}

		static String purchase(String productId, int state)
		{
			// Example: purchase("x", 2) gives
			// {"productId":"x","purchaseState":2,"purchaseToken":"token-x"}.
			return "{\"productId\":\"" + productId + "\",\"purchaseState\":" + state + ",\"purchaseToken\":\"token-" + productId + "\"}";
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
		{
			// Rejects calls not made on the billing interface; only transaction 4 is accepted, and
			// of its arguments an int and a string are skipped before the type, which must be
			// inapp.
			data.enforceInterface("com.android.vending.billing.IInAppBillingService");
			assertEquals(4, code);
			data.readInt();
			data.readString();
			assertEquals("inapp", data.readString());
			try
			{
				if (gate != null)
				{
					// Blocks the calling thread, not the test thread, until the test counts the
					// latch down.
					gate.await();
				}
			}
			catch (InterruptedException cancelled)
			{
				// Restores the interrupt flag and fails the transaction instead of answering.
				Thread.currentThread().interrupt();
				return false;
			}
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", responseCode);
			// One placeholder signature per purchase keeps both lists the same length.
			ArrayList<String> signatures = new ArrayList<>();
			for (String purchase : purchases)
			{
				signatures.add("signature");
			}
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases));
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			reply.writeNoException();
			// The 1 marks a non-null Bundle ahead of its contents, as a Parcelable return value is
			// written.
			reply.writeInt(1);
			answer.writeToParcel(reply, 0);
			return true;
		}
	}

	/** The client's last logged outcome: "success op 6", or "failure 41 op 6" with its reason. */
	static String lastLog()
	{
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("BillingClient");
		// Scans newest to oldest and keeps the first success or failure line, cut to three words
		// for success or four for failure so trailing text is dropped; null when no outcome is
		// logged.
		for (int i = items.size() - 1; i >= 0; i--)
		{
			String[] words = items.get(i).msg.split(" ");
			if (words[0].equals("success") || words[0].equals("failure"))
			{
				return String.join(" ", Arrays.copyOf(words, words[0].equals("success") ? 3 : 4));
			}
		}
		return null;
	}

	@Test
	public void setupReportsBillingUnavailableWithoutAStore()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		FeralGoogleBillingServices billing = activity.getBilling();

		assertNotNull(billing);
		assertSame(billing, activity.googlePlayServices.billingServices);
		assertSame(BillingResults.unavailable, billing.setupResult);
		BillingClientParams client = billing.connector.client;
		// 41: no service answers the store's billing intent; state 0 lets a later call try again.
		assertEquals("failure 41 op 6", lastLog());
		assertEquals(0, client.connectionState);
		assertFalse(client.isReady());
	}

	@Test
	public void secondCallsWhileConnectingAndAfterTheEndGetTheirOwnAnswers()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		FeralGoogleBillingServices billing = activity.getBilling();
		BillingClientParams client = billing.connector.client;
		// Installed after the activity's own setup already failed, leaving the client at state 0
		// and able to connect now.
		Store.install();

		billing.connector.startConnection(billing);
		assertEquals(1, client.connectionState);
		// A second start while state is 1 gets its own connecting answer and is logged as failure
		// 37.
		billing.connector.startConnection(billing);
		assertSame(BillingResults.connecting, billing.setupResult);
		assertEquals("failure 37 op 6", lastLog());

		// Idling the main looper delivers the service connection, completing the first start.
		ShadowLooper.idleMainLooper();
		assertSame(BillingResults.ok, billing.setupResult);
		assertTrue(client.isReady());

		billing.connector.endConnection();
		assertEquals(3, client.connectionState);
		assertFalse(client.isReady());
		// After endConnection, state 3 does not return to 0, so a new start is refused as
		// disconnected.
		billing.connector.startConnection(billing);
		assertSame(BillingResults.disconnected, billing.setupResult);
		assertEquals("failure 38 op 6", lastLog());
	}
}
