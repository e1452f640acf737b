/*
 * Serializable, cloneable holder of attribute values with a dirty flag. Every setter stores its
 * value and sets dirty, getters leave it alone, and clearDirty is the only way back to clean.
 * Nothing here reads or writes a database, so code that persists these values has to call
 * clearDirty itself after saving them.
 */
package com.velronia.sradef.records;

import java.io.Serializable;
import java.sql.Timestamp;

// =======================================================
public class TrackedAttributes implements Serializable, Cloneable
// =======================================================
{
  protected String category;
  protected String note;
  protected String reference;
  protected String type;
  protected String code;
  protected Timestamp updatedAt;
  protected Timestamp createdAt;
  protected String comment;
  protected String owner;

  /**
   * False after construction. It becomes true on any setter call and false only through
   * clearDirty.
   */
  protected boolean dirty;

  // ---------------------------------------
  public TrackedAttributes()
  // ---------------------------------------
  {
    dirty = false;
  }

  // ---------------------------------------
  public void setCode( String e )
  // ---------------------------------------
  {
    code = e;
    // Marks dirty even when the new value equals the old one or is null, since no comparison is
    // made.
    dirty = true;
  }

  // ---------------------------------------
  public void setComment( String e )
  // ---------------------------------------
  {
    comment = e;
    dirty = true;
  }

  // ---------------------------------------
  public String getType()
  // ---------------------------------------
  {
    return type;
  }

  // ---------------------------------------
  public boolean isDirty()
  // ---------------------------------------
  {
    return dirty;
  }

  // ---------------------------------------
  public void setCategory( String e )
  // ---------------------------------------
  {
    category = e;
    dirty = true;
  }

  // ---------------------------------------
  public void setType( String e )
  // ---------------------------------------
  {
    type = e;
    dirty = true;
  }

  // ---------------------------------------
  public String getComment()
  // ---------------------------------------
  {
    return comment;
  }

  // ---------------------------------------
  public Timestamp getUpdatedAt()
  // ---------------------------------------
  {
    return updatedAt;
  }

  // ---------------------------------------
  public String getNote()
  // ---------------------------------------
  {
    return note;
  }

  // ---------------------------------------
  public Timestamp getCreatedAt()
  // ---------------------------------------
  {
    return createdAt;
  }

  // ---------------------------------------
  public void clearDirty()
  // ---------------------------------------
  {
    // Only resets the flag; the stored values are left as they are.
    dirty = false;
  }

  // ---------------------------------------
  public void setOwner( String e )
  // ---------------------------------------
  {
    owner = e;
    dirty = true;
  }

  // ---------------------------------------
  public String getCode()
  // ---------------------------------------
  {
    return code;
  }

  // ---------------------------------------
  public void setCreatedAt( Timestamp e )
  // ---------------------------------------
  {
    // Stores the caller's Timestamp object itself, so a later change the caller makes to that
    // object shows here without setting dirty.
    createdAt = e;
    dirty = true;
  }

  // ---------------------------------------
  public void setNote( String e )
  // ---------------------------------------
  {
    note = e;
    dirty = true;
  }

  // ---------------------------------------
  public Object clone()
    throws CloneNotSupportedException
  // ---------------------------------------
  {
    // Object.clone makes a shallow copy: the copy has the same dirty flag and shares the same
    // String and Timestamp objects, so changing a shared Timestamp in place affects both copies.
    return super.clone();
  }

  // ---------------------------------------
  public String getOwner()
  // ---------------------------------------
  {
    return owner;
  }

  // ---------------------------------------
  public String getCategory()
  // ---------------------------------------
  {
    return category;
  }

  // ---------------------------------------
  public void setUpdatedAt( Timestamp e )
  // ---------------------------------------
  {
    // Like setCreatedAt, it keeps a reference to the caller's object and marks dirty
    // unconditionally.
    updatedAt = e;
    dirty = true;
  }
}
