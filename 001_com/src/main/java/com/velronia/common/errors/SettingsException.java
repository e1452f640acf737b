package com.velronia.common.errors;

public class SettingsException extends Exception
{
	public SettingsException(String message)
	{
		super(message);
	}

	public SettingsException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
