package com.velronia.codes;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

import unnamed.StringDecoder;

/**
 * <p>This is the implementation of the Document interface.</p>
 * 
 *
 */
public class DocumentImpl extends AbstractXmlNode implements Document {

	/**
	 * Constructor
	 * @param n The node record associated with this node.
	 */
	protected DocumentImpl(NodeRecord n) {
		super(n);
	}

	/**
	 * Gets the node type.
	 * @return Node.DOCUMENT_NODE
	 */
	public short getNodeType() {
		return Node.DOCUMENT_NODE;
	}

	/**
	 * Gets the node name of the document.
	 * @return The node name
	 */
	public String getNodeName() {
		return StringDecoder.decode("");
	}

	/**
	 * Returns the DOCTYPE element encountered in the document.
	 * @return The DOCTYPE node, or null if there is none.
	 */
	public DocumentType getDoctype() {
		NodeRecord r = record.firstChild;
		while (r != null) {
			if (r.type == 1) {
				break;
			}
			r = r.next;
		}
		return r != null ? (DocumentType) r.getNode() : null;
	}

	/**
	 * This creates and returns a new text node object.
	 * @param value The string containing value of the node to be created.
	 * @return The new Text node.
	 */
	public Text createTextNode(String value) {
		byte[] v = TextUtil.toBytes(value);
		NodeRecord n = null;
		if ((n = new NodeRecord((short) 4, v, 0, v.length)) != null) {
			return (Text) n.getNode();
		}
		return null;
	}

	/**
	 * This creates and returns a new element object.
	 * @param tagName The name of the element node to be created.
	 * @return The new Element node.
	 */
	public Element createElement(String tagName) throws DOMException {
		NodeRecord n = null;
		if ((n = new NodeRecord((short) 7, null, 0, 0, tagName, ownerRegistry)) != null) {
			if (n.owner == null) {
				n.owner = DocumentOwner.defaultOwner;
			}
			return (Element) n.getNode();
		}
		return null;
	}

	/**
	 * This creates and returns a new attribute object.
	 * @param name The name of the attribute node to be created.
	 * @return The new Attribute node
	 */
	public Attr createAttribute(String name) throws DOMException {
		AttrEntry a = null;
		if ((a = new AttrEntry(null, null, 34, name, null)) != null) {
			a.nameEntry = NameTable.getInstance().register(a);
			return a.getAttrNode();
		}
		return null;
	}

	/**
	 * Not supported; always throws a DOMException with the code NOT_SUPPORTED_ERR.
	 * @see org.w3c.dom.Document#createDocumentFragment()
	 */
	public DocumentFragment createDocumentFragment() {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode(""));
	}

	/**
	 * Not supported; always throws a DOMException with the code NOT_SUPPORTED_ERR.
	 * @param target The name of the PI node.
	 * @param data The content data of the PI node.
	 */
	public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode(""));
	}

	/**
	 * This method returns a list of Elements of the specified TAG name.
	 * @param tagName The tagname for which elements should be returned.
	 * @return A list of elements with the specified tagname.
	 * @see org.w3c.dom.Document#getElementsByTagName(java.lang.String)
	 */
	public NodeList getElementsByTagName(String tagName) {
		return new TagNodeList(record, tagName);
	}

	/**
	 * Not supported; always throws a DOMException with the code NOT_SUPPORTED_ERR.
	 * @throws DOMException with the code NOT_SUPPORTED_ERR
	 */
	public Attr createAttributeNS(String uri, String localName) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode(""));
	}

	/**
	 * Not supported; always throws a DOMException with the code NOT_SUPPORTED_ERR.
	 * @throws DOMException with the code NOT_SUPPORTED_ERR
	 */
	public Element createElementNS(String uri, String localName) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode(""));
	}

	/**
	 * Not supported; always throws a DOMException with the code NOT_SUPPORTED_ERR.
	 * @throws DOMException with the code NOT_SUPPORTED_ERR
	 */
	public NodeList getElementsByTagNameNS(String uri, String localName) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode(""));
	}

	/**
	 * Not supported; always returns null.
	 * @return null
	 */
	public Element getElementById(String elementId) {
		return null;
	}

	private DocumentOwner ownerRegistry = new DocumentOwner();

	/**
	 * Not supported; always throws a DOMException with the code NOT_SUPPORTED_ERR.
	 * @param importedNode The node that would be imported.
	 * @param deep A flag that indicates if the node would be imported recursively or not
	 */
	public Node importNode(Node importedNode, boolean deep) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode(""));
	}

	/**
	 * <b>This method is not yet implemented.</b>
	 * @param name The name of the entity reference node.
	 * @throws DOMException with the code NOT_SUPPORTED_ERR
	 */
	public EntityReference createEntityReference(String name) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode(""));
	}

	/**
	 * Not supported; always throws a DOMException with the code NOT_SUPPORTED_ERR.
	 */
	public DOMImplementation getImplementation() {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode(""));
	}

	/**
	 * Not implemented; always returns null.
	 * @return null
	 */
	public String getInputEncoding() {
		return null;
	}

	/**
	 * Not implemented; always returns null.
	 * @return null
	 */
	public DOMConfiguration getDomConfig() {
		return null;
	}

	/**
	 * Not implemented; the value is ignored.
	 * @param strictErrorChecking Ignored.
	 */
	public void setStrictErrorChecking(boolean strictErrorChecking) {
	}

	/**
	 * <p>Always returns true.</p>
	 * @return boolean true
	 */
	public boolean getStrictErrorChecking() {
		return true;
	}

	/**
	 * <p><i>This method is not yet implemented. The value is ignored.</i></p>
	 * @param documentURI Ignored.
	 */
	public void setDocumentURI(String documentURI) {
	}

	/**
	 * <p><i>This method is not yet fully implemented. It always returns null for now.</i></p>
	 * @return String (null). 
	 */
	public String getDocumentURI() {
		return null;
	}

	/**
	 * <p>This method is <i>not</i> implemented yet. It does nothing.</p>
	 */
	public void normalizeDocument() {
	}

	/**
	 * <p>This method is <i>not</i> implemented yet. It throws DOMException with the code NOT_SUPPORTED_ERR.</p>
	 */
	public Node adoptNode(Node source) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode(""));
	}

	/**
	 * <p>This method is <i>not</i> implemented yet. It always returns null.</p>
	 */
	public String getXmlEncoding() {
		return null;
	}

	/**
	 * <p>This method is <i>not</i> implemented yet. It does nothing.</p>
	 */
	public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
	}

	/**
	 * <p>This method is <i>not</i> implemented yet. It always returns false.</p>
	 */
	public boolean getXmlStandalone() {
		return false;
	}

	/**
	 * <p>This method is <i>not</i> implemented yet. It does nothing.</p>
	 */
	public void setXmlVersion(String xmlVersion) throws DOMException {
	}

	/**
	 * <p>This method is <i>not</i> implemented yet. It returns an empty string for now.</p>
	 */
	public String getXmlVersion() {
		return "";
	}

	/**
	 * This creates and returns a new comment object.
	 * @param data The character data of the comment to be created.
	 * @return The new comment node.
	 */
	public Comment createComment(String data) {
		byte[] v = TextUtil.toBytes(data);
		NodeRecord n = null;
		if ((n = new NodeRecord((short) 2, v, 0, v.length)) != null) {
			return (Comment) n.getNode();
		}
		return null;
	}

	/**
	 * <p>This method is <i>not</i> implemented yet. It throws DOMException with the code NOT_SUPPORTED_ERR.</p>
	 */
	public CDATASection createCDATASection(String data) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode(""));
	}

	/**
	 * Gets the top-most element of this document. Document Element is the one and only topmost element of the XML File
	 * @return Node object containing the root Element node, or null if none is found.
	 */
	public Element getDocumentElement() {
		NodeRecord r = record.firstChild;
		while (r != null) {
			if (r.type == 5 || r.type == 7) {
				break;
			}
			r = r.next;
		}
		return r != null ? (Element) r.getNode() : null;
	}

	/**
	 * <p><i>NOT yet implemented. It throws DOMException with the code NOT_SUPPORTED_ERR.</i></p>
	 */
	public Node renameNode(Node node, String namespaceURI, String qualifiedName) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode(""));
	}
}
