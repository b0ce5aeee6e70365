/*
 * Accepts only files named arculat.lua or UserConfig2.lua, whatever their letter case.
 */
package app.config;

import java.io.File;
import java.io.FileFilter;

public final class ConfigFileFilter implements FileFilter
{
	@Override
	public final boolean accept(File f)
	{
		return
			f.getName().equalsIgnoreCase("arculat.lua") ||
			f.getName().equalsIgnoreCase("UserConfig2.lua");
	}
}
