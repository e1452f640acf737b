/*
 * Adds a dirty flag, set and read by callers, to the folder statistics base, which takes size and
 * last-modified time unchanged.
 */
package com.velronia.util;

import com.velronia.commons.util.FolderStats;

public class CacheEntry extends FolderStats {
    private boolean dirty;

    public CacheEntry(int size, long lastModified) {
        super(size, lastModified);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
