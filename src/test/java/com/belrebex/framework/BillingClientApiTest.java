/*
 * Checks that FeralBillingClientAPI.onProductDetailsResponse hands its result and one SkuDetails
 * per product to the listener given to its constructor, keeping the input order, and fills prices
 * only for in-app products.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import billing.BillingResult;
import billing.BillingResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingClientApiTest
{
	@Test
	public void skuDetailsAreWrappedInOrderAndPricedOnlyForInApp() throws Exception
	{
		List<BillingResult> results = new ArrayList<>();
		List<FeralBillingClientAPI.SkuDetails> answered = new ArrayList<>();
		// The listener records every call, so results.get(0) and answered hold what the first
		// answer delivered.
		FeralBillingClientAPI api = new FeralBillingClientAPI((result, details) -> {
			results.add(result);
			answered.addAll(details);
		}, null);

		// Three products: an in-app one with a one-time offer, an in-app one with no offer, and a
		// subscription, each built from its JSON.
		api.onProductDetailsResponse(BillingResults.ok, Arrays.asList(
				new X.i_2("{\"productId\":\"tropico3missionpack2\",\"type\":\"inapp\",\"title\":\"Mission pack\",\"description\":\"More missions\","
						+ "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"4,99 €\",\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"EUR\"}}"),
				new X.i_2("{\"productId\":\"free\",\"type\":\"inapp\",\"title\":\"Free\"}"),
				new X.i_2("{\"productId\":\"pass\",\"type\":\"subs\",\"title\":\"Pass\"}")));

		assertSame(BillingResults.ok, results.get(0));
		assertEquals(3, answered.size());
		// Index 0 is the first product given, which shows the order is kept.
		FeralBillingClientAPI.SkuDetails pack = answered.get(0);
		assertEquals("tropico3missionpack2", pack.getSku());
		assertEquals("Mission pack", pack.getTitle());
		assertEquals("More missions", pack.getDescription());
		assertEquals("4,99 €", pack.getPrice());
		assertEquals(4990000L, pack.getPriceAmountMicros());
		assertEquals("EUR", pack.getPriceCurrencyCode());
		// An in-app item without an offer gives 0; another type gives -1 and no price.
		assertEquals(0L, answered.get(1).getPriceAmountMicros());
		assertEquals("", answered.get(1).getPrice());
		assertEquals(-1L, answered.get(2).getPriceAmountMicros());
		assertEquals("", answered.get(2).getPriceCurrencyCode());
	}
}
