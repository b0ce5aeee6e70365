/*
 * Orders two files by modification time, earlier first.
 */
package com.belrebex.framework;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files oldest first by lastModified, so Utilities.Files.createTempFilePruned deletes the
 * oldest matches and keeps the newest two.
 */
public final class LastModifiedComparator implements Comparator<File>
{
	@Override
	public final int compare(File a, File b)
	{
		// Long.compare avoids the overflow that subtracting two long times could cause, and equal
		// times give 0.
		return Long.compare(a.lastModified(), b.lastModified());
	}
}
