package com.belrebex.framework;

import java.io.FileFilter;

/**
 * Fields are fixed after construction, but the driveInfo object they point to can still be changed.
 */
public final class ResourceEntry {
    public final String backupPath;
    public final String targetPath;
    public final boolean isDirectory;
    public final FileFilter fileFilter;

    public final DriveFileInfo driveInfo;

    public ResourceEntry(String in_path, String in_name, boolean in_optional, FileFilter in_source, DriveFileInfo in_metadata) {
        backupPath = in_path;
        targetPath = in_name;
        isDirectory = in_optional;
        fileFilter = in_source;
        driveInfo = in_metadata;
    }
}
