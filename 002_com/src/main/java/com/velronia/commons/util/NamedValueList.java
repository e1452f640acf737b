/*
 * Keeps name/value pairs in insertion order in an ArrayList and reads or writes them by row index
 * or by name. addEntry appends without checking whether the name already exists.
 */
package com.velronia.commons.util;

import java.util.ArrayList;

public class NamedValueList { 
	ArrayList<NamedValue> entries;

	public void setValueAt(int row, Object vle){
		NamedValue n = entries.get(row);
		if (n != null)
			n.setValue(vle);		
	}

	public Object getValueAt(int row){
		try{
			return entries.get(row).getValue();
		}catch(IndexOutOfBoundsException e){
			return null;
		}
	}
	
	public String getKeyAt(int row){
		try{
			return entries.get(row).getName();
		}catch(IndexOutOfBoundsException e){
			return "";
		}
	}
	
	
	public NamedValueList(){
		entries = new ArrayList<NamedValue>();
	}
	
	/**
	 * Scans from row 0 and returns the value of the first pair whose name equals nameToFind, so
	 * with duplicate names the later pairs are never found.
	 */
	public Object getValue(String nameToFind){
		int n=0;
		while(n < entries.size()){
			if (entries.get(n).getName().equals(nameToFind))
				return entries.get(n).getValue();
			n = n + 1;
		}
		return null;
	}
	
	public void addEntry(String name, Object obj){
		NamedValue p = new NamedValue(name, obj);
		entries.add(p);
	}
	
	public NamedValueList(int initialCapacity){
		entries = new ArrayList<NamedValue>(initialCapacity);
	}
	
	public int size(){
		return entries.size();
	}
}
