/*
 * Stand-in for the billing service library's log records, which no registry serves under this
 * name. A record names the operation (6 set-up, 9 purchases query, 12 end of connection) and, for a
 * failure, the numbered reason and the result the caller got.
 */
package billing;

public final class BillingLogs
{
	public final boolean success;
	public final int reason;
	public final int operation;
	public final BillingResult result;

	private BillingLogs(boolean success, int reason, int operation, BillingResult result)
	{
		this.success = success;
		this.reason = reason;
		this.operation = operation;
		this.result = result;
	}

	public static BillingLogs success(int operation)
	{
		return new BillingLogs(true, 0, operation, BillingResults.ok);
	}

	public static BillingLogs failure(int reason, int operation, BillingResult result)
	{
		return new BillingLogs(false, reason, operation, result);
	}

	@Override
	public String toString()
	{
		return (this.success ? "success op " : "failure " + this.reason + " op ") + this.operation + " " + this.result;
	}
}
