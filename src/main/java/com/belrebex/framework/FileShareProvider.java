/*
 * Gives both halves of sharing a file. getCacheDirectory supplies the folder to write the file
 * into, and getShareUri turns the file into a content URI under the provider's authority. Only
 * files under those folders can be shared, so the two must be used together.
 */
package com.belrebex.framework;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Hands files in the share cache folders to other apps as content URIs. The manifest declares the
 * provider with the authority "<package>.fileshare" and res/xml/file_share_paths.xml, which names
 * the same cache folders as getCacheDirectory.
 */
public class FileShareProvider extends FileProvider
{
	// Indexed by kind: 0 email attachments, 1 shared content, 2 profile transfer.
	public static final String[] CACHE_FOLDERS = { "email", "sharing", "profile" };

	/**
	 * The folder under the cache directory for one kind of shared file, created if missing.
	 */
	public static File getCacheDirectory(Context context, int kind)
	{
		// kind must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
		File directory = new File(context.getCacheDir(), CACHE_FOLDERS[kind]);

		// mkdirs answers false when the folder already exists, so only the returned File matters.
		directory.mkdirs();

		return directory;
	}

	/**
	 * Returns null when the file lies outside the provider's paths.
	 */
	public static Uri getShareUri(Context context, File file)
	{
		try
		{
			return getUriForFile(context, context.getPackageName() + ".fileshare", file);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
