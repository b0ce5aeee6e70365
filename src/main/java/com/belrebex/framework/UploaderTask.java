/*
 * Serves two roles chosen by how it is built. As a dialog callback it closes pending-purchase
 * handling for the product id held in payload. As a synchronization critical section it passes
 * target and payload to Uploader.e or Uploader.h according to kind. The expected types of target
 * and payload therefore depend on the role.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.DialogCallback;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.HashMap;

public final class UploaderTask implements DialogCallback, SynchronizationGuard.CriticalSection
{
	public final int kind;
	public final Object target;
	public final Object payload;

	public UploaderTask(Object target, Object payload, int kind)
	{
		this.kind = kind;
		this.target = target;
		this.payload = payload;
	}

	@Override
	public boolean onDialogComplete(FeralCommonDialog dialog, int action, int param, Object[] args)
	{
		((FeralGoogleBillingServices)((Tasks.BillingHolder) target).billingServices).onPendingPurchasesClose((String)payload);
		return false;
	}

	@Override
	public Object execute()
	{
		switch (kind)
		{
			case 1:
			{
				Iterable items = (Iterable) this.payload;
				return Uploader.e((Uploader) target, items);
			}
			// Any kind other than 1 lands here and must carry a HashMap payload.
			default:
			{
				HashMap map = (HashMap) this.payload;
				return Uploader.h((Uploader) target, map);
			}
		}
	}
}
