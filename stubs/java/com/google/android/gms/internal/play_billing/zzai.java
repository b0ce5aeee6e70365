/*
 * Stand-in for the billing library's internal immutable list (com.google.android.gms.internal.
 * play_billing is not in any library on the class path): zzk gives the empty list that a failed
 * call answers with.
 */
package com.google.android.gms.internal.play_billing;

import java.util.Collections;
import java.util.List;

public final class zzai
{
	public static <E> List<E> zzk()
	{
		return Collections.emptyList();
	}
}
