/*
 * Stand-in for the billing service library's abstract billing client, which no registry serves
 * under this name. BillingConnector is the one client; the base adds nothing the tree calls.
 */
package store;

public abstract class BillingServiceBase
{
}
