/*
 * Stand-in for the data-transport runtime's Uploader (not in any library on the class path):
 * e records events whose upload failed, to be sent again, and h adds dropped-event counts; both
 * run as critical sections and give null.
 */
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Uploader
{
	private final List<Object> failedEvents = new ArrayList<>();
	private final Map<Object, Long> droppedCounts = new HashMap<>();

	public static Object e(Uploader uploader, Iterable events)
	{
		for (Object event : events)
		{
			uploader.failedEvents.add(event);
		}
		return null;
	}

	public static Object h(Uploader uploader, Map counts)
	{
		for (Object entry : counts.entrySet())
		{
			Map.Entry count = (Map.Entry) entry;
			uploader.droppedCounts.merge(count.getKey(), ((Number) count.getValue()).longValue(), Long::sum);
		}
		return null;
	}
}
