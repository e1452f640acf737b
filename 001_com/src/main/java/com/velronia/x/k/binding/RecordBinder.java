/*
 * The contract RecordParser drives: bind prepares column state once, createInstance makes one bean
 * per record, and getPropertyDescriptor maps a column index to a property, or null to skip it.
 */
package com.velronia.x.k.binding;

import com.velronia.commons.text.DelimitedReader;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;

public interface RecordBinder<T> {
	T createInstance() throws InstantiationException, IllegalAccessException;
	
	void bind(DelimitedReader reader) throws IOException;
	
	PropertyDescriptor getPropertyDescriptor(int i) throws IntrospectionException;
	
}
