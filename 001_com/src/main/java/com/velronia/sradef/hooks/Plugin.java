package com.velronia.sradef.hooks;

/**
 * Extension that PluginLoader loads from a plugin folder.
 */
public interface Plugin {

	
	/**
	 * Invoked by PluginLoader right after the plugin class has been instantiated
	 */
	public void init();
	
	
	public void reset();
	
	
}
