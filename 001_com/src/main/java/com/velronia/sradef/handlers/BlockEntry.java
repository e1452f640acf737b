/*
 * Holds one name and value pair from a template block, both trimmed on construction; format joins
 * them with decoded separator strings.
 */
package com.velronia.sradef.handlers;

import unnamed.StringDecoder;

class BlockEntry {
	String value;
	final TemplateProcessor owner;
	String name;

	BlockEntry(TemplateProcessor owner, String strName, String strValue) {
		this.owner = owner;
		name = strName.trim();
		value = strValue.trim();
	}

	String format() {
		return name + StringDecoder.decode("") + value + StringDecoder.decode("");
	}
}
