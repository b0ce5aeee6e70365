/*
 * Stand-in for the billing library's purchases-query listener (obfuscated name X.j), which no
 * registry serves under this name.
 */
package X;

import billing.BillingResult;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface j_2
{
	void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
