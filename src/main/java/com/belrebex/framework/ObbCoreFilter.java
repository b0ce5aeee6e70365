/*
 * Accepts only file names ending in "_core.obb"; the folder argument is ignored.
 */
package com.belrebex.framework;

import java.io.File;
import java.io.FilenameFilter;

public final class ObbCoreFilter implements FilenameFilter
{
	@Override
	public final boolean accept(File file, String name) {
		return name != null && name.endsWith("_core.obb");
	}
}
