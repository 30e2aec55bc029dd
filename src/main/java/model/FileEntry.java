/*
 * Holds one file entry as nine public final fields. The constructor stores each argument as given,
 * with no checks, so any String or the status may be null and count may be any int.
 */
package model;

import results.ResultStatus;

public class FileEntry {
    public final String title;
    public final String  subtitle;
    public final String  uri;
    public final String  mimeType;
    public final ResultStatus status;
    public final String path;
    public final String name;
    public final String label;
    public final int    count;

    /**
     * Arguments follow field order. title through mimeType, path, name and label are all Strings,
     * so swapping two of them still compiles.
     */
    public FileEntry(
            String title, String subtitle, String uri, String mimeType,
            ResultStatus status, String path, String name,
            String label, int count
    ) {
        this.title        = title;
        this.subtitle     = subtitle;
        this.uri          = uri;
        this.mimeType     = mimeType;
        this.status       = status;
        this.path       = path;
        this.name         = name;
        this.label        = label;
        this.count        = count;
    }
}
