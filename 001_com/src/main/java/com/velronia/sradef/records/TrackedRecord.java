/*
 * Holds a serializable, cloneable record whose setters each store a value and set modified. The
 * flag stays true until clearModified is called, so callers can check whether any value changed
 * since the last clear.
 */
package com.velronia.sradef.records;

import java.io.Serializable;

public class TrackedRecord implements Serializable, Cloneable {
    protected String title;
    protected Integer count;
    /**
     * Initially false. Object.clone copies this flag too, so a clone starts with the same modified
     * state as its source.
     */
    protected boolean modified = false;
    protected Integer limit;
    protected String footer;
    protected String header;
    protected String description;

    public boolean isModified() {
        return modified;
    }

    public String getDescription() {
        return description;
    }

    public void setHeader(String header) {
        this.header = header;
        this.modified = true;
    }

    public void clearModified() {
        this.modified = false;
    }

    public void setCount(Integer count) {
        this.count = count;
        this.modified = true;
    }

    public String getFooter() {
        return footer;
    }

    public void setDescription(String description) {
        this.description = description;
        this.modified = true;
    }

    public Integer getCount() {
        return count;
    }

    public void setTitle(String title) {
        this.title = title;
        this.modified = true;
    }

    public String getHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public void setFooter(String footer) {
        this.footer = footer;
        this.modified = true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
