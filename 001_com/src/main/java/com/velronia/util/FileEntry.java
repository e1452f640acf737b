/*
 * Holds a name, a size and a modification time in milliseconds, and renders them as one listing
 * line: the size padded to twelve characters, then the date padded to a template's width, then the
 * name. A null Date leaves the time at its default of zero.
 */
package com.velronia.util;

import java.util.Date;

public class FileEntry {
    public String name;
    public long size;
    public long modified;

    @Override
    public String toString() {
        // Only the length of this text is used, as the width of the date column
        String dateTemplate = unnamed.D.k("");
        // A size of -1 prints as padded empty text, so the following columns stay aligned even
        // when no size is shown.
        String sizeText = this.size == -1L ? FileUtil.pad("", 12, ' ') : FileUtil.pad(FileUtil.formatSize(this.size), 12, ' ');
        return sizeText + unnamed.D.k("") + FileUtil.pad(this.formatDate(), dateTemplate.length(), ' ') + unnamed.D.k("") + this.name;
    }

    FileEntry(String name, long size, long modified) {
        this.name = name;
        this.size = size;
        this.modified = modified;
    }

    FileEntry(String name, long size, Date modified) {
        this.name = name;
        this.size = size;
        if (modified != null) {
            this.modified = modified.getTime();
        }
    }

    /**
     * Size and time stay at zero here, so toString prints a formatted size of zero rather than the
     * blank used for -1.
     */
    FileEntry(String name) {
        this.name = name;
    }

    public String formatDate() {
        return FileUtil.formatTimestamp(this.modified);
    }
}
