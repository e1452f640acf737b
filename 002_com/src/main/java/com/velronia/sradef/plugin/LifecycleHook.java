package com.velronia.sradef.plugin;

public interface LifecycleHook {
	
	public void destroy();
	/** Init is invoked just after the  default constructor */
	public void init();

}
