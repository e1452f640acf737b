/*
 * Extends JTable with a DefaultTableModel built over its own rowData and columnNames vectors.
 * Methods that touch those vectors directly (sortByColumn, toArray, clear, exportAsText) therefore
 * see the same rows as methods that go through the model. Every cell is drawn by one lazily
 * created AltColorTableRenderer, which also holds the underline marks. Mouse, header and focus
 * listeners are added only when addDoubleClickHandler, setSortable or installFocusListener is
 * called. The clipboard and export helpers build text from getValueAt and pass it to
 * copyToClipboard. Subclasses change how cells sort by overriding compareCells, and whether cells
 * can be edited by overriding isCellEditable.
 */
package com.velronia.commons.gui.table;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Color;
import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import com.velronia.commons.gui.renderer.AltColorTableRenderer;
import com.velronia.gui.grid.CellDoubleClickListener;

import unnamed.StringDecoder;

/**
 * A custom extension of JTable used as a template for all JTable use. Some of
 * the features include edit in place, copy to clipboard, export as text,
 * export as HTML, automatically adding a new row when user reaches the end of
 * a table etc.
 */
public class CustomTable extends JTable {

    /**
     * Color to be used as background of selected text in the table
     */
    protected Color selectedColor;

    /**
     * If set to true then a new row will be automatically added to the end of
     * the table
     */
    protected boolean autoAddRow;

    /**
     * Used when a cell is double clicked. Current implementation can support
     * only one listener
     */
    protected CellDoubleClickListener doubleClickListener;

    /**
     * A blank string.
     */
    public final String emptyText;

    /**
     * Table model containing the data
     */
    protected DefaultTableModel   model;
    protected Color               defaultColor;
    /**
     * Column header vector given to the model. The model's addColumn appends to it, and
     * exportAsText reads the headers from it.
     */
    protected Vector              columnNames;
    /**
     * Stays null until getCellRenderer first runs with stripes on or setRenderer is called. While
     * it is null, setRowMarked has no effect.
     */
    protected AltColorTableRenderer renderer;
    /**
     * Set to true by the constructor. It makes getCellRenderer return the shared striped renderer.
     */
    protected boolean             useStripes;
    /**
     * Background for even rows. It is copied into the renderer when the renderer is made, so
     * changing it later does not reach an existing renderer.
     */
    protected Color               evenRowColor;
    /**
     * Vector of row Vectors that backs the model. sortByColumn reorders it in place, and toArray
     * reads it directly.
     */
    protected Vector              rowData;
    protected boolean             sortingEnabled;
    protected HashSet             hiddenRows;

    /**
     * A blank string used for default cell values.
     */
    public final String blank = "";

    /**
     * A function that is invoked to compare two cells when sorting is done by
     * column. By default this method only performs the comparison as String,
     * developers need to extend CustomTable and override this function to
     * process the same otherwise.
     * 
     * @param o1
     *            First object
     * @param o2
     *            Second object
     * @param column
     *            Column number that is to be compared
     * @return Returns 0 if they are equal, a negative value if o1 is smaller
     *         than o2 and a positive value if o1 is larger than o2
     */
    protected int compareCells(final Object o1, final Object o2, final int column) {

        try {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) { // Nulls sort after everything else.
                return 1;
            } else if (o2 == null) {
                return -1;
            } else {
                // Cells are compared as Strings in natural order: "apple" against "banana" gives a
                // negative value. The comparison is case-sensitive, so "Zeta" sorts before
                // "alpha".
                return ((String) o1).compareTo((String) o2);
            }
        } catch (final ClassCastException cce) {
            // A non-String cell, such as an Integer, ends up here. It is logged and treated as a
            // tie, so under the stable sort those rows keep their relative order.
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            return 0;
        }
    }

      /**
       * Checks to see if a specific row number is empty. This function checks
       * each and every cell.
       * 
       * @param rowNum
       *            Row number to be checked
       * @return Returns true if all the cells in a specified row are empty
       */
      public boolean isEmptyRow(final int rowNum) {

        String vectorElement;

        // Scans every view column of the row. Any non-empty String makes the row non-empty, and so
        // does any non-String value, which is caught as ClassCastException. Null cells count as
        // empty, so a row just added by addRow is empty.
        for (int counter = 0; counter < getColumnCount(); counter++) {
            try {

                vectorElement = (String) getValueAt(rowNum, counter);

                // If not empty, get the hell out of here

                if (vectorElement != null && vectorElement.length() > 0) {
                    return false;
                }
            } catch (final ClassCastException cce) {
                return false;
            }
        }

        return true;

    }

    /**
     * Copies the specified string to system clip board so that it can be
     * pasted-into any other software.
     * 
     * @param clipboardContent
     *            Text that is to be copied to clip board.
     */
    protected void copyToClipboard(final String clipboardContent) {
        // Replaces the system clipboard contents with the text. A null owner means no notice is
        // given when another program later takes the clipboard.
        getToolkit().getSystemClipboard().setContents(new StringSelection(clipboardContent), null);

    }

      /**
       * Adds a default implementation of double click listener that takes care
       * of invoking listener's onCellDoubleClick method. Once this method is
       * called any double clicks on the table will come as callbacks in the
       * CellDoubleClickListener interface.
       */
      public void addDoubleClickHandler() {
        // Each call adds another listener, so calling this twice fires fireDoubleClick twice per
        // double click.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                // Acts on the press whose click count is exactly 2. A triple click has count 3 and
                // is ignored.
                if (event.getClickCount() == 2) {
                    final Point point  = event.getPoint();
                    // rowAtPoint and columnAtPoint return -1 outside the rows or columns, and that
                    // -1 is passed to the listener unchanged. Both indices are view indices.
                    final int   row    = rowAtPoint(point);
                    final int   column = columnAtPoint(point);
                      
                      // Let the controller handle it now
                    
                      fireDoubleClick(row, column);
                }
            }
        });

    }

    /**
     * Notification received when user is done editing a cell. Call is
     * passed on to the parent after internal processing is done.
     * 
     * @param e
     *            Change event
     */
    public void editingStopped(ChangeEvent e) {

        // The superclass saves the edited value first, so a new row is added only after the last
        // row's edit has been stored.
        super.editingStopped(e);

        if (autoAddRow) {

            // Add a row if we are at the end of the table, then move the
            // selection intervals to highlight the next row.

            final int selectedRow = getSelectedRow();

            // Only an edit in the last row adds a row. With 5 rows, finishing an edit in row 4
            // appends row 5 and selects it, while an edit in row 2 changes nothing.
            if (selectedRow == getRowCount() - 1) {
                addRow();
                setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
            }
        }

    }

      /**
       * Copies the selected row to the clipboard. If no row is selected it
       * returns quietly
       */
      public void copySelectedRow() {
        final int selectedRow = getSelectedRow();

          if (selectedRow < 0) {
              return;
        }

        final StringBuffer clipboardBuffer = new StringBuffer(32000);
        Object             cellObject;

        // Null cells are skipped along with their suffix, so the copied text has fewer fields than
        // the table has columns.
        for (int column = 0; column < getColumnCount(); column++) {
            if ((cellObject = getValueAt(selectedRow, column)) != null) {
                clipboardBuffer.append(cellObject).append(StringDecoder.decode(""));
            }
        }

        // Copy to clipboard
        copyToClipboard(clipboardBuffer.toString());
    }

    /**
     * Installs a focus listener that keeps track of when a user has clicked
     * on something outside the view. Then if the cell is in the middle of
     * editing state then programmatically stops editing and records the data
     * from the cell back to the model.
     */
    public void installFocusListener() {
        addFocusListener(new FocusListener() {

            public void focusGained(FocusEvent e) {
            }

          public void focusLost(FocusEvent e) {

              // Committing on focus loss stores a half-typed value in the model instead of leaving
              // it only in the editor. stopCellEditing may refuse a value the editor rejects, and
              // then editing stays active.
              if (getCellEditor() != null) {
                    getCellEditor().stopCellEditing();
                }
            }
        });
    }

    /**
     * Sorts by a column on double clicking on its header
     */
    protected void installHeaderListener() {

        final MouseAdapter mouseAdapter = new MouseAdapter() {

            public void mouseClicked(MouseEvent event) {

                // getColumnIndexAtX gives the view column under the pointer, or -1 outside any
                // column. Converting it to the model index keeps the sort on the right data after
                // the user reorders columns. convertColumnIndexToModel passes -1 through, and the
                // check below filters it out.
                final int tableColumn     = getColumnModel().getColumnIndexAtX(event.getX());
                final int modelColumn     = convertColumnIndexToModel(tableColumn);
                final int clickCount      = event.getClickCount();
                final int modifiers       = event.getModifiers();
                final boolean isAToR      = (modifiers & 1) == 0;

                // Only a double click sorts; a single click on the header does nothing here.
                if (clickCount == 2 && modelColumn != -1) {
                    sortByColumn(modelColumn);
                }
            }
        };

        getTableHeader().addMouseListener(mouseAdapter);
    }

    /**
     * Lets the user sort the rows by double clicking a column header.
     */
    protected void setSortable() {
        // Each call adds another header listener.
        sortingEnabled = true;
        installHeaderListener();
    }

    /**
     * Constructs a new table with an empty default model
     */
    protected CustomTable() {
        // Passes a null column list, which initColumns accepts by building a model with no
        // columns.
        this(null);
    }

    /**
     * Returns the data in the table model in the form of a 2D table.
     * 
     * @return Returns a 2D array of strings representing each row and column
     */
    public String[][] toArray() {

        // The array is sized from the view's row and column counts but filled from rowData in
        // model column order. Cells a row does not hold stay null, and every other value goes
        // through toString.
        final Vector rowVector = rowData;
        final String[][]    table     = new String[getRowCount()][getColumnCount()];

        for (int counter1 = 0; counter1 < rowVector.size(); counter1++) {
            final Vector columnVector = (Vector) rowVector.get(counter1);
            for (int counter2 = 0; counter2 < columnVector.size(); counter2++) {
                final Object cellValue = columnVector.get(counter2);
                table[counter1][counter2] = cellValue == null ? null : cellValue.toString();
            }
        }

        return table;
    }

      /**
       * Sorts the table by the specified column. This method should not be used
       * to sort the table by more than one column as it overwrites the existing
       * sorting.
       * 
       * @param sortColumn
       *            The column which is to be used for sorting
       */
      protected void sortByColumn(final int sortColumn) {
          
          // rowData holds each row as a Vector. The comparator from comparatorForColumn takes each
          // row's cell at sortColumn, a model index, and passes the pair to compareCells.
          final Object[]   allData = rowData.toArray();
        final Comparator comp    = comparatorForColumn(sortColumn);

        // Arrays.sort on objects is stable, so rows with equal keys keep their current order.
        // Sorting on column 0 turns the rows ["b",1], ["a",2], ["b",0] into ["a",2], ["b",1],
        // ["b",0]. Sorting is always ascending, so sorting the same column again changes nothing.
        Arrays.sort(allData, comp);
          
          // Now actually modify the rows
          
          rowData.clear();
          // The same Vector the model was built on is refilled rather than replaced. No model
          // event is fired, and updateUI below redraws the table.
          rowData.addAll(Arrays.asList(allData));
        
        // Highlight the column the table is sorted by
        
          highlightSortedHeader(sortColumn);
         
          updateUI();
      }

    /**
     * Sets the width of each column in a JTable. If the table has more
     * columns than the array then widths of remaining columns will not be
     * affected, rest will continue on with their normal behavior.
     * 
     * @param widths
     *            Array containing the width of each column
     * @param relative
     *            If set to true then the values are interpreted as relative
     *            width, otherwise their absolute meaning is used
     */
    protected void setColunmWidth(final int[] widths, final boolean relative) {

        // Stops at whichever runs out first, the columns or the widths, so extra widths are
        // ignored.
        for (int index = 0; index < getColumnModel().getColumnCount(); index++) {
            if (index >= widths.length) {
                break;
            }

            final TableColumn column = getColumnModel().getColumn(index);
              if (relative) {
                // Relative widths are percentages of the current table width: a 500-pixel table
                // with widths[i] = 20 gives a 100-pixel column. The integer math rounds down, and
                // before layout getWidth() is 0, which gives every column 0.
                column.setPreferredWidth(getWidth() * widths[index] / 100);
            } else {
                column.setPreferredWidth(widths[index]);
            }
        }
    }

    /**
     * A callback from AWT event mechanism to find out if a cell is edit-able
     * or not. Extended table by default does not allow editing, implementer
     * is expected to enable/allow cell modification when needed
     * 
     * @param row
     *            Row number in model
     * @param column
     * @return False, always
     */
    public boolean isCellEditable(int row, int column) {
        // JTable's editCellAt checks this, so until a subclass overrides it no editor starts and
        // the auto-add path in editingStopped is not reached through editing.
        return false;
    }

    /**
     * Notifies the listener that double click has occurred
     * 
     * @param row
     * @param column
     */
    protected void fireDoubleClick(int row, int column) {
        // With no listener set, the double click is dropped. Only one listener is held, and row or
        // column may be -1.
        if (doubleClickListener != null) {
            doubleClickListener.onCellDoubleClick(this, row, column);
        }

    }

    /**
     * Removes all rows from the table.
     */
    public void clear() {
        // Empties the vector the model reads, then fires tableDataChanged so the views and the
        // selection drop those rows. The columns are kept.
        this.rowData.clear();
        model.fireTableDataChanged();
        invalidate();
    }

    /**
     * Copies the active table cell to the system clip board. If no cell is
     * selected it returns quietly
     */
    public void copySelectedCell() {
        Object cell;

        final int selectedRow    = getSelectedRow();
        final int selectedColumn = getSelectedColumn();

        // Both a row and a column must be selected; getSelectedRow and getSelectedColumn return -1
        // when none is.
        if (selectedRow < 0 || selectedColumn < 0) {
            return;
        }

        // A null cell copies nothing and leaves the clipboard as it was.
        if ((cell = getValueAt(selectedRow, selectedColumn)) != null) {
            copyToClipboard(cell.toString());
        }
    }

    /**
     * Constructs a new table with just the column headers, all row data are
     * missing in the model
     * 
     * @param columns
     *            ArrayList of strings containing the column headers
     */
    protected CustomTable(ArrayList columns) {

        emptyText = "";
        // These colors reach the striped renderer when getCellRenderer first creates it.
        evenRowColor = new Color(0xDD, 0xDD, 0xFF);
        defaultColor = Color.WHITE;
        selectedColor = new Color(170, 170, 225);

        autoAddRow = false;
        renderer = null;
        useStripes = true; // Set to true
        sortingEnabled = false;
        doubleClickListener = null;
        // initColumns runs last, after the flags are set, and installs the model with setModel.
        initColumns(columns);

        // Please note that we are not defining our own table model,
        // rather we are using the default table model
    }

    /**
     * Adds an empty row to the end of the table
     */
    public void addRow() {
        String[] blankValues;

        // The row gets one null cell per view column. model.addRow appends it to the end of
        // rowData and fires an insert event, so the view shows it at once.
        blankValues = new String[getColumnCount()];
        model.addRow(blankValues);
    }

    /**
     * Marks a rows for underlined printing.
     * 
     * @param row
     *            Row number that is to be marked or unmarked
     * @param marked
     *            If set to true then the row is marked, it is unmarked
     *            otherwise
     */
    public void setRowMarked(int row, boolean marked) {

        // Before the renderer exists the mark is dropped. No repaint is requested, so the
        // underline appears at the next paint.
        if (renderer != null) {
            renderer.setRowMarked(row, marked);
        }
    }

    /**
     * Gets a cell renderer for the specified cell. When stripes are used, a
     * shared AltColorTableRenderer is returned for every cell.
     * 
     * @param row
     *            Row index of the cell to be rendered
     * @param column
     *            Column index of the cell to be rendered
     * @return Returns the cell renderer for the specified row and column
     */
    public TableCellRenderer getCellRenderer(int row, int column) {

        // One renderer instance serves every cell and keeps its underline and color state only for
        // the cell being painted. Odd rows here are always white.
        if (useStripes) {
            if (renderer == null) {
                renderer = new AltColorTableRenderer(evenRowColor, Color.WHITE, selectedColor);
            }

            return renderer;
        }

        // With stripes off, JTable's usual renderer lookup by column class applies.
        return super.getCellRenderer(row, column);
    }

    /**
     * Sets the flag for enabling or disabling automatically adding a new row.
     * 
     * @param autoAddRow
     *            If set to true then the table will automatically add rows for
     *            'manual' data entry, if false then new rows have to be added
     *            by explicitly invoking the addEmptyRow method.
     */
    public void setAutoAddRow(boolean autoAddRow) {
        this.autoAddRow = autoAddRow;
    }

    /**
     * Initializes internal data structure with specified column headers.
     * 
     * @param columns
     *            ArrayList containing the names of the columns
     */
    protected void initColumns(ArrayList columns) {

        // Fresh vectors are made on each call, so calling it again discards all rows and columns
        // and installs a new model.
        rowData = new Vector();
        columnNames = new Vector();
        hiddenRows = new HashSet(11);

        // The data vector contains Vectors of Objects, where each row in the
        // table is represented by each Vector element. Each Object in a row
        // is displayed on screen after calling toString() on them.

        model = new DefaultTableModel(this.rowData, this.columnNames);
        // With JTable's default automatic column creation, setModel rebuilds the column model, and
        // each column added below then appears as a view column.
        setModel(model);

        if (columns == null) {
          return;
        }

        // Each entry is cast to String, so any other type throws ClassCastException.
        for (int counter = 0; counter < columns.size(); counter++) {
            model.addColumn((String) columns.get(counter));
        }
    }

      /**
       * Converts the contents of this table into a neat html table. All fonts
       * and colors are inherited from the browser settings
       * 
       * @param includeHeaders
       *            If set to true table headers are also included
       * @return String containing the entire table in html format
       */
      public String toHtml(final boolean includeHeaders) {

          // Assembles the HTML from decoded fragments placed around the header and around each
          // cell. The buffer starts at 4095 characters and grows as needed.
          final StringBuffer htmlTableBuffer = new StringBuffer(4095);

          htmlTableBuffer.append(StringDecoder.decode("")).append(FileUtil2.LINE_SEPARATOR);

          final int rows              = getRowCount();
          final int cols              = getColumnCount();
          Object    tableValueObject;

          // Table header

          if (includeHeaders) {

              htmlTableBuffer.append(StringDecoder.decode(""));

              // Header names come from getColumnName, so they follow the view order after any
              // column moves.
              for (int index = 0; index < cols; index++) {
                htmlTableBuffer.append(StringDecoder.decode("")).append(getColumnName(index)).append(StringDecoder.decode("")).append(FileUtil2.LINE_SEPARATOR);
              }

              htmlTableBuffer.append(StringDecoder.decode(""));
          }

        // Table body

        for (int index = 0; index < rows; index++) {

            // Alternate row color
              if (index % 2 == 0) {
                // Each row gets one of two openings by index parity, row 0 taking the first, so
                // the HTML rows alternate the way the on-screen stripes do.
                htmlTableBuffer.append(FileUtil2.LINE_SEPARATOR).append(StringDecoder.decode(""));
              } else {
                htmlTableBuffer.append(FileUtil2.LINE_SEPARATOR).append(StringDecoder.decode(""));
            }

            // Do each column cell one by one

              for (int counter = 0; counter < cols; counter++) {

                tableValueObject = getValueAt(index, counter);

                // Color cells are written through FileUtil2.toHex inside their own fragment
                // instead of as text.
                if (tableValueObject instanceof Color) {
                    
                    // We need to print a color swath rather than text

                    final Color      color            = (Color) tableValueObject;
                    final StringBuilder colorSwathBuffer = new StringBuilder(StringDecoder.decode(""));

                    colorSwathBuffer.append(FileUtil2.toHex(color)).append(StringDecoder.decode(""));
                    htmlTableBuffer.append(colorSwathBuffer.toString());
                } else {
                  // Other values are appended as Objects, so a null cell prints as the text
                  // "null".
                  htmlTableBuffer.append(StringDecoder.decode("")).append(getValueAt(index, counter)).append(StringDecoder.decode(""));
                }
            }

              htmlTableBuffer.append(FileUtil2.LINE_SEPARATOR).append(StringDecoder.decode(""));
          }

          htmlTableBuffer.append(StringDecoder.decode(""));

          return htmlTableBuffer.toString();
    }

    /**
     * Copies the selected column to the clip board
     */
    public void copySelectedColumn() {
        StringBuffer clipboardBuffer;
        int selectedColumn;
        Object componentObject;

        if ((selectedColumn = getSelectedColumn()) < 0) {
            return;
        }

        clipboardBuffer = new StringBuffer(32000);

        // Null cells are skipped, so once any cell is empty the lines no longer match the row
        // numbers. Every value, including the last, ends with a line separator.
        for (int row = 0; row < getRowCount(); row++) {
            if ((componentObject = getValueAt(row, selectedColumn)) != null) {
                clipboardBuffer.append(componentObject).append(FileUtil2.LINE_SEPARATOR);
            }
        }

        // Copy to clipboard
        
          copyToClipboard(clipboardBuffer.toString());
        
      }

    /**
     * Highlights the specified header so that user knows which column is used
     * for sorting.
     * 
     * @param sortedColumn
     *            The column number which has been sorted
     */
    protected void highlightSortedHeader(int sortedColumn) {

        for (int index = 0; index < getColumnCount(); index++) {

            // The header text is read fresh from the model each time, so repeated sorts never
            // stack suffixes on a column.
            final String columnHeader = model.getColumnName(index);

              if (index == sortedColumn) {

                getColumnModel().getColumn(index).setHeaderValue(columnHeader + blank);
            } else {
                getColumnModel().getColumn(index).setHeaderValue(columnHeader);
            }
        }
    }

    /**
     * Exports the whole contents of the table to the clipboard as a delimited
     * list with each line of the list representing a row in the table
     */
    public void exportAsText() {
        StringBuffer clipboard;
        Object cellObject;

        clipboard = new StringBuffer(32000);

        int column = 0;

        // Headers come from columnNames in model order, and the loop stops early if there are
        // fewer names than view columns.
        for (column = 0; column < getColumnCount(); column++) {
            if (columnNames.size() <= column) {
                break;
            }

            clipboard.append(columnNames.get(column));

              // A separator goes between headers but not after the last one, so the header line
              // and the data lines share one shape.
              if (column < getColumnCount() - 1) {
                clipboard.append(StringDecoder.decode(""));
            }
        }

        clipboard.append(FileUtil2.LINE_SEPARATOR);

        // Do the data

        for (int row = 0; row < getRowCount(); row++) {

            // Every row gives one field per view column, with null cells as blank. A table with 2
            // columns and 3 rows gives 4 lines, counting the header.
            for (column = 0; column < getColumnCount(); column++) {

                // For null data, we insert a empty value
                if ((cellObject = getValueAt(row, column)) == null) {

                    clipboard.append(blank);

                } else {
                    // For regular Objects, it only uses toString.
                    clipboard.append(cellObject.toString());
                }

                // Add delimiter only if needed
                if (column < getColumnCount() - 1) {
                    clipboard.append(StringDecoder.decode(""));
                }
            }

            // Leave it as last statement of each row
            clipboard.append(FileUtil2.LINE_SEPARATOR);
        }

        // Copy to clipboard
        copyToClipboard(clipboard.toString());
    }

    /**
     * Sets the default renderer for this table.
     * 
     * @param renderer
     *            AltColorTableRenderer to be used as the renderer for this table
     */
    protected void setRenderer(AltColorTableRenderer renderer) {
        // Marks held by the old renderer are lost, and the new renderer is used only while
        // useStripes is true.
        this.renderer = renderer;
    }

      /**
       * Compares two objects based on the specified column.
       * 
       * @param column
       *            The column that is to be used to compare the objects. The code
       *            assumes that the objects are of type Vector or String
       * @return The comparator object that can be used to compare two cells in the
       *         specified column
       */
      protected Comparator comparatorForColumn(final int column) {
        return new Comparator() {
			public int compare(final Object first, final Object second) {

              // Only first's type is tested; the Vector branch casts second as well.
              if (first instanceof Vector) {
                  return compareCells(((Vector) first).get(column), ((Vector) second).get(column), column);
              } else if (first instanceof String && second instanceof String) {
                  return ((String) first).compareTo((String) second);
              } else {
                  // Mixed or other types compare as equal, which leaves them in place under the
                  // stable sort.
                  return 0;
              }
        }
        };
    }

}
