/*
 * Holds a record's timestamp, rank, key, description and label, and tracks unsaved changes with a
 * modified flag. Every setter stores its value and sets the flag; clearModified resets it, and
 * isModified reports it.
 */
package com.velronia.sradef.records;

import java.io.Serializable;
import java.sql.Timestamp;

public class TrackedValues implements Serializable, Cloneable {
  protected Timestamp timestamp;
  protected Integer rank;
  protected Integer key;
  protected String description;
  protected String label;
  protected boolean modified = false;

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Object.clone makes a shallow copy, so the clone shares the same Timestamp and other field
    // objects and copies the modified flag.
    return super.clone();
  }

  public void setRank(Integer newRank) {
    this.rank = newRank;
    modified = true;
    return;
  }

  public Timestamp getTimestamp() {
    return this.timestamp;
  }

  public void setLabel(String newLabel) {
    this.label = newLabel;
    modified = true;
    return;
  }

  public String getDescription() {
    return this.description;
  }

  public void setTimestamp(Timestamp newTimestamp) {
    this.timestamp = newTimestamp;
    modified = true;
    return;
  }

  public String getLabel() {
    return this.label;
  }

  public void setDescription(String newDescription) {
    this.description = newDescription;
    modified = true;
    return;
  }

  public boolean isModified() {
    return modified;
  }

  public void clearModified() {
    modified = false;
    return;
  }

  public Integer getRank() {
    return this.rank;
  }
}
