/*
 * Turns delimited text into a list of beans. parse lets the binder consume its header state, then
 * builds one bean per remaining record. For each column that has a descriptor, the text is
 * converted through a PropertyEditor and passed to the property's write method. Editors come from
 * the descriptor's own editor class, instantiated anew each time, or from PropertyEditorManager,
 * cached per property type. Any failure is wrapped in a RuntimeException, so no partial list is
 * returned.
 */
package com.velronia.x.k.binding;

import com.velronia.commons.text.DelimitedReader;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

public class RecordParser <T> {
	/**
	 * Created lazily by lookupEditor; cached editor instances are shared across all records and
	 * calls on this parser.
	 */
	private Map<Class<?>, PropertyEditor> editorCache = null;

	private void cacheEditor(Class<?> clazz, PropertyEditor editor) {
		// Null results are not stored, so a type with no editor repeats the findEditor search on
		// every value.
		if (editor != null) editorCache.put(clazz, editor);
	}
	
	protected PropertyEditor getEditor(PropertyDescriptor d) throws InstantiationException, IllegalAccessException {
		Class<?> clazz = d.getPropertyEditorClass();
		if (clazz != null) 
			return (PropertyEditor) clazz.newInstance();
		else 
			return lookupEditor(d.getPropertyType());
	}

	public List<T> parse(RecordBinder<T> reader, Reader in) {
		return parse (reader, new DelimitedReader (in));
	}

	private String trimValue(String value, PropertyDescriptor d) {
		if (isTrimmable (d)) return value.trim();  
		return value;
	}
	
	private boolean isTrimmable(PropertyDescriptor d) {
		// Property types whose class name contains the StringDecoder result keep their text
		// untrimmed; all others are trimmed before conversion.
		if (d.getPropertyType().getName().contains (StringDecoder.decode (""))) return false;
		return true;
	}

	/** Creates a list of beans, one for each record read */
	public List<T> parse(RecordBinder<T> binder, DelimitedReader reader) {
		try {
			binder.bind(reader);
			List <T> l = new ArrayList<T>();
			String[] values;
			// Reads until readRecord returns null; the header was already taken by bind.
			while ((values = reader.readRecord()) != null) {
				T o = createRecord(binder, values);
				l.add (o);
			}
			return l;
		} catch (Exception e) {
			throw new RuntimeException (StringDecoder.decode (""), e);
		}
	}

	protected T createRecord(RecordBinder<T> binder, String values[]) throws IllegalAccessException, InvocationTargetException, InstantiationException, IntrospectionException {
		T t = binder.createInstance();
		int i=0; 
		// Iterates over the record's values, not the header, so extra values get a null descriptor
		// and are skipped. Properties of missing trailing values keep their constructor defaults.
		while (i<values.length) {
			PropertyDescriptor d = binder.getPropertyDescriptor(i);
			if (d != null) {
				Object value = convertValue(trimValue(values[i], d), d);
				Method m = d.getWriteMethod();
				m.invoke (t, new Object[]{value});
			}
			i++;
		}
		return t;
	}

	private PropertyEditor lookupEditor(Class<?> clazz) {
		if (editorCache == null) editorCache = new HashMap<Class<?>, PropertyEditor>();
		PropertyEditor editor = editorCache.get(clazz);
		if (editor == null) {
			editor = PropertyEditorManager.findEditor (clazz);
			cacheEditor (clazz, editor);
		}
		return editor;
	}

	protected Object convertValue(String s, PropertyDescriptor d) throws InstantiationException, IllegalAccessException {
		PropertyEditor editor = getEditor (d);
		Object value = s;
		// With no editor the raw String goes to the setter, which only fits String-typed
		// properties. For an int property, "42" goes through the int editor, becomes Integer 42
		// and is unboxed by invoke.
		if (editor != null) {
			editor.setAsText(s);
			value = editor.getValue();
		}
		return value;
	}
}
