/*
 * Holds one site row as plain fields with a change flag. Each setter writes its own field and sets
 * the flag, isDirty reads it, and setClean is the only method that clears it. Getters return the
 * stored references as they are, including the two Timestamp fields.
 */
package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

/*
 * This class represents a single site row. 
 */

public class VOSITE implements Serializable, Cloneable {

    protected String METAKEYWORDSC;

    /**
     * A String kept apart from SITENAME: setSITENAME changes SITENAME and the dirty flag, never
     * this field.
     */
    protected String org_SITENAME;

    protected String METADESC;

    protected Timestamp EXPDATE;

    protected String SITECATEGORY;

    /**
     * Becomes true on any setter call even when the value is unchanged or null; mutating the
     * Timestamp in EXPDATE or CREATEDON directly does not set it.
     */
    protected boolean dirty = false;

    protected String STATUS;

    protected String SITENAME;

    protected String DIRNAME;

    protected Timestamp CREATEDON;

    public String getSTATUS() {
        return STATUS;
    }

    public String getMETAKEYWORDSC() {
        return METAKEYWORDSC;
    }

    public String getSITECATEGORY() {
        return SITECATEGORY;
    }

    public Timestamp getEXPDATE() {
        return EXPDATE;
    }

    public String getSITENAME() {
        return SITENAME;
    }

    public String getMETADESC() {
        return METADESC;
    }

    public void setSITECATEGORY(String SITECATEGORY) {
        this.SITECATEGORY = SITECATEGORY;
        this.dirty = true;
    }

    public void setEXPDATE(Timestamp EXPDATE) {
        this.EXPDATE = EXPDATE;
        this.dirty = true;
    }

    public void setDIRNAME(String DIRNAME) {
        this.DIRNAME = DIRNAME;
        this.dirty = true;
    }

    public void setCREATEDON(Timestamp CREATEDON) {
        this.CREATEDON = CREATEDON;
        this.dirty = true;
    }

    public String getDIRNAME() {
        return DIRNAME;
    }

    public void setMETADESC(String METADESC) {
        this.METADESC = METADESC;
        this.dirty = true;
    }

    public void setSTATUS(String STATUS) {
        this.STATUS = STATUS;
        this.dirty = true;
    }

    public void setSITENAME(String SITENAME) {
        this.SITENAME = SITENAME;
        this.dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setMETAKEYWORDSC(String METAKEYWORDSC) {
        this.METAKEYWORDSC = METAKEYWORDSC;
        this.dirty = true;
    }

    public Timestamp getCREATEDON() {
        return CREATEDON;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the copy shares the same EXPDATE and CREATEDON
        // Timestamp objects and carries over the current dirty state.
        return super.clone();
    }

    /*
     * Marks this row as unchanged
     */
    public void setClean() {
        // Clears only the flag and keeps every stored field value.
        this.dirty = false;
    }

}
