/*
 * Renders tree nodes. Construction caches an icon loaded from the given URL string, and every node
 * is then drawn with one fixed icon looked up from IconCache. When that lookup fails, the default
 * renderer's icon is kept.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import unnamed.StringDecoder;

public class FileTreeRenderer extends DefaultTreeCellRenderer
{
	/**
	 * A malformed URL or any other failure is only logged at level 40000, so the constructor never
	 * throws.
	 */
	private void assignTreeNodeIcon ( String iconStr )
	{
		try {
			URL url = null;
			url = new URL(iconStr);
			
			IconCache cache = IconCache.getInstance();
			cache.cacheIcon(url);			
		} catch (MalformedURLException ex) {
			LoggingFW.log(40000, this, ex.getMessage());
		} catch ( Exception ex ){
			LoggingFW.log(40000, this, ex.getMessage());
		}
	}
	
	public FileTreeRenderer ( String iconFile ) {
		assignTreeNodeIcon(iconFile);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) 
	{
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		
		IconCache cache = null;
		ImageIcon icon;
			cache = IconCache.getInstance();
			// When the lookup fails, the lookup is logged and the node keeps the icon chosen by
			// the default renderer.
			if ( (icon = cache.getIcon( StringDecoder.decode("") )) == null ) {
				LoggingFW.log ( 40000, this, StringDecoder.decode(""));
				return this;
			}
			setIcon ( icon );
		return this;
	}
}
