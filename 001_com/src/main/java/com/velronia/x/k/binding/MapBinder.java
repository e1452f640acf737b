/*
 * Renames header cells through a case-insensitive alias map before the inherited descriptor
 * lookup, so a header can name a property under a different name.
 */
package com.velronia.x.k.binding;

import java.util.HashMap;
import java.util.Map;

public class MapBinder <T> extends BeanBinder <T> {

	private Map<String, String> valuesByName = new HashMap<String, String>();
	
	public Map<String, String> getValuesByName() {
		return valuesByName;
	}

	public void putValues (Map<String, String> values) {
		for (String s : values.keySet()) {
			valuesByName.put (s.toUpperCase(), values.get(s));
		}
	}

	@Override
	protected String getColumnName(int i) {
		// Requires bind to have set columns; header "Name" with putValues {"name": "fullName"}
		// resolves to "fullName".
		return (i < columns.length)?valuesByName.get(columns[i].toUpperCase()):null;
	}

}
