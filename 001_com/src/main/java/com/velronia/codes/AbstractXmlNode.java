/*
 * Implements the shared DOM Node behaviour on top of a NodeRecord tree, where each record links to
 * its parent, its first child and its next sibling, so every child list is singly linked.
 * Navigation and mutation methods walk or relink these records directly, so every Node view of a
 * record sees the same tree. Nodes without a record, such as AttrImpl, get null or empty answers
 * from the tree methods. Node identity depends on NodeRecord.getNode caching one node per record.
 */
package com.velronia.codes;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * The Node part that all the nodes share, kept in their {@link NodeRecord}. Namespaces, cloning and comparing
 * are not supported.
 */
public abstract class AbstractXmlNode implements Node {

	/**
	 * Null for attribute nodes; most tree methods check for that before following links.
	 */
	protected NodeRecord record;
	/**
	 * Created on the first setUserData call and holds only non-null values.
	 */
	private Map<String, Object> userData;

	protected AbstractXmlNode(NodeRecord n) {
		this.record = n;
	}

	private static DOMException notSupported() {
		return new DOMException(DOMException.NOT_SUPPORTED_ERR, "not supported");
	}

	/**
	 * Accepts only nodes of this implementation that have a record, so a foreign Node or an
	 * AttrImpl passed to insertBefore, appendChild or removeChild raises WRONG_DOCUMENT_ERR.
	 */
	private static NodeRecord recordOf(Node node) {
		if (!(node instanceof AbstractXmlNode) || ((AbstractXmlNode) node).record == null) {
			throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "not a node of this document");
		}
		return ((AbstractXmlNode) node).record;
	}

	private static Node nodeOf(NodeRecord r) {
		return r == null ? null : r.getNode();
	}

	/** The record's name, or else its text. */
	public String getNodeName() {
		if (record.nodeName != null) {
			return record.nodeName;
		}
		// Decodes the record's bytes from start up to end as UTF-8; a record with neither a name
		// nor data gives an empty string.
		return record.data == null ? "" : TextUtil.newString(record.data, record.start, record.end - record.start);
	}

	public String getNodeValue() throws DOMException {
		return null;
	}

	public void setNodeValue(String nodeValue) throws DOMException {
	}

	public Node getParentNode() {
		return record == null ? null : nodeOf(record.parent);
	}

	public NodeList getChildNodes() {
		// The list is live: each call walks the current child links, so item(i) costs i steps and
		// later edits show up in it.
		return new NodeList() {
			public Node item(int index) {
				NodeRecord r = record == null ? null : record.firstChild;
				// An index past the end leaves r null, which gives null; a negative index skips
				// the loop and returns the first child.
				for (int i = 0; r != null && i < index; i++) {
					r = r.next;
				}
				return nodeOf(r);
			}

			public int getLength() {
				int count = 0;
				for (NodeRecord r = record == null ? null : record.firstChild; r != null; r = r.next) {
					count++;
				}
				return count;
			}
		};
	}

	public Node getFirstChild() {
		return record == null ? null : nodeOf(record.firstChild);
	}

	public Node getLastChild() {
		// There is no last-child link, so the list is walked to its end.
		NodeRecord r = record == null ? null : record.firstChild;
		while (r != null && r.next != null) {
			r = r.next;
		}
		return nodeOf(r);
	}

	public Node getPreviousSibling() {
		if (record == null || record.parent == null) {
			return null;
		}
		// There is no back link, so the parent's list is scanned for the record whose next is this
		// one.
		NodeRecord r = record.parent.firstChild;
		if (r == record) {
			return null;
		}
		while (r != null && r.next != record) {
			r = r.next;
		}
		return nodeOf(r);
	}

	public Node getNextSibling() {
		return record == null ? null : nodeOf(record.next);
	}

	public NamedNodeMap getAttributes() {
		return null;
	}

	/** The document at the top of this node's tree, or null when the tree has none. */
	public Document getOwnerDocument() {
		NodeRecord r = record;
		while (r != null && r.parent != null) {
			r = r.parent;
		}
		// Climbs to the root, and only a root of type 0 counts, while a document asking about
		// itself gets null. Example: text under an element under a document returns the document;
		// text under a detached element returns null.
		return r != null && r.type == 0 && r != record ? (Document) r.getNode() : null;
	}

	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		if (refChild == null) {
			return appendChild(newChild);
		}
		NodeRecord n = recordOf(newChild);
		NodeRecord ref = recordOf(refChild);
		// The reference must be a direct child, which also guarantees that the scan below finds
		// it.
		if (ref.parent != record) {
			throw new DOMException(DOMException.NOT_FOUND_ERR, "not a child of this node");
		}
		// Unlinks newChild from wherever it was first, so moving a node within a parent or between
		// parents never leaves it in two lists.
		detach(n);
		n.parent = record;
		n.next = ref;
		// The new record either becomes the head of the list or is spliced in after the record
		// that precedes ref.
		if (record.firstChild == ref) {
			record.firstChild = n;
		} else {
			NodeRecord r = record.firstChild;
			while (r.next != ref) {
				r = r.next;
			}
			r.next = n;
		}
		return newChild;
	}

	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
		// The order matters: newChild is linked in while oldChild is still a child, and only then
		// is oldChild unlinked and returned.
		insertBefore(newChild, oldChild);
		return removeChild(oldChild);
	}

	public Node removeChild(Node oldChild) throws DOMException {
		NodeRecord old = recordOf(oldChild);
		if (old.parent != record) {
			throw new DOMException(DOMException.NOT_FOUND_ERR, "not a child of this node");
		}
		detach(old);
		return oldChild;
	}

	public Node appendChild(Node newChild) throws DOMException {
		NodeRecord n = recordOf(newChild);
		// Uses the same detach step as insertBefore, so appending a node to its own parent moves
		// it to the end.
		detach(n);
		n.parent = record;
		if (record.firstChild == null) {
			record.firstChild = n;
		} else {
			NodeRecord r = record.firstChild;
			while (r.next != null) {
				r = r.next;
			}
			r.next = n;
		}
		return newChild;
	}

	/**
	 * Removes n from its parent's singly linked list by repointing either firstChild or the
	 * preceding sibling, then clears n's links so it stands alone. The null check on r lets a
	 * parent whose list does not contain n pass without error.
	 */
	private static void detach(NodeRecord n) {
		NodeRecord p = n.parent;
		if (p != null) {
			if (p.firstChild == n) {
				p.firstChild = n.next;
			} else {
				NodeRecord r = p.firstChild;
				while (r != null && r.next != n) {
					r = r.next;
				}
				if (r != null) {
					r.next = n.next;
				}
			}
		}
		n.parent = null;
		n.next = null;
	}

	public boolean hasChildNodes() {
		return record != null && record.firstChild != null;
	}

	public Node cloneNode(boolean deep) {
		throw notSupported();
	}

	public void normalize() {
	}

	public boolean isSupported(String feature, String version) {
		return false;
	}

	public String getNamespaceURI() {
		return null;
	}

	public String getPrefix() {
		return null;
	}

	public void setPrefix(String prefix) throws DOMException {
		throw notSupported();
	}

	public String getLocalName() {
		return null;
	}

	public boolean hasAttributes() {
		// True when the record has at least one AttrEntry; attribute nodes have no record and give
		// false.
		return record != null && record.attrs != null;
	}

	public String getBaseURI() {
		return null;
	}

	public short compareDocumentPosition(Node other) throws DOMException {
		throw notSupported();
	}

	/** The text of all the text and CDATA nodes below this one, in order. */
	public String getTextContent() throws DOMException {
		StringBuilder sb = new StringBuilder();
		for (NodeRecord r = record == null ? null : record.firstChild; r != null; r = r.next) {
			// Skips DOCTYPE (type 1) and comment (type 2) children, and every other child appends
			// its own getTextContent, so nested content is gathered through the children's
			// implementations.
			if (r.type != 1 && r.type != 2) {
				String text = r.getNode().getTextContent();
				if (text != null) {
					sb.append(text);
				}
			}
		}
		return sb.toString();
	}

	public void setTextContent(String textContent) throws DOMException {
		throw notSupported();
	}

	public boolean isSameNode(Node other) {
		return this == other;
	}

	public String lookupPrefix(String namespaceURI) {
		return null;
	}

	public boolean isDefaultNamespace(String namespaceURI) {
		return false;
	}

	public String lookupNamespaceURI(String prefix) {
		return null;
	}

	public boolean isEqualNode(Node arg) {
		throw notSupported();
	}

	public Object getFeature(String feature, String version) {
		return null;
	}

	public Object setUserData(String key, Object data, UserDataHandler handler) {
		if (userData == null) {
			userData = new HashMap<String, Object>();
		}
		// A null value removes the key, and either way the previous value is returned; the handler
		// is never called.
		return data == null ? userData.remove(key) : userData.put(key, data);
	}

	public Object getUserData(String key) {
		return userData == null ? null : userData.get(key);
	}
}
