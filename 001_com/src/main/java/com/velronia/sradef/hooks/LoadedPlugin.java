/*
 * Holds one plugin instance together with the folder it was loaded from, its priority and its
 * registration key, all as plain settable fields.
 */
package com.velronia.sradef.hooks;

public class LoadedPlugin {
	private Plugin handler;
	private String folder;			// Folder from which this plugin is loaded
	private int    priority;
	private String key;

	public Plugin getHandler() {
		return handler;
	}

	public String getFolder() {
		return folder;
	}

	public int getPriority() {
		return priority;
	}

	public void setHandler(Plugin handler) {
		this.handler = handler;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public void setPriority(int p) {
		this.priority = p;
	}

}
