/*
 * Holds one domain row as plain fields with a change flag that every setter raises and only
 * setClean lowers.
 */
package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

/*
 * This class represents a single domain row. 
 */

public class VODOMAINS implements Serializable, Cloneable {

    protected Integer org_DID;

    protected String SITENAME;

    protected String HOSTNAME;

    /**
     * Tracks calls to setters, not field contents, so changing a Timestamp held in CREATEDON
     * through its own methods leaves this flag false.
     */
    protected boolean dirty = false;

    protected Integer DID;

    protected Timestamp CREATEDON;

    public String getHOSTNAME() {
        return HOSTNAME;
    }

    public void setCREATEDON(Timestamp CREATEDON) {
        this.CREATEDON = CREATEDON;
        this.dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setHOSTNAME(String HOSTNAME) {
        this.HOSTNAME = HOSTNAME;
        this.dirty = true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy is shallow: both objects share the same Timestamp in CREATEDON, so mutating it
        // through one is seen through the other.
        return super.clone();
    }

    public String getSITENAME() {
        return SITENAME;
    }

    public void setSITENAME(String SITENAME) {
        this.SITENAME = SITENAME;
        this.dirty = true;
    }

    public void setDID(Integer DID) {
        this.DID = DID;
        this.dirty = true;
    }

    public Integer getDID() {
        return DID;
    }

    public Timestamp getCREATEDON() {
        return CREATEDON;
    }

    /*
     * Marks this row as unchanged
     */
    public void setClean() {
        this.dirty = false;
    }

}
