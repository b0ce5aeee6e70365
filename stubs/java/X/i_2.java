/*
 * Stand-in for the billing library's product details (obfuscated name X.i), which no registry
 * serves under this name, read from the store's JSON: c product id, d product type, e title,
 * f description, and a() the one-time offer's price (null when the product has none).
 */
package X;

import org.json.JSONException;
import org.json.JSONObject;

public final class i_2
{
	public final String c;
	public final String d;
	public final String e;
	public final String f;
	private final h_2 oneTimeOffer;

	public i_2(String json) throws JSONException
	{
		JSONObject parsed = new JSONObject(json);
		this.c = parsed.getString("productId");
		this.d = parsed.getString("type");
		this.e = parsed.optString("title");
		this.f = parsed.optString("description");
		// Subscription offers are not read, unlike the library's ProductDetails, which gives them
		// through getSubscriptionOfferDetails.
		JSONObject offer = parsed.optJSONObject("oneTimePurchaseOfferDetails");
		this.oneTimeOffer = (offer == null) ? null : new h_2(offer);
	}

	public h_2 a()
	{
		return this.oneTimeOffer;
	}
}
