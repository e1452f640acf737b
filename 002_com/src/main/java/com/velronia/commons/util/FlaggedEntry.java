/*
 * Adds a boolean flag, false until setFlagged is called, to the file count and total size kept by
 * FolderStats.
 */
package com.velronia.commons.util;

public class FlaggedEntry extends FolderStats {

  private boolean flagged;

  public void setFlagged(boolean flagged) {
    this.flagged = flagged;
  }

  public FlaggedEntry( int numFiles, long totalSize) {
    super( numFiles, totalSize);
  }

  public boolean isFlagged() {
    return flagged;
  }

}
