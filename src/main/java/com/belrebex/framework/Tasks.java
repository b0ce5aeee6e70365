/*
 * Holds BillingHolder, which carries a billing-services object as a plain Object from one step to
 * the next.
 */
package com.belrebex.framework;

public final class Tasks
{
	/**
	 * Carries the billing services to the pending-purchase check and the pending-purchase dialog's
	 * callback, which cast it back.
	 */
	public static final class BillingHolder
	{
		public final Object billingServices;

		public BillingHolder(Object billingServices)
		{
			this.billingServices = billingServices;
		}
	}
}
