/*
 * Swing table for performance records. Each added GridRowEntry becomes a read-only row of display
 * strings and also keeps the entry object in a model column that is hidden from view. getValueAt
 * and setValueAt go to the model directly, so callers can still reach that hidden column.
 */
package com.velronia.commons.util.logging.perfmon;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * The viewer's grid: one row a performance record, the record itself kept (hidden) in the last column.
 */
public class LogTable extends JTable {

	/**
	 * The anonymous subclass makes every cell read-only, so users cannot change a record from the
	 * grid.
	 */
	private final DefaultTableModel model = new DefaultTableModel(
			new Object[] { "Class", "Elapsed (ms)", "Thread", "Source", "Message", "" }, 0) {
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	public LogTable() {
		setModel(model);
		// removeColumn drops the column from the view only; the model still holds the entry at
		// index 5, which getValueAt(row, 5) returns.
		TableColumn record = getColumnModel().getColumn(5);
		removeColumn(record);
	}

	/** Adds a row for the record, its class name indented by its stack depth; returns the row's index. */
	public int addRow(GridRowEntry entry) {
		StringBuilder indent = new StringBuilder();
		// Four spaces per level, so an entry at depth 2 is indented by eight spaces.
		for (int i = 0; i < entry.getStackNumber(); i++)
			indent.append("    ");
		// The elapsed time is stored as text, so an open record shows "-1".
		model.addRow(new Object[] { indent + entry.getEnterClassName(), entry.getElapsedTime() + "",
				entry.getThreadName(), entry.getSourceIP(), entry.getEnterMessage(), entry });
		// The new row is always last, so its index is the row count minus one.
		return model.getRowCount() - 1;
	}

	/** Reads the model, so that the hidden record column can be read too. */
	public Object getValueAt(int row, int column) {
		// JTable's own getValueAt takes view column numbers; reading the model instead means 0 to
		// 5 here are model indexes, including the hidden one.
		return model.getValueAt(row, column);
	}

	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, row, column);
	}

	public void clear() {
		// Setting the row count to 0 removes every row, and the entries kept in them go with it.
		model.setRowCount(0);
	}
}
