package com.belrebex.framework;

import app.drive.DriveNode;

import java.io.File;

/**
 * A null driveNode makes LoaderCompletionListener skip starting a sync.
 */
public final class PackageAsset {
    public String driveFolderName;

    public File localFolder;

    public String appFolder;

    // Handle to the file in Drive, if found
    public DriveNode driveNode;

    public PackageAsset() {
    }

    public PackageAsset(String in_appFolder, String in_driveFolderName, File in_root) {
        appFolder = in_appFolder;
        driveFolderName = in_driveFolderName;
        localFolder = new File(in_root, "feral_app_support/" + in_appFolder);
    }
}
