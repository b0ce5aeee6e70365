/*
 * Stand-in for the billing service library's records of events that happen off a call's own path,
 * such as a timeout firing later on the main thread; no registry serves it under this name. They
 * are log records like the others.
 */
package billing;

public final class BillingEvents
{
	public static BillingLogs failure(int reason, int operation, BillingResult result)
	{
		return BillingLogs.failure(reason, operation, result);
	}
}
