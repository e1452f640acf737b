package com.velronia.wefmanager.client;

import com.velronia.logging.Logger2;

import unnamed.StringDecoder;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the nodes of the <code>JTree</code> with an icon taken from the <code>IconCache</code>.
 */
public class ServerTreeRenderer extends DefaultTreeCellRenderer {

    /**
     * Constructor. Loads the icon at the given URL into the icon cache.
     */
    public ServerTreeRenderer(String defaultRoot) {
        // Load the default root icon
        loadIconUrl(defaultRoot);
    }

    /**
     * Load the specified URL for use later on
     * @param url
     */
    private void loadIconUrl(String url) {
        try {
            URL u = new URL(url);
            IconCache.getInstance().addIcon(u);
        } catch (MalformedURLException e) {
           Logger2.log(40000, this, e.getMessage());
        } catch(Exception e) {
           Logger2.log(40000, this, e.getMessage());
        }
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                                  boolean expanded, boolean leaf, int row,
                                                  boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        ImageIcon icon = IconCache.getInstance().getIcon(StringDecoder.decode(""));

        if(icon == null) {
            Logger2.log(40000, this, StringDecoder.decode(""));
            return this;
        }
        setIcon(icon);

        return this;
    }
}
