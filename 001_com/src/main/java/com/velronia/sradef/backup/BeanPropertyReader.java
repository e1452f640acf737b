/*
 * Lets a subclass read one of its own bean properties by name through Commons BeanUtils getter
 * reflection.
 */
package com.velronia.sradef.backup;

import com.velronia.commons.util.logging.LoggingFW;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.PropertyUtils;

import unnamed.StringDecoder;

public class BeanPropertyReader {
	public Object getProperty (String name) {
		try {
			// Resolves the property through a public getter on the runtime class of this object.
			return PropertyUtils.getSimpleProperty(BeanPropertyReader.this, name);
		} catch (IllegalAccessException e) {
			LoggingFW.logException(40000, BeanPropertyReader.this, e.getMessage(), e);
		} catch (InvocationTargetException e) {
			LoggingFW.logException(40000, BeanPropertyReader.this, e.getMessage(), e);
		} catch (NoSuchMethodException e) {
			LoggingFW.logException(40000, BeanPropertyReader.this, e.getMessage(), e);
		}
		// Each of the three reflection failures is logged with code 40000, and the caller then
		// gets this decoded fallback instead of an exception.
		return StringDecoder.decode("");
	}
}
