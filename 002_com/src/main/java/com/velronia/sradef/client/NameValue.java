/*
 * A mutable name/value pair used to build form bodies for FormEncoder; both fields hold exactly
 * what the constructor or the setters were given, including null.
 */
package com.velronia.sradef.client;

public class NameValue {

	private String name;
	private String value;
	
	public String getName(){
		return this.name;
	}
	
	public String getValue(){
		return this.value;
	}
	
	public NameValue( String name, String value ){
		this.name = name;
		this.value = value;
	}
	
	public void setName( String name ){
		this.name = name;
	}
	
	public void setValue( String value ){
		this.value = value;
	}

}
