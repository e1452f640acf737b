/*
 * Renders every table cell through one shared label. getTableCellRendererComponent sets the
 * background from the row parity or the selection, shows Icon values as icons, and records whether
 * the row is marked. paintComponent then reads that flag to draw an underline. The flag lives on
 * the instance, so it is valid only for the cell just configured. That holds because JTable
 * configures each cell and then paints it before moving to the next.
 */
package com.velronia.commons.gui.renderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.HashSet;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Custom cell renderer used for alternate coloring of back ground color
 */
public class AltColorTableRenderer extends DefaultTableCellRenderer {

    protected Color selectedColor;
    protected boolean underlined;
    /**
     * Holds boxed row indices as the table passes them in. Integer's equals makes add, remove and
     * contains match by value.
     */
    protected HashSet<Integer> markedRows;
    protected Color evenRowColor;
    protected Color oddRowColor;

    /**
     * Marks a rows for underlined printing.
     * 
     * @param row
     *            Row number that is to be marked or unmarked
     * @param marked
     *            If set to true then the row is marked, it is unmarked
     *            otherwise
     */
    public void setRowMarked(final int row, final boolean marked) {
        if (marked) {
            markedRows.add(new Integer(row));
        } else {
            markedRows.remove(new Integer(row));
        }
    }

      /**
       * Paints the component
       * 
       * @param g
       *            Graphics object to be used to draw the component
       */
      public void paintComponent(Graphics g) {

        super.paintComponent(g);

        if (!underlined) {
            return;
        }

        String text;

        // An empty cell gets no underline. Otherwise the line runs from the left inset to the text
        // width, cut at the cell width minus the right inset: text 120 pixels wide in a 100-pixel
        // cell with a 1-pixel right inset ends at x = 99. The line is always drawn at y = 8.
        if ((text = getText()).length() > 0) {

            final FontMetrics fontMetrics         = g.getFontMetrics();
            final int         horizontalPadding = getInsets().left;
            final int         width = Math.min(fontMetrics.stringWidth(text), getBounds().width - getInsets().right);

              g.drawLine(horizontalPadding, 8, width, 8);
          }
      }

    /**
     * Constructs a new AltColorTableRenderer with the specified even row color,
     * odd row color, and selection color.
     * 
     * @param evenRowColor
     *            Color for rows with even row number
     * @param oddRowColor
     *            Color for rows with odd row number
     * @param selectedColor
     *            Color for when a cell is selected
     */
    public AltColorTableRenderer() {
        // These are the same pale even-row, white odd-row and darker selection colors that
        // CustomTable passes in.
        this(new Color(0xDD, 0xDD, 0xFF), Color.WHITE, new Color(170, 170, 225));
    }

    public AltColorTableRenderer(final Color evenRowColor, final Color oddRowColor, final Color selectedColor) {

        this.evenRowColor = evenRowColor;
        this.oddRowColor = oddRowColor;
        this.selectedColor = selectedColor;
        markedRows = new HashSet<>();
    }

    /**
     * Checks to see if the cell needs to be marked for underlined printing
     * 
     * @param row
     *            Row number to check
     * @return True if the row is to be marked
     */
    private boolean isRowMarked(final int row) {
        return markedRows.contains(new Integer(row));
    }

    /**
     * Gets a cell renderer for the specified cell. The text in the cell is
     * underlined if it was marked for underlining previously and uses a
     * different background color for even and odd rows
     * 
     * @return Returns the default table cell renderer for the specified
     *         parameters
     */
    public Component getTableCellRendererComponent(final JTable jTable, final Object value, final boolean isSelected, final boolean hasFocus,
            final int row, final int column) {

        // Values that are components render themselves
        if (value instanceof Component) {
            // Component values are returned as they are, so they get none of the striping, icon or
            // underline settings.
            return (Component) value;
        }

        final Component component = super.getTableCellRendererComponent(jTable, value, isSelected, hasFocus, row, column);
        final JLabel     label     = (JLabel) component;

        if (value instanceof Icon) {
            label.setIcon((Icon) value);
            // The text is cleared so the icon's toString is not shown beside it. The else branch
            // removes an icon left on this shared label by an earlier cell.
            label.setText("");
        } else {
            label.setIcon(null);
        }

        // Underline the text if the row is marked

        underlined = isRowMarked(row);

        // The background is set on every call because the label is reused. Rows 0, 2, 4 take
        // evenRowColor, rows 1, 3, 5 take oddRowColor, and a selected cell takes selectedColor
        // whatever its row.
        if (!isSelected) {
            if (row % 2 == 0) {
                component.setBackground(evenRowColor);
            } else {
                component.setBackground(oddRowColor);
            }
        } else {
            component.setBackground(selectedColor);
        }

        return component;
    }
}
