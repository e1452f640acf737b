/*
 * Unchecked exception holding a message and optionally a cause, so any Throwable can be rethrown
 * without a throws clause.
 */
package com.velronia.config;

public class WrappedRuntimeException
    extends java.lang.RuntimeException
{

    public WrappedRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
    public WrappedRuntimeException(String message)
    {
        super(message);
    }

}
