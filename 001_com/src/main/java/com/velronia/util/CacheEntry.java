package com.velronia.util;

public class CacheEntry extends FileNode {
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
