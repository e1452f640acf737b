/*
 * Holds one loaded LifecycleHook plugin together with its label, order count and folder name;
 * PluginLoader fills it and stores the folder name in lower case.
 */
package com.velronia.sradef.plugin;

public class PluginEntry {

	private int order;
	private String folder;
	private String name;
	private LifecycleHook module;

	public String getName() {
		return name;
	}

	public int getOrder() {
		return order;
	}

	public void setModule(LifecycleHook module) {
		this.module = module;
	}

	public void setName(String name) {
		this.name = name;
	}
	

	public void setFolder(String folder) {
		this.folder = folder;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}
	
	public String getFolder() {
		return folder;
	}

	public LifecycleHook getModule() {
		return module;
	}
}
