/*
 * A GWT tree item that also records whether it stands for a file or a folder; every constructor
 * leaves the flag false until setFile is called.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.Widget;

public class BrowserTreeItem extends TreeItem {
	private boolean file = false;

	public BrowserTreeItem() {
		super();
	}

	public BrowserTreeItem(Widget widget) {
		super(widget);
	}

	public BrowserTreeItem(SafeHtml html) {
		super(html);
	}

	public void setFile(boolean isFile) {
		this.file = isFile;
	}

	public boolean isFile() {
		return this.file;
	}
}
