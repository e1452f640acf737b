/*
 * Holds one custom configuration row as plain fields with a change flag; each setter stores its
 * argument and sets the flag, while setClean is the only method that clears it.
 */
package com.velronia.sradef.db;

import java.io.Serializable;

/*
 * This class represents a single custom configuration row. 
 */

public class VOCUSTOMCONFIG implements Serializable, Cloneable {

    protected String SITENAME;

    protected Integer CID;

    /**
     * Becomes true on any setter call, whether or not the value really changed, and is reset only
     * by setClean.
     */
    protected boolean dirty = false;

    protected String APPNAME;

    /**
     * Separate from CID: setCID updates CID and the dirty flag but never this field.
     */
    protected Integer org_CID;

    protected String PVALUE;

    protected String PNAME;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone gives a shallow copy: the String and Integer fields point to the same
        // objects, and the dirty flag is copied as it stands.
        return super.clone();
    }

    public void setPNAME(String PNAME) {
        this.PNAME = PNAME;
        this.dirty = true;
    }

    public void setAPPNAME(String APPNAME) {
        this.APPNAME = APPNAME;
        this.dirty = true;
    }

    public String getPNAME() {
        return PNAME;
    }

    public Integer getCID() {
        return CID;
    }

    /*
     * Marks this row as unchanged
     */
    public void setClean() {
        this.dirty = false;
    }

    public String getPVALUE() {
        return PVALUE;
    }

    public void setPVALUE(String PVALUE) {
        this.PVALUE = PVALUE;
        this.dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public String getSITENAME() {
        return SITENAME;
    }

    public void setCID(Integer CID) {
        this.CID = CID;
        this.dirty = true;
    }

    public void setSITENAME(String SITENAME) {
        this.SITENAME = SITENAME;
        this.dirty = true;
    }

    public String getAPPNAME() {
        return APPNAME;
    }

}
