package com.velronia.x.k.binding;

import com.velronia.core.record.ConfigException;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;

public interface RecordBinder<T> {
	T createInstance() throws InstantiationException, IllegalAccessException;
	
	void bind(ConfigException reader) throws IOException;
	
	PropertyDescriptor getPropertyDescriptor(int i) throws IntrospectionException;
	
}
