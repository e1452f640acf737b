/*
 * Holds one mapping category row as plain fields plus a change flag. Each setter writes only its
 * own field and sets the flag; isDirty reads it and setClean clears it. Getters hand back the
 * stored references as they are.
 */
package com.velronia.sradef.db;

import java.io.Serializable;

/*
 * This class represents a single mapping category row. 
 */

public class VOMAPCATEGORY implements Serializable, Cloneable {

    /**
     * Separate from org_ID: setID changes this field and the dirty flag, and leaves org_ID as it
     * was.
     */
    protected Integer ID;

    protected String CATDESC;

    protected String CATTREE;

    protected String SUBJECT;

    protected Integer org_ID;

    protected Integer PARENTID;

    protected String SHORTNAME;

    protected Integer CATID;

    /**
     * Set by any setter call, including one that passes null or the current value, and cleared
     * only by setClean.
     */
    protected boolean dirty = false;

    public void setCATDESC(String CATDESC) {
        this.CATDESC = CATDESC;
        this.dirty = true;
    }

    public void setID(Integer ID) {
        this.ID = ID;
        this.dirty = true;
    }

    /*
     * Marks this row as unchanged
     */
    public void setClean() {
        // Clears only the flag; no field values are touched, so a row marked clean keeps every
        // value set before.
        this.dirty = false;
    }

    public boolean isDirty() {
        return dirty;
    }

    public String getCATDESC() {
        return CATDESC;
    }

    public void setPARENTID(Integer PARENTID) {
        this.PARENTID = PARENTID;
        this.dirty = true;
    }

    public void setSHORTNAME(String SHORTNAME) {
        this.SHORTNAME = SHORTNAME;
        this.dirty = true;
    }

    public void setSUBJECT(String SUBJECT) {
        this.SUBJECT = SUBJECT;
        this.dirty = true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies field references and the dirty flag, so the copy shares its Integer
        // and String objects with the original.
        return super.clone();
    }

    public void setCATTREE(String CATTREE) {
        this.CATTREE = CATTREE;
        this.dirty = true;
    }

    public Integer getID() {
        return ID;
    }

    public String getSUBJECT() {
        return SUBJECT;
    }

    public String getSHORTNAME() {
        return SHORTNAME;
    }

    public Integer getPARENTID() {
        return PARENTID;
    }

    public void setCATID(Integer CATID) {
        this.CATID = CATID;
        this.dirty = true;
    }

    public String getCATTREE() {
        return CATTREE;
    }

    public Integer getCATID() {
        return CATID;
    }

}
