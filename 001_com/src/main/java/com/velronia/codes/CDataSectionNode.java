package com.velronia.codes;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Node;

import unnamed.StringDecoder;

/**
 * <p>This class represents a CDATASection node.</p>
 * 
 * 
 */
public class CDataSectionNode extends CharacterDataNode implements CDATASection {

	/**
	 * Constructor
	 * @param n The node record associated with this node.
	 */
	protected CDataSectionNode(NodeRecord n) {
		super(n);
	}
	
	public short getNodeType() {
		return Node.CDATA_SECTION_NODE;
	}
	
	public String getNodeName() {
		return StringDecoder.decode("");
	}
}
