package com.belrebex.framework;

import app.drive.DriveNode;

import java.io.File;

/**
 * A null descriptor makes LoaderCompletionListener skip starting a sync.
 */
public final class PackageAsset {
    public String fileName;

    public File file;

    public String key;

    // Handle to the file in Drive, if found
    public DriveNode descriptor;
}
