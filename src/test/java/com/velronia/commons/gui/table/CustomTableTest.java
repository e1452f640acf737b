/*
 * Checks that clear empties CustomTable and drops its selection, and that toArray exports the rows
 * added afterwards, leaving unset cells null.
 */
package com.velronia.commons.gui.table;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The desktop client's file grid refills as its panel does: clear, then a row added per entry and blank rows
 * for padding.
 */
public class CustomTableTest {

	@Test
	public void refilledGridDropsTheSelectionAndExportsBlankRows() {
		CustomTable table = new CustomTable(new ArrayList<String>(Arrays.asList("name", "size")));
		table.addRow();
		table.setValueAt("a.txt", 0, 0);
		table.setValueAt("1 KB", 0, 1);
		table.addRow();
		table.setRowSelectionInterval(1, 1);

		table.clear();
		assertEquals(-1, table.getSelectedRow());

		table.addRow();
		table.setValueAt("b.txt", 0, 0);
		table.addRow();
		// After clear the row indexes start again at 0, so "b.txt" lands in row 0 and the second
		// added row stays all null.
		assertArrayEquals(new String[][] { { "b.txt", null }, { null, null } }, table.toArray());
	}
}
