package com.velronia.gui.grid;

import javax.swing.JTable;

/**
 * Listener used by ExtendedTable to notify the parent component when a table
 * cell is double clicked.
 * 
 */

public interface CellDoubleClickListener {

    /**
     * Process table cell double click.
     * 
     * @param table
     *            The source table
     * @param row
     *            The row index that has been double clicked
     * @param column
     *            The column index that has been double clicked
     */
    public void onCellDoubleClick(JTable table, int row, int column);
}
