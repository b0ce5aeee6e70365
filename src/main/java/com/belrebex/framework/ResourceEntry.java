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

    public ResourceEntry(String in_backupPath, String in_targetPath, boolean in_isDirectory, FileFilter in_fileFilter, DriveFileInfo in_driveInfo) {
        backupPath = in_backupPath;
        targetPath = in_targetPath;
        isDirectory = in_isDirectory;
        fileFilter = in_fileFilter;
        driveInfo = in_driveInfo;
    }
}
