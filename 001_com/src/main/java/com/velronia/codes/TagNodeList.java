package com.velronia.codes;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Lists the nodes below a root node whose name matches a tag name
 */
public class TagNodeList implements NodeList {
	

	private int matchCount;
	private int maxIndex;
	private String tagName;

	private NodeRecord found;
	private NodeRecord root;
			
	protected void collect( NodeRecord aNode) {
		
		if ( aNode == null) {
			return;
		}

		if ( (aNode.type == 5 || aNode.type == 7) &&
				(matchCount <= maxIndex) &&
				(tagName.equals(StringDecoder.decode(""))
						|| tagName.equals(aNode.nodeName))) {
			matchCount ++;
			found = aNode;
		}
		
		// If we have started to get past the matching count then there is not really 
		// any point continuing this any longer
		if ( matchCount > maxIndex) {
			return;
		}
		
		// Traverse the tree structure and collect the possible matching nodes
		NodeRecord child = aNode.firstChild;
		while ( child != null) {
			collect( child);
			child = child.next;
		}
	}
	
	@Override
	public int getLength() {
		matchCount 	= 0;
		maxIndex 	= Integer.MAX_VALUE;
		collect( root);
		return matchCount;
	}

	@Override
	public Node item(int index) {
		matchCount 	= 0;
		maxIndex 	= index;
		collect( root);
		
		if (( matchCount > maxIndex) && (found != null)) {
			return found.getNode();
		}
		return null;
	}

	protected TagNodeList( NodeRecord rootNode, String tagName) {
		this.root 		= rootNode;
		this.tagName 	= tagName;
	}

}
