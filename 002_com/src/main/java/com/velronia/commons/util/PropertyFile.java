package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * File backed data whose lines are parsed as <code>java.util.Properties</code>.
 */
public abstract class PropertyFile extends FileBackedData {

	protected Properties properties;

	private void loadProperties() {
		if (data == null)return;
		properties = new Properties();
		StringBuffer sb = new StringBuffer();
		
		for(Object line : data ) sb.append((String) line).append(FileUtils.LINE_SEPARATOR);
		try {
			properties.load(FileUtils.toInputStream(sb.toString()));
		}
		catch (IOException e) {
			LoggingFW.log(40000, this,StringDecoder.decode("") +  getFile()); //$NON-NLS-1$
		}
	}
	/**
	 *  Returns the value of specified keyword
	 * @param key Keyword whose value is to be retrieved
	 * @param noNull Default value to be returned, if the keyword is missing
	 * @return Value of the keyword, default value otherwise
	 * 
	 */
	public String getPropertyOrDefault( String key,  String noNull) {
		key = getValue(key);
		if(key==null)return noNull;
		else return key;
	}
	
	public PropertyFile( final boolean p_readAfterSync, final boolean p_caseSensitive) {
		super( p_readAfterSync,true,p_caseSensitive);
		loadProperties();
	}


	/**
	 *  Returns the value of specified keyword
	 * @param key Keyword whose value is to be retrieved
	 * @return Value of the keyword, if the keyword is missing null is returned
	 * 
	 */
	public String getValue( final String key) {
		if(readIfNecessary())loadProperties();
		if(properties!=null) return properties.getProperty(key);
		return null;
	}
}
