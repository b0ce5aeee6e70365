/*
 * A holder that the sync code fills in. The two-argument constructor sets up a backup known only
 * by name. driveItem is filled in later, when a Drive lookup answers.
 */
package com.belrebex.framework;

import app.drive.DriveItem;

/**
 * Links a backup to Drive: driveName is the name on Drive, source the PackageAsset of its source
 * folder (null for the package folder itself), localName the local name and driveItem the
 * DriveItem once one is found.
 */
public final class DriveFileInfo
{
	public String driveName;
	public PackageAsset source;
	public String localName;
	public DriveItem driveItem;

	/**
	 * Leaves every field null, for callers that set them one by one.
	 */
	public DriveFileInfo()
	{
	}

	/**
	 * The local name is the Drive name; the DriveItem stays unknown until a lookup finds it.
	 */
	public DriveFileInfo(String name, PackageAsset source)
	{
		this.driveName = name;
		this.source = source;
		this.localName = name;
		this.driveItem = null;
	}
}
