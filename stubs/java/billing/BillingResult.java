/*
 * Stand-in for the billing service library's BillingResult (the tree also names it X.f), which no
 * registry serves under this name: a response code and the message that explains it.
 */
package billing;

public final class BillingResult
{
	public final int responseCode;
	public final String debugMessage;

	public BillingResult(int responseCode, String debugMessage)
	{
		this.responseCode = responseCode;
		this.debugMessage = debugMessage;
	}

	@Override
	public String toString()
	{
		return "BillingResult(" + this.responseCode + ", " + this.debugMessage + ")";
	}
}
