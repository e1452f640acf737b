/*
 * Plain holder for one change-index entry: its sequence number and whether its page is missing
 * locally.
 */
package com.velronia.sradef.export;

public class ChangeRecord {
  private int sequence;
  /**
   * True makes applyChanges insert the page rather than update it.
   */
  private boolean deleted;
  
  public boolean isDeleted() {
    return deleted;
  }

  public void setSequence(int sequence) {
    this.sequence = sequence;
  }

  public int getSequence() {
    return sequence;
  }
  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

}
