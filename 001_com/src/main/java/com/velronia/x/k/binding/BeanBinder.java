/*
 * Binds the positional columns of delimited records to JavaBean properties of beanType. bind
 * consumes one record as the column names, and getPropertyDescriptor(i) takes the name at position
 * i and looks it up case-insensitively. The lookup map is built from bean introspection on first
 * use. setBeanType must be called before createInstance or any descriptor lookup.
 */
package com.velronia.x.k.binding;

import com.velronia.commons.text.DelimitedReader;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BeanBinder <T> implements RecordBinder<T> {
	/**
	 * Header names from the record read by bind; null until bind runs.
	 */
	protected String columns[];
	/**
	 * Built once on the first findDescriptor and then reused; setBeanType does not reset it.
	 */
	protected Map<String, PropertyDescriptor> descriptors = null;
	protected Class<T> beanType;

	@Override
	public void bind(DelimitedReader reader) throws IOException {
		// Consumes the first record, so a caller's later readRecord loop starts at the data rows.
		columns = reader.readRecord();
	}

	protected Map<String,PropertyDescriptor> mapDescriptors(Class<T> clazz)
			throws IntrospectionException {
		// Keys are upper-cased, trimmed property names, e.g. "firstName" becomes "FIRSTNAME"; two
		// properties differing only in case collide, and the later descriptor wins.
		Map<String,PropertyDescriptor> map = new HashMap<String,PropertyDescriptor>();
		// Introspects getBeanType() rather than the clazz argument; Introspector also reports the
		// "class" property from getClass, keyed as "CLASS".
		PropertyDescriptor[] descriptors = introspect(getBeanType());
		
		for (PropertyDescriptor d : descriptors) {
			String name = d.getName().toUpperCase();

			map.put(name.trim(), d);
		}
		
		return map;
	}

	@Override
	public T createInstance() throws InstantiationException, IllegalAccessException {
		// Needs an accessible no-arg constructor; a null beanType throws NullPointerException.
		return beanType.newInstance();
	}

	protected boolean matchesName(String columnName, PropertyDescriptor d) {
		return d.getName().equals (columnName.trim());
	}

	
	private PropertyDescriptor[] introspect(Class<T> clazz) throws IntrospectionException {
		BeanInfo info = Introspector.getBeanInfo(clazz);
		return info.getPropertyDescriptors();
	}

	protected String getColumnName(int i) {
		// An index past the end gives null rather than throwing; a negative index still throws.
		return (columns != null && i < columns.length)?columns[i]:null;
	}
	
	public Class<T> getBeanType() {
		return beanType;
	}

	@Override
	public PropertyDescriptor getPropertyDescriptor(int i) throws IntrospectionException {
		String columnName = getColumnName(i);
		// A blank or missing name yields null, which createRecord treats as "skip this column".
		if (columnName == null || columnName.trim().length() == 0) return null;
		return findDescriptor(columnName);
	}

	protected PropertyDescriptor findDescriptor(String columnName) throws IntrospectionException {
		if(descriptors == null) descriptors = mapDescriptors(getBeanType());
		// Header " firstname " becomes "FIRSTNAME" and matches property firstName; an unknown name
		// returns null.
		return descriptors.get(columnName.toUpperCase().trim());
	}

	public void setBeanType(Class<T> clazz) {
		this.beanType = clazz; 
	}

}
