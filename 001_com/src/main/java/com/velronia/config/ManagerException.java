/*
 * Unchecked exception that carries a message and, optionally, a wrapped cause.
 */
package com.velronia.config;

public class ManagerException
    extends java.lang.RuntimeException
{

    public ManagerException(String message)
    {
        super(message);
    }
	public ManagerException(String message, Throwable t) {
		super(message,t);
	}

}
