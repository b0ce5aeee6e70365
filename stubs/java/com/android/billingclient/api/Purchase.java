/*
 * Stand-in for the billing library's Purchase (com.android.billingclient is not in any library on
 * the class path): one purchase as the store reports it, read from its JSON data (the signature
 * is not checked here). The purchase state is the store's own: 0 purchased, 1 cancelled, 2 pending.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase
{
	private final JSONObject parsedJson;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		this.parsedJson = new JSONObject(jsonPurchaseInfo);
	}

	/**
	 * The store's purchase data names its one product as productId.
	 */
	public List<String> getProducts()
	{
		ArrayList<String> products = new ArrayList<>();
		if (this.parsedJson.has("productId"))
		{
			products.add(this.parsedJson.optString("productId"));
		}
		return products;
	}

	public int getPurchaseState()
	{
		// Raw value, 0 if absent; the library maps raw 4 to PENDING (2), all else to PURCHASED
		// (1).
		return this.parsedJson.optInt("purchaseState", 0);
	}

	public String getPurchaseToken()
	{
		return this.parsedJson.optString("purchaseToken");
	}
}
