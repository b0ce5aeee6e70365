/*
 * Callable that returns checkCondition's result and stores its negation in flag for later checks.
 */
package com.belrebex.framework;

import java.util.concurrent.Callable;

public abstract class ToggleCallable implements Callable
{
	public boolean flag = false;

	public abstract boolean checkCondition();

	@Override
	public final Object call()
	{
		boolean result = checkCondition();
		flag = !result;
		return result;
	}
}
