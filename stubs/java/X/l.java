/*
 * Stand-in for the billing library's product-details listener (obfuscated name X.l), which no
 * registry serves under this name.
 */
package X;

import billing.BillingResult;

import java.util.List;

public interface l
{
	void onProductDetailsResponse(BillingResult result, List<i_2> productDetailsList);
}
