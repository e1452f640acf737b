/*
 * Exposes an AttrEntry as a DOM Attr, with reads and writes going straight to the entry's name and
 * value fields, so a change is visible through the entry at once.
 */
package com.velronia.codes;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * The Attr node of an {@link AttrEntry}.
 */
public class AttrImpl extends AbstractXmlNode implements Attr {

	final AttrEntry entry;

	AttrImpl(AttrEntry entry) {
		// With no record, inherited tree methods such as getParentNode and getFirstChild return
		// null, and recordOf rejects this node in appendChild or insertBefore.
		super(null);
		this.entry = entry;
	}

	public short getNodeType() {
		return Node.ATTRIBUTE_NODE;
	}

	public String getNodeName() {
		return entry.name;
	}

	public String getNodeValue() {
		return entry.value;
	}

	public void setNodeValue(String value) {
		entry.value = value;
	}

	public String getTextContent() {
		return entry.value;
	}

	public String getName() {
		return entry.name;
	}

	public boolean getSpecified() {
		return true;
	}

	public String getValue() {
		return entry.value;
	}

	public void setValue(String value) throws DOMException {
		entry.value = value;
	}

	public Element getOwnerElement() {
		// Null when the entry is not tied to an element record.
		return entry.element == null ? null : (Element) entry.element.getNode();
	}

	public TypeInfo getSchemaTypeInfo() {
		return null;
	}

	public boolean isId() {
		return false;
	}
}
