/*
 * Holds one admin preference row as plain fields plus a change flag: each setter stores its value
 * and marks the row dirty, isDirty reports the mark, and setClean clears it.
 */
package com.velronia.sradef.db;

import java.io.Serializable;

/*
 * This class represents a single admin preference row. 
 */

public class VOADMINPREF implements Serializable, Cloneable {

    protected Integer org_PID;

    protected String PVALUE;

    protected Integer SAID;

    protected Integer PID;

    protected String PNAME;

    /**
     * Starts false for a new object and becomes true on any setter call, even one that stores the
     * value already held; only setClean resets it.
     */
    protected boolean dirty = false;

    public void setPVALUE(String PVALUE) {
        this.PVALUE = PVALUE;
        this.dirty = true;
    }

    public Integer getPID() {
        return PID;
    }

    /*
     * Marks this row as unchanged
     */
    public void setClean() {
        this.dirty = false;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the copy shares the same Integer and String
        // objects and keeps the original's dirty state.
        return super.clone();
    }

    public Integer getSAID() {
        return SAID;
    }

    public String getPVALUE() {
        return PVALUE;
    }

    public void setPNAME(String PNAME) {
        this.PNAME = PNAME;
        this.dirty = true;
    }

    public void setSAID(Integer SAID) {
        this.SAID = SAID;
        this.dirty = true;
    }

    public void setPID(Integer PID) {
        this.PID = PID;
        this.dirty = true;
    }

    public String getPNAME() {
        return PNAME;
    }

    public boolean isDirty() {
        return dirty;
    }

}
