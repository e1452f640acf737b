/*
 * Serializable, cloneable holder of a small set of record values with a dirty flag. Every setter
 * stores its value and sets dirty, getters leave the flag alone, and clearDirty resets it. No
 * database work happens here; the flag only reports that some setter ran since construction or the
 * last clearDirty.
 */
package com.velronia.sradef.records;

import java.io.Serializable;
import java.sql.Timestamp;

// =======================================================
public class TrackedValues2 implements Serializable, Cloneable
// =======================================================
{
  protected Integer recordId;
  protected String title;
  protected String description;
  protected Timestamp timestamp;
  protected String label;
  protected Integer version;
  protected Integer orderNo;

  /**
   * False after construction; any setter call turns it on, even with an unchanged or null value.
   */
  protected boolean dirty;

  // ---------------------------------------
  public TrackedValues2()
  // ---------------------------------------
  {
    dirty = false;
  }

  // ---------------------------------------
  public boolean isDirty()
  // ---------------------------------------
  {
    return dirty;
  }

  // ---------------------------------------
  public void setRecordId( Integer e )
  // ---------------------------------------
  {
    recordId = e;
    // The Integer is stored as given, so null is kept as null and no range check is made.
    dirty = true;
  }

  // ---------------------------------------
  public Object clone()
    throws CloneNotSupportedException
  // ---------------------------------------
  {
    // Shallow copy from Object.clone: Integer and String values are immutable and safe to share,
    // but the Timestamp object is shared between the original and the copy, and the dirty flag is
    // copied too.
    return super.clone();
  }

  // ---------------------------------------
  public String getDescription()
  // ---------------------------------------
  {
    return description;
  }

  // ---------------------------------------
  public Integer getVersion()
  // ---------------------------------------
  {
    return version;
  }

  // ---------------------------------------
  public void setDescription( String e )
  // ---------------------------------------
  {
    description = e;
    dirty = true;
  }

  // ---------------------------------------
  public void clearDirty()
  // ---------------------------------------
  {
    // Only the flag is reset; the values are left unchanged.
    dirty = false;
  }

  // ---------------------------------------
  public void setVersion( Integer e )
  // ---------------------------------------
  {
    version = e;
    dirty = true;
  }

  // ---------------------------------------
  public void setTimestamp( Timestamp e )
  // ---------------------------------------
  {
    // Keeps the caller's Timestamp object itself, so later changes made through that reference are
    // not marked dirty.
    timestamp = e;
    dirty = true;
  }

  // ---------------------------------------
  public void setTitle( String e )
  // ---------------------------------------
  {
    title = e;
    dirty = true;
  }

  // ---------------------------------------
  public Timestamp getTimestamp()
  // ---------------------------------------
  {
    return timestamp;
  }

  // ---------------------------------------
  public String getLabel()
  // ---------------------------------------
  {
    return label;
  }

  // ---------------------------------------
  public String getTitle()
  // ---------------------------------------
  {
    return title;
  }

  // ---------------------------------------
  public Integer getRecordId()
  // ---------------------------------------
  {
    return recordId;
  }

  // ---------------------------------------
  public void setLabel( String e )
  // ---------------------------------------
  {
    label = e;
    dirty = true;
  }
}
