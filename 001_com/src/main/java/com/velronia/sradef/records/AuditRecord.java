/*
 * Holds a serializable, cloneable set of record values with a dirty flag. Every setter stores its
 * value and sets modified, and clearModified resets the flag, so callers can tell whether anything
 * changed since the last clear.
 */
package com.velronia.sradef.records;

import java.io.Serializable;

public class AuditRecord implements Serializable, Cloneable {
    protected Integer depth;
    protected String label;
    /**
     * Starts false when the record is constructed. clone copies it, so a clone of a modified
     * record also reports itself as modified.
     */
    protected boolean modified = false;
    protected String caption;
    protected Integer width;
    protected Integer code;
    protected String hint;

    public void setCaption(String caption) {
        this.caption = caption;
        this.modified = true;
    }

    public boolean isModified() {
        return modified;
    }

    public void clearModified() {
        this.modified = false;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
        this.modified = true;
    }

    public String getLabel() {
        return label;
    }

    public void setHint(String hint) {
        this.hint = hint;
        this.modified = true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getHint() {
        return hint;
    }

    public void setLabel(String label) {
        this.label = label;
        this.modified = true;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
        this.modified = true;
    }

    public String getCaption() {
        return caption;
    }
}
