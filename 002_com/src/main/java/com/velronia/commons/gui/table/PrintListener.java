/*
 * Callbacks for a table print run: before the dialog, after the dialog is accepted, before each
 * drawn page, and when printing finishes.
 */
package com.velronia.commons.gui.table;

public interface PrintListener {

  public abstract void onDialogAccepted();

  public abstract void onPrintFinished();

  public abstract void onPrintStarting();
  
  /**
   * The printer passes the row page number times the column page number.
   */
  public abstract void onPageStarting(int pageNumber);
  
}
