/*
 * Stores a namespace URI, a local name and a parent NamedNode, each given by the constructor.
 */
package com.velronia.codes;

/**
 * The node that has a name
 */
public class NamedNode {
	
	protected String namespaceUri;
	protected String localName;
	protected NamedNode parent;
	
	public NamedNode(String namespaceUri, String localName, NamedNode parent) {
		this.namespaceUri = namespaceUri;
		this.localName = localName;
		this.parent = parent;
	}
}
