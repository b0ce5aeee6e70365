package com.belrebex.framework;

import androidx.emoji2.text.t_2;

import app.config.ConfigFileFilter;

/**
 * Fields are fixed after construction, but the metadata object they point to can still be changed.
 */
public final class ResourceEntry {
    public final String path;
    public final String name;
    public final boolean optional;
    public final ConfigFileFilter source;

    public final t_2 metadata;

    public ResourceEntry(String in_path, String in_name, boolean in_optional, ConfigFileFilter in_source, t_2 in_metadata) {
        path = in_path;
        name = in_name;
        optional = in_optional;
        source = in_source;
        metadata = in_metadata;
    }
}
