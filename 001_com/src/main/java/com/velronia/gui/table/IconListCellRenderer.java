package com.velronia.gui.table;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * A custom list cell renderer that places an icon in each cell. The
 * constructor of this renderer takes in an image icon as a parameter.
 */

public class IconListCellRenderer extends DefaultListCellRenderer {

    /**
     * The icon that will be used to render each cell
     */
    private ImageIcon icon = null;

    /**
     * Constructs a new icon list renderer that will use the specified icon to
     * display each cell.
     */
    public IconListCellRenderer(ImageIcon icon) {
        this.icon = icon;
    }

    /**
     * Overrides the parent method
     * 
     * @param list
     *            List that is requesting the cell
     * @param value
     *            Value of the cell
     * @param index
     *            Row Index containing it
     * @param isSelected
     *            True when this row is selected
     * @param cellHasFocus
     *            True when this cell has the focus
     */

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        // Overwrite
        if (icon != null) {
            setIcon(icon);
        }
        return this;
    }
}
