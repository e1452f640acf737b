package com.velronia.gui.grid;

public interface TableActionHandler {

      /**
       * Callback when user wants a refresh of data to occur
       */
      public void refresh();

      /**
       * Callback when user selects a table row.
       * 
       * @param row
       *            Row that has been selected
       */
      public void onRowSelected(int row);

      /**
       * Callback when user wants to copy data from the grid.
       */
      public void copySelection();

      /**
       * Callback when user wants to edit the selected row.
       */
      public void onEdit();
}
