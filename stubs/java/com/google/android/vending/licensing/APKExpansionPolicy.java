/*
 * Stand-in for the Play licensing library's APKExpansionPolicy, which no registry serves: the policy
 * that carries the expansion files (name and URL by index) a licensed answer names. The licence
 * server can't be had, so no answer fills it here; a test fills one itself with the setters.
 */
package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;

public class APKExpansionPolicy implements Policy
{
	private final ArrayList<String> urls = new ArrayList<>();
	private final ArrayList<String> fileNames = new ArrayList<>();

	public APKExpansionPolicy(Context context, AESObfuscator obfuscator)
	{
	}

	// Forgets every expansion file the policy carried.
	public void resetPolicy()
	{
		urls.clear();
		fileNames.clear();
	}

	// Only a licensed answer names expansion files; any other answer leaves the policy with none.
	@Override
	public void processServerResponse(int response)
	{
		// The library's processServerResponse also takes the server's ResponseData, and reads a
		// licensed answer's expansion files from it; this one takes only the code.
		if (response != LICENSED)
		{
			resetPolicy();
		}
	}

	public int getExpansionURLCount()
	{
		return urls.size();
	}

	// Null for an index the policy holds no URL for.
	public String getExpansionURL(int index)
	{
		return index < urls.size() ? urls.get(index) : null;
	}

	public String getExpansionFileName(int index)
	{
		return index < fileNames.size() ? fileNames.get(index) : null;
	}

	// Setting index n makes the count at least n + 1; indexes skipped over hold null.
	public void setExpansionURL(int index, String url)
	{
		while (urls.size() <= index)
		{
			urls.add(null);
		}
		urls.set(index, url);
	}

	public void setExpansionFileName(int index, String name)
	{
		while (fileNames.size() <= index)
		{
			fileNames.add(null);
		}
		fileNames.set(index, name);
	}
}
