/*
 * Holds one mapping row as plain fields with a change flag: every setter stores its argument and
 * marks the row dirty, isDirty reports this, and setClean clears it. No setter touches any field
 * but its own, so the two timestamp fields change only through setCREATEDON and setLASTMODIFIED.
 */
package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

/*
 * This class represents a single mapping row. 
 */

public class VOMAPPING implements Serializable, Cloneable {

    protected String SUBJECT;

    /**
     * Held apart from ID: setID writes ID and the dirty flag, never this field.
     */
    protected Integer org_ID;

    protected String DESCRIPTION;

    /**
     * Not refreshed when other fields change; setSUBJECT, for example, leaves this value as it
     * was, and only setLASTMODIFIED replaces it.
     */
    protected Timestamp LASTMODIFIED;

    protected String SITENAME;

    protected String CONTENTFILE;

    protected String ACCESSKEY;

    protected String SHORTNAME;

    /**
     * Reflects setter calls only: a call that stores an equal value still sets it, while mutating
     * a Timestamp held in CREATEDON or LASTMODIFIED through its own methods does not.
     */
    protected boolean dirty = false;

    protected Integer ID;

    protected Integer CATID;

    protected Timestamp CREATEDON;

    protected Integer PARENTID;

    protected String KEYWORD;

    public String getDESCRIPTION() {
        return DESCRIPTION;
    }

    public void setID(Integer ID) {
        this.ID = ID;
        this.dirty = true;
    }

    public Timestamp getLASTMODIFIED() {
        return LASTMODIFIED;
    }

    public void setKEYWORD(String KEYWORD) {
        this.KEYWORD = KEYWORD;
        this.dirty = true;
    }

    public void setPARENTID(Integer PARENTID) {
        this.PARENTID = PARENTID;
        this.dirty = true;
    }

    public void setDESCRIPTION(String DESCRIPTION) {
        this.DESCRIPTION = DESCRIPTION;
        this.dirty = true;
    }

    public void setCATID(Integer CATID) {
        this.CATID = CATID;
        this.dirty = true;
    }

    public String getACCESSKEY() {
        return ACCESSKEY;
    }

    public String getSHORTNAME() {
        return SHORTNAME;
    }

    public void setSITENAME(String SITENAME) {
        this.SITENAME = SITENAME;
        this.dirty = true;
    }

    public Timestamp getCREATEDON() {
        return CREATEDON;
    }

    public void setSHORTNAME(String SHORTNAME) {
        this.SHORTNAME = SHORTNAME;
        this.dirty = true;
    }

    public void setLASTMODIFIED(Timestamp LASTMODIFIED) {
        this.LASTMODIFIED = LASTMODIFIED;
        this.dirty = true;
    }

    public void setSUBJECT(String SUBJECT) {
        this.SUBJECT = SUBJECT;
        this.dirty = true;
    }

    /*
     * Marks this row as unchanged
     */
    public void setClean() {
        // Resets only the flag and leaves every field value in place.
        this.dirty = false;
    }

    public Integer getPARENTID() {
        return PARENTID;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setACCESSKEY(String ACCESSKEY) {
        this.ACCESSKEY = ACCESSKEY;
        this.dirty = true;
    }

    public void setCONTENTFILE(String CONTENTFILE) {
        this.CONTENTFILE = CONTENTFILE;
        this.dirty = true;
    }

    public Integer getID() {
        return ID;
    }

    public void setCREATEDON(Timestamp CREATEDON) {
        this.CREATEDON = CREATEDON;
        this.dirty = true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy is shallow: both objects share the same Timestamp instances, so changing one
        // through its methods shows in the other, and the dirty flag is copied as it stands.
        return super.clone();
    }

    public String getSUBJECT() {
        return SUBJECT;
    }

    public String getCONTENTFILE() {
        return CONTENTFILE;
    }

    public Integer getCATID() {
        return CATID;
    }

    public String getKEYWORD() {
        return KEYWORD;
    }

    public String getSITENAME() {
        return SITENAME;
    }

}
