/*
 * Stores node state in plain package fields that the node classes read and relink, and maps each
 * record to its node class by type number when the node is first needed.
 */
package com.velronia.codes;

import org.w3c.dom.Node;

/**
 * The record behind one node: its type, its text as a range of bytes, its name, its links to its parent, children
 * and next sibling, and the attributes of an element. Types: 0 document, 1 DOCTYPE, 2 comment, 3 CDATA section,
 * 4 text, 5 and 7 element.
 */
public class NodeRecord {

	short type;
	byte[] data;
	int start;
	int end;
	String nodeName;
	DocumentOwner owner;
	NodeRecord parent;
	NodeRecord firstChild;
	NodeRecord next;
	AttrEntry attrs;
	private Node node;

	NodeRecord(short type, byte[] data, int start, int length) {
		this.type = type;
		this.data = data;
		this.start = start;
		// end is exclusive, so the text is the bytes from start to end minus one; length 5 at
		// start 10 gives end 15.
		this.end = start + length;
	}

	NodeRecord(short type, byte[] data, int start, int length, String name, DocumentOwner owner) {
		this(type, data, start, length);
		this.nodeName = name;
		this.owner = owner;
	}

	/** The node of this record, made on first use. */
	Node getNode() {
		if (node == null) {
			// Types 2, 4 and any unlisted number become a CharacterDataNode. The node is cached,
			// so each record keeps one Node, which isSameNode relies on.
			switch (type) {
			case 0: node = new DocumentImpl(this); break;
			case 1: node = new DocumentTypeNode(this); break;
			case 3: node = new CDataSectionNode(this); break;
			case 5:
			case 7: node = new ElementImpl(this); break;
			default: node = new CharacterDataNode(this);
			}
		}
		return node;
	}
}
