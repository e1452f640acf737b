/*
 * Renders table cells on the alternating-colour base renderer, with white text on selected rows
 * and black text on others. For column 0 it chooses an icon and caption, taken either from a
 * ConnectionInfo or from cell text of the form iconName|caption.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.gui.renderer.AltColorTableRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;

import unnamed.StringDecoder;

/**
 * Table renderer that shows an icon next to the entries of the first column.
 */
public class FileTableRenderer extends AltColorTableRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
	{
		Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// The renderer component is reused for every cell, so the icon left from the previous cell
		// must be cleared.
		setIcon(null);
		if ( isSelected ) {
			this.setForeground(Color.white);
		} else {
			setForeground ( Color.black);
		}

		if ( column == 0 ) {
			IconCache cache = null;
			ImageIcon icon=null;
			String iconName = "";
			String name = "";
			if ( value instanceof ConnectionInfo ) {
				ConnectionInfo info = (ConnectionInfo )value; 
				iconName = "" + info.getName();				
				name = info.getUrl();
				if ( info.isEnabled() ) {
					//RED
					setForeground ( Color.red );
				}
				// Bit 1 of the port wins and gives red. Only when bit 1 is clear does bit 2 give
				// light grey and a wrapped name. For example, port 3 is red and port 2 is grey.
				if ( (info.getPort() & 1 ) == 1 ) {
					setForeground ( Color.red );
				} else if ( ((info.getPort() & 2) == 2 ) ) {
					setForeground ( Color.lightGray );
					name = StringDecoder.decode("")+name+StringDecoder.decode(""); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				int i = 0;
				// Splits at the first bar, so "dir|docs" gives icon "dir" and text "docs". A bar
				// at index 0, or no bar at all, leaves both parts empty.
				if ((i=this.getText().indexOf('|')) > 0 ) {
					iconName = ""+getText().substring(0, i); //$NON-NLS-1$
					name = getText().substring(i+1);
				} else {
					name = ""; //$NON-NLS-1$
					iconName = ""; //$NON-NLS-1$
				}
			}
			cache = IconCache.getInstance();
				// The caption is replaced only when the icon is found; otherwise the full text,
				// bar included, is shown unchanged.
				if ( (icon = cache.getIcon( iconName )) != null ) {
					setText(name);
					setIcon ( icon );
				}
		} 
		return comp;
	}
	
	public FileTableRenderer () {
		super ( Color.WHITE, Color.WHITE, Color.DARK_GRAY );
	}
}
