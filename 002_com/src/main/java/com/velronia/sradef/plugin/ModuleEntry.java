package com.velronia.sradef.plugin;

import com.velronia.sradef.config.StaticConfig;

import unnamed.StringDecoder;

/**
 * Holds information about a module
 */
public class ModuleEntry {

	private int order;
	private CustomModule module;
	private String name;

	/**
	 * Builds the URL of the module from the controller path, its name, context path and version.
	 */
	public String getUrl() {
		return StringDecoder.decode("") + StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("")
				+ name + StringDecoder.decode("") + module.getContextPath() + StringDecoder.decode("") + module.getVersion() + StringDecoder.decode("");
	}

	public void setModule(CustomModule module) {
		this.module = module;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}

	public CustomModule getModule() {
		return module;
	}
}
