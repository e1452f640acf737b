/*
 * Holds one site administrator row as plain fields with a change flag that each setter raises and
 * setClean lowers; getters return the stored values unchanged.
 */
package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

/*
 * This class represents a single site administrator row. 
 */

public class VOSITEADMIN implements Serializable, Cloneable {

    /**
     * Separate from SAID: setSAID writes SAID and the dirty flag and leaves this field as it was.
     */
    protected Integer org_SAID;

    protected Timestamp CREATEDON;

    protected String SITENAME;

    protected String LOGIN;

    protected Integer SAID;

    protected Integer ACCESSLEVEL;

    /**
     * Stored and returned exactly as passed to setPASSWORD, with no transformation in this class.
     */
    protected String PASSWORD;

    /**
     * True after any setter call, including one that stores the current value, and false again
     * only after setClean.
     */
    protected boolean dirty = false;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy is shallow, sharing the CREATEDON Timestamp and the String and Integer objects,
        // and it keeps the original's dirty flag.
        return super.clone();
    }

    public void setSITENAME(String SITENAME) {
        this.SITENAME = SITENAME;
        this.dirty = true;
    }

    public void setCREATEDON(Timestamp CREATEDON) {
        this.CREATEDON = CREATEDON;
        this.dirty = true;
    }

    public String getPASSWORD() {
        return PASSWORD;
    }

    public String getSITENAME() {
        return SITENAME;
    }

    public void setPASSWORD(String PASSWORD) {
        this.PASSWORD = PASSWORD;
        this.dirty = true;
    }

    public void setSAID(Integer SAID) {
        this.SAID = SAID;
        this.dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public String getLOGIN() {
        return LOGIN;
    }

    public Integer getACCESSLEVEL() {
        return ACCESSLEVEL;
    }

    public Integer getSAID() {
        return SAID;
    }

    public void setLOGIN(String LOGIN) {
        this.LOGIN = LOGIN;
        this.dirty = true;
    }

    /*
     * Marks this row as unchanged
     */
    public void setClean() {
        this.dirty = false;
    }

    public Timestamp getCREATEDON() {
        return CREATEDON;
    }

    public void setACCESSLEVEL(Integer ACCESSLEVEL) {
        this.ACCESSLEVEL = ACCESSLEVEL;
        this.dirty = true;
    }

}
