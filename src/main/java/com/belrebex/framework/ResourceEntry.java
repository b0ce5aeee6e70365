package com.belrebex.framework;

import androidx.emoji2.text.t_2;

import java.io.FileFilter;

/**
 * Fields are fixed after construction, but the driveInfo object they point to can still be changed.
 */
public final class ResourceEntry {
    public final String backupPath;
    public final String targetPath;
    public final boolean isDirectory;
    public final FileFilter fileFilter;

    public final t_2 driveInfo;

    public ResourceEntry(String in_path, String in_name, boolean in_optional, FileFilter in_source, t_2 in_metadata) {
        backupPath = in_path;
        targetPath = in_name;
        isDirectory = in_optional;
        fileFilter = in_source;
        driveInfo = in_metadata;
    }
}
