/*
 * A unit of work for one connection, run by calling start2.
 */
package com.velronia.commons.server;

public interface ConnectionTask {
	
	void start2();
		
}
