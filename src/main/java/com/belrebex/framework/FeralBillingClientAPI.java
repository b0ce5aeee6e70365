/*
 * Adapts billing library callbacks for the engine. Product-details responses are wrapped one by
 * one in SkuDetails, keeping their order, and forwarded to the listener given at construction.
 * Query-purchases responses are stored in mPurchaseResult under mQueryPurchasesLock, and notify()
 * then wakes one thread waiting on that lock. @Keep marks the classes and getters so that code
 * shrinking leaves them under their names.
 */
package com.belrebex.framework;

import androidx.annotation.Keep;

import billing.BillingResult;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

@Keep
public class FeralBillingClientAPI implements X.l, X.j_2
{
	private static final String LOG_TAG = "[BILLING_API] ";

	private final SkuDetailsListener mSkuDetailsResponseListener;

	final Object mQueryPurchasesLock = new Object();

	/**
	 * Each query-purchases response replaces it; a waiting thread should read it while holding
	 * mQueryPurchasesLock.
	 */
	BillingQueryResult mPurchaseResult;

	public static class SkuDetails
	{
		public final X.i_2 details;

		public SkuDetails(X.i_2 details)
		{
			this.details = details;
		}

		@Keep
		public String getSku()
		{
			return this.details.c;
		}

		@Keep
		public String getTitle()
		{
			return this.details.e;
		}

		@Keep
		public String getDescription()
		{
			return this.details.f;
		}

		@Keep
		public String getPrice()
		{
			// A price exists only when d is "inapp"; any other value, or a null a(), gives "".
			switch (this.details.d)
			{
				case "inapp":
					return (this.details.a() != null) ? this.details.a().a : "";

				default:
					return "";
			}
		}

		@Keep
		public long getPriceAmountMicros()
		{
			switch (this.details.d)
			{
				case "inapp":
					// Distinguishes two cases: "inapp" with no a() gives 0, while any other d
					// gives -1.
					return (this.details.a() != null) ? this.details.a().b : 0;

				default:
					return -1;
			}
		}

		@Keep
		public String getPriceCurrencyCode()
		{
			switch (this.details.d)
			{
				case "inapp":
					return (this.details.a() != null) ? this.details.a().c : "";

				default:
					return "";
			}
		}
	}

	/**
	 * One purchase as the engine sees it; the product is the purchase's first.
	 */
	@Keep
	public static class Purchase
	{
		public final com.android.billingclient.api.Purchase purchase;

		public Purchase(com.android.billingclient.api.Purchase purchase)
		{
			this.purchase = purchase;
		}

		@Keep
		public String getSku()
		{
			List<String> products = this.purchase.getProducts();
			// An empty product list gives "" rather than throwing.
			return products.isEmpty() ? "" : products.get(0);
		}

		@Keep
		public int getPurchaseState()
		{
			return this.purchase.getPurchaseState();
		}

		@Keep
		public String getPurchaseToken()
		{
			return this.purchase.getPurchaseToken();
		}
	}

	/**
	 * Delegates to the private constructor; marker plays no part in the result.
	 */
	public FeralBillingClientAPI(SkuDetailsListener listener, ConstructorMarker marker)
	{
		this(listener);
	}

	private FeralBillingClientAPI(SkuDetailsListener listener)
	{
		this.mSkuDetailsResponseListener = listener;
	}

	@Override
	public void onProductDetailsResponse(BillingResult result, List<X.i_2> skuDetailsList)
	{
		List<SkuDetails> wrapped = new ArrayList<>();
		for (X.i_2 details : skuDetailsList)
		{
			wrapped.add(new SkuDetails(details));
		}
		this.mSkuDetailsResponseListener.onSkuDetailsResponse(result, wrapped);
	}

	@Override
	public void onQueryPurchasesResponse(BillingResult result, List<com.android.billingclient.api.Purchase> list)
	{
		synchronized (this.mQueryPurchasesLock)
		{
			this.mPurchaseResult = new BillingQueryResult(result, list);
			// notify wakes at most one waiter, so a single thread should wait for each query.
			this.mQueryPurchasesLock.notify();
		}
	}
}
