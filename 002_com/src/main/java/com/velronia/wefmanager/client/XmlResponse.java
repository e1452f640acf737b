package com.velronia.wefmanager.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Reads the values of an XML response from the server.
 */
public class XmlResponse extends XmlConfig {

	private String responseXml;

	/**
	 * Construct
	 */
	public XmlResponse(String xml) {
		super(xml, "UTF-8");
		responseXml = xml;
	}


	/**
	 * @return The status message
	 */
	public String getStatusMessage() {
		if (!isLoaded()) return "";
		Node staticElement = this.goDeepAndGetElementNode(StringDecoder.decode(""), 2);
		try {
			return this.getEmbeddedNodeValue(staticElement, "message");
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+responseXml);
			return ""; 
		}
	}


	/**
	 * @return Status code extracted from the response
	 */
	public int getStatusCode() {
		if (!isLoaded()) return -3;
		
		Node staticNode = goDeepAndGetElementNode(StringDecoder.decode(""), 2);
		StringBuffer buff = new StringBuffer();
		this.getAttributeValue(staticNode, StringDecoder.decode(""), buff);
		try {
			return Integer.parseInt(buff.toString());
		} catch (Exception e) {
			LoggingFW.log(40000, this,StringDecoder.decode("") + buff.toString() + StringDecoder.decode(""));
			return -3;
		}
	}

	/**
	 * @return Value of the payload element
	 */
	public String getPayload() {
		Node payloadElement = goDeepAndGetElementNode("payload", 4);
		return this.getEmbeddedNodeValue(payloadElement, StringDecoder.decode(""));
	}	
	
	/**
	 * @return Value of the payload element corresponding to the provided name
	 */
	public String getPayloadValue(String name) {		
		Node n = goDeepAndGetElementNode("payload", 4);
		if (n == null) {
			return "";
		} else {
			return getEmbeddedNodeValue(n, name);
		}
	}	


	/**
	 * @return Value of the attribute corresponding to the provided name; empty if there is no payload
	 */
	public String getPayloadValueOr(String name, String defaultValue) {
		Node n = goDeepAndGetElementNode("payload", 4);
		if (n == null) {
			return "";
		} else {
			return getAttribute2(name, defaultValue);
		}		
	}

	
	/**
	 * @return List of FileEntries
	 */
	public List<FileEntry> getFileInfos() {
		List<FileEntry> list = new ArrayList();

		Node payloadElement = goDeepAndGetElementNode("payload", 4);
		if (payloadElement == null) return list;
		NodeList children = payloadElement.getChildNodes();
		Node next;
		String data;
		for (int i = 0; i < children.getLength(); i++) {
			next = children.item(i);

			// If this is not an element OR there is no data associated to this element; 
			// then skip rest of the steps and continue to the next element.
			if (next.getNodeType() != Node.ELEMENT_NODE || (data = next.getTextContent()) == null || data.length() <= 0) {
				continue;
			}

			FileEntry entry = new FileEntry();
			
			entry.setFileName(data);

			StringBuffer buff = new StringBuffer();  

			if (!getAttributeValue(next, "", buff)) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			} else {
				entry.setLabel(buff.toString());
			}

			buff = new StringBuffer();
			if ((!getAttributeValue(next, "", buff))) {  	
				LoggingFW.log(10000, this, StringDecoder.decode(""));		
			} else {
				entry.setName(buff.toString());
			}  
			
			buff = new StringBuffer();
			if ((!getAttributeValue(next, "path", buff))) {  	
				LoggingFW.log(10000, this, StringDecoder.decode(""));		
			} else {
				entry.setBasePath(buff.toString());			
			}

			buff = new StringBuffer();
			if ((!getAttributeValue(next, "size", buff))) { 
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			} else {
				entry.setTimestamp(Long.parseLong(buff.toString()));
			}

			buff = new StringBuffer();
			if ((!getAttributeValue(next, "", buff))) {
				LoggingFW.log(10000, this, StringDecoder.decode(""));
			} else {
				entry.setFolder(buff.toString().equals(StringDecoder.decode("")));	
			}

			buff = new StringBuffer();
			if (!getAttributeValue(next, StringDecoder.decode(""), buff)) {
				LoggingFW.log(10000, this, StringDecoder.decode(""));
				entry.setDepth(0);
			} else {
				try {
					entry.setDepth(Integer.parseInt(buff.toString()));
				} catch (Exception e) {
					// Just drop it
				}
			}
			LoggingFW.log(10000, this, StringDecoder.decode("")+entry.toString());
			list.add(entry);
		}
		return list;
	}	
	
	
	/**
	 * Collect and return list of permissions
	 */
	public List<FolderOption> getPermissions() {
		List<FolderOption> list = new ArrayList();

		Node payloadElement = goDeepAndGetElementNode("payload", 4);
		if (payloadElement == null) return list;
		NodeList children = payloadElement.getChildNodes();
		Node next;
		String data;
		for (int i = 0; i < children.getLength(); i++) {
			next = children.item(i);

			// If this is not an element OR there is no data associated to this element; 
			// then skip rest of the steps and continue to the next element.
			if (next.getNodeType() != Node.ELEMENT_NODE || (data = next.getTextContent()) == null || data.length() <= 0) {
				continue;
			}

			FolderOption option = new FolderOption();
			
			option.setName(data);

			StringBuffer buff = new StringBuffer();  

			if (!getAttributeValue(next, "allowRead", buff)) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			} else {
				option.setEnabled(buff.toString().equals(StringDecoder.decode("")));
			}

			buff = new StringBuffer();  
			if (!getAttributeValue(next, "allowWrite", buff)) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			} else {
				option.setActive(buff.toString().equals(StringDecoder.decode("")));
			}

			LoggingFW.log(10000, this, StringDecoder.decode("")+option.toString());
			list.add(option);
		}
		return list;
	}		
	
	
}
