/*
 * Looks up one price by term id and server quantity in an XML price list that is fetched from a
 * URL on every call. The URL is built once, from the vendor.url system property or else
 * ResourceDirector's vendor host, and is then reused from dataPath. Each call parses the document
 * into the inherited XmlConfigDocument state, then walks the sibling entries from the node it
 * finds until one has the requested pair.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfigDocument;
import com.velronia.wefmanager.bean.ResourceDirector;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Prices of the vendor's products, read from the price list the vendor publishes (setting "vendor.url" points elsewhere).
 */
public class PriceList extends XmlConfigDocument {
	
	private String dataPath;

	public static void main(String[] args) {
		PriceList lookup = new PriceList();
		
		System.out.println(unnamed.D.k("") + FileUtil2.formatNumber(lookup.getPrice(28, 1)));
		System.out.println(unnamed.D.k("") + FileUtil2.formatNumber(lookup.getPrice(33, 1)));
		System.out.println(unnamed.D.k("") + FileUtil2.formatNumber(lookup.getPrice(34, 1)));
	}

	public double getPrice(int termId, int serverQuantity) {
		// -1 is the answer when nothing matches, when the list node is missing and when the
		// download fails.
		double maxPrice = -1;
		if (dataPath == null) {
			dataPath = System.getProperty("vendor.url", ResourceDirector.getInstance().getVendorUrlHost(false))
					+ unnamed.D.k("");
		}
		try (InputStream in = new URL(dataPath).openStream()) {
			readConfig(in);
			
			Node primary = goDeepAndGetElementNode(unnamed.D.k(""), 2);
			
			if (primary == null) {
				return maxPrice;
			}
			
			final int MAX_ITERATION = 10000; // Guards against an endless sibling chain
			
			int counter = 0;
			
			while (true) {
				if (counter >= MAX_ITERATION) {
					break;
				}
				// Text nodes between entries are skipped, an entry whose numbers do not parse is
				// skipped by the catch below, and the first entry that matches both term and
				// quantity wins.
				if (primary.getNodeType() == Node.ELEMENT_NODE) {
					try {
						final int iTermId = Integer.parseInt(((Element) primary).getAttribute(unnamed.D.k("")));
						final int iQuantity = Integer.parseInt(((Element) primary).getAttribute(unnamed.D.k("")));
						final double dPrice = Double.parseDouble(((Element) primary).getAttribute(unnamed.D.k("")));
						
						if (iTermId == termId && iQuantity == serverQuantity) {
							maxPrice = dPrice;
							break;
						}
					} catch (Exception ex) {
						// Skip malformed entries
					}
				}
				Node ns = primary.getNextSibling();
				if (ns == null) {
					break;
				}
				primary = ns;
				counter++;
			}
		} catch (IOException ex) {
			LoggingFW.log(30000, this, unnamed.D.k(""));
		}
		return maxPrice;
	}

}
