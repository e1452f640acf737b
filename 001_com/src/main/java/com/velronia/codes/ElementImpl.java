package com.velronia.codes;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

import unnamed.StringDecoder;

public class ElementImpl extends AbstractXmlNode implements Element {
	
	protected ElementImpl(NodeRecord nodeRecord) {
		super(nodeRecord);
	}

	@Override
	public short getNodeType() {
		return Node.ELEMENT_NODE;
	}

	@Override
	public String getTagName() {
		return super.getNodeName();
	}

	@Override
	public String getAttribute(String name) {

		// Without a node record there are no attributes to look at
		if ( record == null) {
			return null;
		}
		
		AttrEntry attr = null;
		AttrEntry anAttr = record.attrs;
		
		while ( anAttr != null) {
			if ( anAttr.name.equals(name)) {
				attr = anAttr;
				break;
			}
			anAttr = anAttr.next;
		}
		
		if ( attr != null) {
			return attr.value;
		} else {
			return "";
		}
	}

	@Override
	public void setAttribute(String name, String value) throws DOMException {

		if ( record == null) {
			
			// Do nothing at this point
			return;
		}
		
		AttrEntry attr = null;
		AttrEntry anAttr = record.attrs;
		
		while ( anAttr != null) {
			if ( anAttr.name.equals(name)) {
				attr = anAttr;
				break;
			}
			anAttr = anAttr.next;
		}
		
		if ( attr != null) {
			attr.value = value;
			
		} else {
			attr = new AttrEntry( null, null, 34, name, value);
			attr.owner = NameTable.getInstance().register(attr);
			if ( record.attrs == null) {
				record.attrs = attr;
			} else {
				attr.next = record.attrs;
				record.attrs = attr;
			}
		}
	}

	@Override
	public void removeAttribute(String name) throws DOMException {

		if ( record == null) {
			
			// Do nothing at this point
			return;
		}
		
		AttrEntry attr = null;
		// The entry just before the one being looked at
		AttrEntry saved = null;
		AttrEntry anAttr = record.attrs;
		
		while ( anAttr != null) {
			if ( anAttr.name.equals(name)) {
				attr = anAttr;
				break;
			}
			saved = anAttr;
			anAttr = anAttr.next;
		}
		
		if ( attr != null) {
			if ( saved == null) {
				record.attrs = attr.next;
			} else {
				saved.next = attr.next;
			}
		}
	}

	@Override
	public Attr getAttributeNode(String name) {
		
		// Without a node record there are no attributes to look at
		if ( record == null) {
			return null;
		}
		
		AttrEntry attr = null;
		AttrEntry anAttr = record.attrs;
		
		while ( anAttr != null) {
			if ( anAttr.name.equals(name)) {
				attr = anAttr;
				break;
			}
			anAttr = anAttr.next;
		}
		
		if ( attr != null) {
			return attr.getAttrNode();
		}
		
		return null;
	}

	@Override
	public Attr setAttributeNode(Attr newAttr) throws DOMException {
		
		// Save some parsing by getting out at this point
		if ( newAttr == null) {
			return null;
		}
		
		if ( ! (newAttr instanceof AttrImpl)) {
			throw new DOMException( DOMException.WRONG_DOCUMENT_ERR, StringDecoder.decode(""));
		}
		
		// Determine the name of the new attribute
		String newAttrName = ((AttrImpl)newAttr).entry.name;

		// Is there already an attribute with the same name?
		
		AttrEntry attr = null;
		AttrEntry anAttr = record.attrs;
		
		while ( anAttr != null) {
			if ( anAttr.name.equals(newAttrName)) {
				attr = anAttr;
				break;
			}
			anAttr = anAttr.next;
		}
		
		// If we have a previous attribute, then we need to return that attribute back to the user
		// after updating the attribute with the new value
		if ( attr != null) {
			Attr oldAttr = attr.getAttrNode();
			attr.attrNode = newAttr;
			return oldAttr;
		}
		
		// Otherwise the entry of the new attribute becomes the head of the list
		if ( record.attrs == null) {
			record.attrs = ((AttrImpl)newAttr).entry;
		} else {
			((AttrImpl)newAttr).entry.next = record.attrs;
			record.attrs = ((AttrImpl)newAttr).entry;
		}

		return null;	// No attribute to return
	}

	@Override
	public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
		
		// If we were asked to remove a null, simply return a null
		if ( oldAttr == null) {
			return null;
		}
		
		AttrEntry attr = null;
		// The entry just before the one being looked at
		AttrEntry saved = null;
		AttrEntry anAttr = record.attrs;
		
		while ( anAttr != null) {
			if ( anAttr.getAttrNode() == oldAttr) {
				attr = anAttr;
				break;
			}
			saved = anAttr;
			anAttr = anAttr.next;
		}
		
		if ( attr != null) {
			if ( saved == null) {
				record.attrs = attr.next;
				return oldAttr;
			} else {
				saved.next = attr.next;
				return oldAttr;
			}
		}
		
		throw new DOMException( DOMException.NOT_FOUND_ERR, StringDecoder.decode(""));
	}

	@Override
	public NodeList getElementsByTagName(String name) {
		return new TagNodeList( record, name);
	}

	@Override
	public void normalize() {
		// Does nothing
	}

	@Override
	public String getAttributeNS(String namespaceURI, String localName) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode(""));
	}

	@Override
	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode(""));
	}

	@Override
	public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode(""));
	}

	@Override
	public Attr getAttributeNodeNS(String namespaceURI, String localName) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode(""));
	}

	@Override
	public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode(""));
	}

	@Override
	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode(""));
	}

	@Override
	public boolean hasAttribute(String name) {
		return false;
	}

	@Override
	public boolean hasAttributeNS(String namespaceURI, String localName) {
		return false;
	}

	@Override
	public TypeInfo getSchemaTypeInfo() {
		return null;
	}

	@Override
	public void setIdAttribute(String name, boolean isId) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode(""));
	}

	@Override
	public void setIdAttributeNS(String namespaceURI, String localName,	boolean isId) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode(""));
	}

	@Override
	public void setIdAttributeNode(Attr idAttr, boolean isId)throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode(""));
	}

}
