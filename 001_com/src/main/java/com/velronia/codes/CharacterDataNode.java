/*
 * Presents a record's UTF-8 byte range as DOM character data. Every edit decodes the current text,
 * builds a new string and stores it back through setData.
 */
package com.velronia.codes;

import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * A text node, or a comment when its record is one; its data is the record's text.
 */
public class CharacterDataNode extends AbstractXmlNode implements Text, Comment {

	protected CharacterDataNode(NodeRecord n) {
		super(n);
	}

	public short getNodeType() {
		// Record type 2 is a comment, and every other type routed here, including text (4),
		// reports TEXT_NODE.
		return record.type == 2 ? Node.COMMENT_NODE : Node.TEXT_NODE;
	}

	public String getNodeName() {
		return record.type == 2 ? "#comment" : "#text";
	}

	public String getNodeValue() {
		return getData();
	}

	public void setNodeValue(String nodeValue) {
		setData(nodeValue);
	}

	public String getTextContent() {
		return getData();
	}

	public String getData() {
		return TextUtil.newString(record.data, record.start, record.end - record.start);
	}

	public void setData(String data) {
		// Replaces the byte range with a new array holding only this text, so start is reset to 0
		// and end to its length; a null argument stores empty text.
		record.data = TextUtil.toBytes(data);
		record.start = 0;
		record.end = record.data.length;
	}

	public int getLength() {
		return getData().length();
	}

	/**
	 * Offsets count decoded chars, not bytes, and the end is clamped to the length: "hello" with
	 * offset 3 and count 10 gives "lo", while an offset past the length throws
	 * StringIndexOutOfBoundsException.
	 */
	public String substringData(int offset, int count) {
		String d = getData();
		return d.substring(offset, Math.min(d.length(), offset + count));
	}

	public void appendData(String arg) {
		setData(getData() + arg);
	}

	public void insertData(int offset, String arg) {
		String d = getData();
		setData(d.substring(0, offset) + arg + d.substring(offset));
	}

	public void deleteData(int offset, int count) {
		replaceData(offset, count, "");
	}

	public void replaceData(int offset, int count, String arg) {
		String d = getData();
		// Example: "hello" with offset 1, count 2 and "J" gives "h" + "J" + "lo" = "hJlo".
		setData(d.substring(0, offset) + arg + d.substring(Math.min(d.length(), offset + count)));
	}

	public Text splitText(int offset) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "not supported");
	}

	public boolean isElementContentWhitespace() {
		// Empty text also counts as whitespace.
		return getData().trim().isEmpty();
	}

	public String getWholeText() {
		return getData();
	}

	public Text replaceWholeText(String content) throws DOMException {
		setData(content);
		return this;
	}
}
