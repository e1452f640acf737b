/*
 * Saves a string map to a file as an XML document, a SavedMap root holding a Data element with one
 * entry per key, and loads such a file back into a map the caller supplies. save builds a new
 * document on each call and replaces the inherited document field. load reads the file into that
 * same field and then searches it for the Data element.
 */
package com.velronia.common.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MapStore extends AbstractConfig {
	private final static String ROOT_ELEMENT = "SavedMap";
	private final static String DATA_ELEMENT = "Data";
	
	public boolean save(File file, Map<String, String> map) {
		this.document = createDocument();
		Element e = (Element) document.createElement(ROOT_ELEMENT);
		Element eData = document.createElement(DATA_ELEMENT);
		e.appendChild(eData);
		
		// Collect the map's entries
		Iterator<String> it = map.keySet().iterator();
		List<ConfigEntry> list = new ArrayList<ConfigEntry>();
		while(it.hasNext()) {
			String key = it.next();
			String value = map.get(key);
			list.add(new ConfigEntry(key, value, false));
		}

		// The built entries are appended under eData, so the Data element is complete before the
		// root is attached to the document.
		eData.appendChild(buildEntries(eData, list));
		document.appendChild(e);
		
		return writeFile(file);
	}
	
	public void load(File file, Map<String, String> map) {
		boolean b = readFile(file);
		if(!b) {
			// If the file cannot be read, the caller's map is left unchanged.
			return;
		}
		
		Node nodes = findChild(document, DATA_ELEMENT, 2);
		if(nodes == null) {
			return;
		}
		
		List<ConfigEntry> list = readEntries(nodes);
		Iterator<ConfigEntry> it = list.iterator();
		while(it.hasNext()) {
			ConfigEntry entry = it.next();
			// put overwrites keys already in the map, and keys absent from the file are kept.
			map.put(entry.getKey(), entry.getValue());
		}
	}
}
