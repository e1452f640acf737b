/*
 * Maps route terms onto ItemEntry fields: the folder name goes to the label, the port to the count
 * and the source to the class name.
 */
package com.velronia.sradef.service;

import com.velronia.sradef.model.ItemEntry;

/**
 * A route registered by the program itself rather than read from the routes file: the
 * folder name is the route name, the port its count and the source the handler class.
 */
public class ServiceEntry extends ItemEntry {

	public void setFolderName(String folderName) {
		setLabel(folderName);
	}

	public void setPort(int port) {
		setCount(port);
	}

	public void setSource(String className) {
		setClassName(className);
	}
}
