/*
 * Holds a serializable, cloneable record. Each setter stores a value and sets modified, which
 * stays true until clearModified is called, letting callers detect unsaved changes.
 */
package com.velronia.sradef.records;

import java.io.Serializable;

public class ModifiableRecord implements Serializable, Cloneable {
    protected Integer sortOrder;
    protected String label;
    protected Integer port;
    protected String name;
    protected Integer maxLength;
    /**
     * Object.clone copies this flag along with the values, so a clone keeps the original's
     * modified state.
     */
    protected boolean modified = false;

    public boolean isModified() {
        return modified;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void setPort(Integer port) {
        this.port = port;
        this.modified = true;
    }

    public void setName(String name) {
        this.name = name;
        this.modified = true;
    }

    public String getName() {
        return name;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
        this.modified = true;
    }

    public void setLabel(String label) {
        this.label = label;
        this.modified = true;
    }

    public void clearModified() {
        this.modified = false;
    }

    public Integer getPort() {
        return port;
    }

    public String getLabel() {
        return label;
    }
}
