/*
 * Base holder for a string value and an enabled flag, kept protected so subclasses such as
 * ItemEntry can read and write them directly.
 */
package com.velronia.sradef.model;

public class BaseRecord {

    protected String value;
    protected boolean enabled;

    public BaseRecord() {
        super();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
