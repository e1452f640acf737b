/*
 * Holds one attribute's name, value and quote character, links it into its element's attribute
 * list and creates its AttrImpl on demand.
 */
package com.velronia.codes;

import org.w3c.dom.Attr;

/**
 * One attribute of an element's record, in the list that the record's attrs starts.
 */
public class AttrEntry {

	NodeRecord element;
	/**
	 * The next attribute of the same element; null ends the list.
	 */
	AttrEntry next;
	/** The character that quotes the value when it is written. */
	int quote;
	String name;
	String value;
	NameTable.Entry nameEntry;
	NameTable.Entry owner;
	Attr attrNode;

	AttrEntry(NodeRecord element, AttrEntry next, int quote, String name, String value) {
		this.element = element;
		this.next = next;
		this.quote = quote;
		this.name = name;
		this.value = value;
	}

	/** The Attr node of this entry, made on first use. */
	Attr getAttrNode() {
		// The node is cached, so repeated calls return the same AttrImpl and isSameNode holds
		// between them.
		if (attrNode == null) {
			attrNode = new AttrImpl(this);
		}
		return attrNode;
	}
}
