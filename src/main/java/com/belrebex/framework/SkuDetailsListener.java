/*
 * Callback for a product-details query; it receives the billing result and the details wrapped for
 * the engine.
 */
package com.belrebex.framework;

import billing.BillingResult;

import java.util.List;

/**
 * Told the product details of a query, each wrapped for the engine.
 */
public interface SkuDetailsListener
{
	void onSkuDetailsResponse(BillingResult result, List<FeralBillingClientAPI.SkuDetails> skuDetailsList);
}
