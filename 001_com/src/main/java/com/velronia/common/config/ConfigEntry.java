/*
 * Holds one key, its value and an enabled flag in mutable fields. They are set through the
 * three-argument constructor or the setters, with no checks on the strings.
 */
package com.velronia.common.config;

/**
 * A key/value entry with an enabled flag.
 */
public class ConfigEntry 
{	
	private String value;	
	private String key;
	private boolean enabled;
	
	/**
	 * Leaves key and value null and enabled false until the setters run.
	 */
	public ConfigEntry()
	{
		
	}
	public ConfigEntry(String _key, String _value, boolean _enabled)
	{
		this.key = _key;
		this.value = _value;
		this.enabled = _enabled;
	}
	public void setEnabled(boolean b) 
	{
		enabled = b;
	}

	public String getKey() 
	{
		return key;
	}
	public String getValue() 
	{
		return value;
	}
	public boolean isEnabled() 
	{
		return enabled;
	}
	public void setKey(String key) 
	{
		this.key = key;
	}
	public void setValue(String value) 
	{
		this.value = value;
	}
	

}
