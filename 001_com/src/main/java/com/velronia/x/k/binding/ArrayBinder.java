package com.velronia.x.k.binding;

import com.velronia.commons.text.DelimitedReader;

import java.io.IOException;

public class ArrayBinder <T> extends BeanBinder <T> {

	private String[] values = new String[0];
	
	public void setValues(String[] values) {
		this.values = (values != null)?values.clone():null;
	}

	@Override
	protected String getColumnName(int i) {
		return (values != null && i < values.length)?values[i]:null;
	}

	@Override
	public void bind(DelimitedReader reader) throws IOException {
	}

	/** Returns a copy of the values array, or null if none is set */
	public String[] getValues() {
		return (values != null)?values.clone():null;
	}

}
