package com.velronia.sradef.util;

/**
 * Holds the current handler; a ConfigResetter unless another one is set.
 */

public class HandlerRegistry {

	private Activatable handler = new ConfigResetter();
	private static HandlerRegistry instance = null;

	public void setHandler(Activatable handler) {
		this.handler = handler;
	}

	public Activatable getHandler() {
		return handler;
	}

	public static HandlerRegistry getInstance() {
		if (instance == null) instance = new HandlerRegistry();
		return instance;
	}

	private HandlerRegistry() {
		
	}
	

}
