/*
 * Stand-in for the billing library's one-time offer details (obfuscated name X.h), which no
 * registry serves under this name: a formatted price, b price in micros, c currency code.
 */
package X;

import org.json.JSONObject;

public final class h_2
{
	public final String a;
	public final long b;
	public final String c;

	public h_2(JSONObject offer)
	{
		this.a = offer.optString("formattedPrice");
		this.b = offer.optLong("priceAmountMicros");
		this.c = offer.optString("priceCurrencyCode");
	}
}
