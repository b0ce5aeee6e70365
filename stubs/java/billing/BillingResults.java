/*
 * Stand-in for the billing service library's table of fixed results, which no registry serves
 * under this name. The codes are the library's response codes: 0 OK, 3 billing unavailable,
 * 5 developer error, 6 error, -1 service disconnected, -3 service timeout.
 */
package billing;

public final class BillingResults
{
	public static final BillingResult ok = new BillingResult(0, "");
	public static final BillingResult connecting = new BillingResult(5, "Client is already in the process of connecting to billing service.");
	public static final BillingResult disconnected = new BillingResult(-1, "Service connection is disconnected.");
	public static final BillingResult unavailable = new BillingResult(3, "Billing service unavailable on device.");
	public static final BillingResult invalidArgument = new BillingResult(5, "Invalid product type argument.");
	public static final BillingResult timeoutResult = new BillingResult(-3, "Timeout communicating with service.");
	public static final BillingResult error = new BillingResult(6, "An internal error occurred.");
}
