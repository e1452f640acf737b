/*
 * Holds one category row as plain fields with a change flag: every setter writes its field and
 * marks the row dirty, isDirty reports that mark, and setClean clears it. Getters return the
 * stored references unchanged.
 */
package com.velronia.sradef.db;

import java.io.Serializable;

/*
 * This class represents a single category row. 
 */

public class VOCATEGORY implements Serializable, Cloneable {

    /**
     * False until a setter runs; any setter call sets it, including one that passes null or the
     * same value, and only setClean turns it back to false.
     */
    protected boolean dirty = false;

    protected Integer CATID;

    protected Integer PARENTID;

    protected String PARENTTREE;

    /**
     * Kept apart from CATID: setCATID writes only CATID and the dirty flag, so this field keeps
     * whatever value it was given.
     */
    protected Integer org_CATID;

    protected String DESCRIPTION;

    protected String SITENAME;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy is shallow and carries the current dirty flag, so a clone of a changed row also
        // reports isDirty as true.
        return super.clone();
    }

    /*
     * Marks this row as unchanged
     */
    public void setClean() {
        this.dirty = false;
    }

    public boolean isDirty() {
        return dirty;
    }

    public Integer getCATID() {
        return CATID;
    }

    public String getSITENAME() {
        return SITENAME;
    }

    public String getPARENTTREE() {
        return PARENTTREE;
    }

    public void setSITENAME(String SITENAME) {
        this.SITENAME = SITENAME;
        this.dirty = true;
    }

    public void setPARENTTREE(String PARENTTREE) {
        this.PARENTTREE = PARENTTREE;
        this.dirty = true;
    }

    public void setCATID(Integer CATID) {
        this.CATID = CATID;
        this.dirty = true;
    }

    public void setPARENTID(Integer PARENTID) {
        this.PARENTID = PARENTID;
        this.dirty = true;
    }

    public Integer getPARENTID() {
        return PARENTID;
    }

    public void setDESCRIPTION(String DESCRIPTION) {
        this.DESCRIPTION = DESCRIPTION;
        this.dirty = true;
    }

    public String getDESCRIPTION() {
        return DESCRIPTION;
    }

}
