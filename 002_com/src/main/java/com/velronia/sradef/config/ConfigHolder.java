package com.velronia.sradef.config;

/**
 * Holds the data for a part of the AppConfig.xml file.  Each parameter has a name, a value, and a type that defines 
 * what type of information is stored in the value part of the parameter.  
 * 
 * 
 */
public class ConfigHolder {
	
	/**
	 * Indicates that the value part of the parameter is a double value. Value is a constant. 
	 */
	public static final short CT_DOUBLE = 3; 
	
	/**
	 * Indicates that the value part of the parameter is a large integer value. Value is a constant.
	 */
	public static final short CT_LONG = 2;
	
	/**
	 * Indicates that the value part of the parameter is a string value. Value is a constant.
	 */
	public static final short CT_STRING = 1; 
	
	/**
	 * Indicates that the value part of the parameter is a boolean type. Value is a constant.
	 */
	public static final short CT_BOOLEAN = 4;
	
	private String name; 
	private String value; 
	private short type; 

	public String getName() {
		return name;
	}
	public void setType(short type) {
		this.type = type;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setValue( String value ) {
		this.value = value;
	}
	/**
	 * Returns the value part of the parameter. The type of value is associated with the ConfigHolder. 
	 * @return
	 */
	public String getValue() {
		return value;
	} 
	/**
	 * Returns the type of the value part of the parameter. 
	 * @return
	 */
	public short getType() {
		return type;
	}

}
