/*
 * Contract for an antivirus engine that scans one file and writes its own settings into an XML
 * document.
 */
package com.velronia.wefmanager.antivirus;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <h1>Scanner</h1>
 * <p>Defines the mechanism to invoke an Anti Virus scanner.</p>
 */
public interface Scanner {

	ScanResult scan(File file);
	String getName();
	boolean isEnabled();

		public int getScannerType();
		public void saveConfig(Document doc, Element elContainer, String elementName);



}
