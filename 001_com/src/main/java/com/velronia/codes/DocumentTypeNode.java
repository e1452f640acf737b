package com.velronia.codes;

import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <p>This class represents the DOCTYPE node.</p>
 * 
 * 
 */
public class DocumentTypeNode extends AbstractXmlNode implements DocumentType {

	/**
	 * Constructor
	 * @param n The node record associated with this node.
	 */
	protected DocumentTypeNode(NodeRecord n) {
		super(n);
	}
	
	/**
	 * Gets the node type.
	 * @return Node.DOCUMENT_TYPE_NODE
	 */
	public short getNodeType() {
		return Node.DOCUMENT_TYPE_NODE;
	}
	
	/**
	 * This method overrides the Node.getNodeName() method. In this
	 * case, it returns the same value as the DocumentType.getName() method.
	 * @return The name of the document 
	 */
	public String getNodeName() {
		return getName();
	}

	/**
	 * Returns the name of the DTD. 
	 * @return The name of the document type
	 */
	public String getName() {
		String name = null;
		if (record.type == 1 && record.data != null && record.start < record.end) {
			name = TextUtil.newString(record.data, record.start, record.end - record.start);
		}
		return name;
	}
	
	/**
	 * This method is not yet implemented.
	 */
	public String getSystemId() {
		return null;
	}

	/**
	 * This method is not yet implemented.
	 */
	public String getPublicId() {
		return null;
	}

	/**
	 * This method is not yet implemented.
	 */
	public NamedNodeMap getNotations() {
		return null;
	}

	/**
	 * This method not yet implemented.
	 */
	public NamedNodeMap getEntities() {
		return null;
	}

	/**
	 * This method is not yet implemented.
	 */
	public String getInternalSubset() {
		return null;
	}
}
