/*
 * Decides for each file whether its path relative to root is a prefix, lies below one, or is a
 * folder that leads to one.
 */
package com.belrebex.framework;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts what lies under one of the prefixes, given relative to root with '/' separators (for
 * example "feral_app_support/VFS"). A folder on the way to a prefix is accepted too, so that
 * Utilities.Files.listFilesRecursive can descend into it; files beside such folders are not.
 */
public final class PathPrefixFilter implements FileFilter
{
	public final String[] prefixes;
	public final String root;

	public PathPrefixFilter(String[] prefixes, String root)
	{
		this.prefixes = prefixes;
		this.root = root;
	}

	@Override
	public final boolean accept(File file)
	{
		// A root given with or without a trailing '/' behaves the same. The '/' keeps "/r" from
		// matching "/rx/a", and the root folder itself is rejected.
		String rootPath = root.endsWith("/") ? root : root + "/";
		String path = file.getAbsolutePath();

		// Anything outside root matches no prefix.
		if (!path.startsWith(rootPath))
			return false;

		// With root "/r" and file "/r/feral_app_support/VFS/a", relative is
		// "feral_app_support/VFS/a", which is below the prefix. The folder "/r/feral_app_support"
		// passes the parent test instead.
		String relative = path.substring(rootPath.length());

		for (String prefix : prefixes)
		{
			// The prefix itself, or anything below it; "VFS2" is not below "VFS".
			if (relative.equals(prefix) || relative.startsWith(prefix + "/"))
				return true;

			// A folder that is a parent of the prefix.
			if (file.isDirectory() && prefix.startsWith(relative + "/"))
				return true;
		}

		return false;
	}
}
