package com.velronia.wefmanager.antivirus;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface AvProvider {
	String getName();
	/**
	 * A unique type value. 
	 * 
	 * @return int
	 */
	int getType();
	boolean isEnabled();
	/**
	 * Scans the given file against the provider
	 * 
	 * @param file -- File to scan
	 * @return ScanResult -- instance of result result. Null if the provider does not scan the file.
	 */
	ScanResult scan (File file);
	void saveConfig (Document doc, Element node, String elementName);
}
