/*
 * Tree node carrying one flag set by the file dialog: true marks search results, whose selection
 * skips loading children; the flag defaults to false.
 */
package com.velronia.filedialog;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.Widget;

public class FileTreeItem extends TreeItem {
		
	private boolean directory = false;
	
	public FileTreeItem(SafeHtml html){
		super(html);
	}
	
	public void setDirectory(boolean isDir){
		this.directory = isDir;
	}
	
	public FileTreeItem(Widget widget){
		super(widget);
	}
	
	public FileTreeItem(){
		super();
	}
	
	public boolean getDirectory(){
		return this.directory; 
	}
}
