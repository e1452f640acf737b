/*
 * Keeps the list of extra directory login configurations in an XML file under the server home
 * directory. loadEntries clears the in-memory list and refills it from the file, one entry per
 * element, and returns an empty list when the file is missing or unreadable. addEntry appends to
 * that same list and rewrites the whole file from it. Calling loadEntries first therefore keeps
 * the existing entries from being dropped.
 */
package com.velronia.wefmanager.license2;

import com.velronia.common.config.AbstractConfig;
import com.velronia.logging.Logger2;
import com.velronia.sradef.config.ServerConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class AdditionalAdConfig extends AbstractConfig {
	/**
	 * <table>
	 * 		<tr>
	 * 			<td>adDomain</td>
	 * 			<td>Active Directory Domain name</td>
	 * 		</tr>
	 * 		<tr>
	 * 			<td>adHost</td>
	 * 			<td>The domain controller that hosts Active Directory</td>
	 * 		</tr>
	 * 		<tr>
	 * 			<td>memberOf</td>
	 * 			<td>The DN of the Active Directory security group</td>
	 * 		</tr>
	 * </table>
	 * 		
	 */
	List<AdConfigEntry> entries = new ArrayList<AdConfigEntry>();
	
	private static final String MEMBER_OF_ATTR = "memberOf";
	private static final String UO_FILTER_ATTR = "uofilter";
	private static final String USER_NAME_ATTR = "unattr";
	private static final String BASE_DN_ATTR = "baseDN";
	private static final String AD_HOST_ATTR = "adHost";
	private static final String RDN_ATTR = "rdnattr";
	private static final String AD_DOMAIN_ATTR = "adDomain";
	private static final String LDAP_TYPE_ATTR = "ldapType";
	
	private static final String LOG_SOURCE = "AdditionalAD";
	
	
	private static final String CONFIG_FILE_NAME = "AdditionalAD.xml";
	
	/**
	 * The path is resolved from the server home directory on each call, so configExists reflects
	 * whether the file is present at that moment.
	 */
	static File configFile() {
		return new File (ServerConfig.getInstance().getHomeDirPath(), CONFIG_FILE_NAME);
	}
	
	public void addEntry(AdConfigEntry ce) {
		entries.add(ce);
		saveEntries();
	}
	
	public static boolean configExists() {
		return configFile().exists();
	}
	
	/**
	 * Clears and returns the same list object held by this instance, so a later call also empties
	 * a list a caller is still holding.
	 */
	public List<AdConfigEntry> loadEntries() {
		entries.clear();
		if (!configExists() || !canRead(configFile())) {
			return entries;
		}
		
		// Only element children become entries; text and comment nodes between them are skipped. A
		// missing child element leaves whatever getChildText returns in that field.
		NodeList nl = getRootElement(StringDecoder.decode(""), 2).getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				AdConfigEntry ce = new AdConfigEntry();
				ce.domain = getChildText(node, AD_DOMAIN_ATTR);
				ce.host = getChildText(node, AD_HOST_ATTR);
				ce.baseDn = getChildText(node, BASE_DN_ATTR);
				ce.memberOf = getChildText(node, MEMBER_OF_ATTR);
				ce.ldapType = getChildText(node, LDAP_TYPE_ATTR);
				ce.uoFilter = getChildText(node, UO_FILTER_ATTR);
				ce.userNameAttr = getChildText(node, USER_NAME_ATTR);
				ce.rdnAttr = getChildText(node, RDN_ATTR);
				entries.add(ce);
				
				Logger2.log(10000, LOG_SOURCE, new StringBuilder(StringDecoder.decode("")).append(ce.toString()).toString());
			}
			
		}
		
		return entries;
	}
	
	
	/**
	 * Builds a new document with a root, one wrapper element and one element per entry, then
	 * overwrites the file. A null memberOf is written as an empty value. Only domain, host, base
	 * DN and memberOf are written, so an entry's LDAP type and attribute fields are not saved.
	 */
	private void saveEntries() {
		document = newDocument();
		Node root = document.createElement(StringDecoder.decode(""));
		document.appendChild(root);
		Node x = document.createElement(StringDecoder.decode(""));
		for (int i=0; i<entries.size(); i++) {
			Element is = document.createElement(StringDecoder.decode(""));
			setChildText(is, AD_DOMAIN_ATTR, entries.get(i).domain);
			setChildText(is, AD_HOST_ATTR, entries.get(i).host);
			setChildText(is, BASE_DN_ATTR, entries.get(i).baseDn);
			setChildText(is, MEMBER_OF_ATTR, entries.get(i).memberOf == null ? "" : entries.get(i).memberOf);
			x.appendChild(is);
		}
		root.appendChild(x);
		
		saveDocument(configFile());
	}
}
