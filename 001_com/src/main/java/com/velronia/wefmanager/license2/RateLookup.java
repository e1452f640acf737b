package com.velronia.wefmanager.license2;

import com.velronia.common.config.AbstractConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.common.util.FileUtil;
import com.velronia.wefmanager.branding.StatusText;
import com.velronia.commons.exception.VelroniaException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RateLookup extends AbstractConfig {
	
	private String dataPath;

	public static void main(String[] args) {
		RateLookup lookup = new RateLookup();
		
		System.out.println(unnamed.D.k("") + FileUtil.formatNumber(lookup.getRate(28, 1)));
		System.out.println(unnamed.D.k("") + FileUtil.formatNumber(lookup.getRate(33, 1)));
		System.out.println(unnamed.D.k("") + FileUtil.formatNumber(lookup.getRate(34, 1)));
	}

	public double getRate(int termId, int serverQuantity) {
		double maxPrice = -1;
		try {
			if (dataPath == null) {
				dataPath = FileUtil.resolvePath(StatusText.getInstance().toDisplayText(false)
						+ unnamed.D.k(""));
			}
			load(FileUtil.readFile(dataPath));
			
			Node primary = findNode(unnamed.D.k(""), 2);
			
			if (primary == null) {
				return maxPrice;
			}
			
			final int MAX_ITERATION = 10000; // Guards against an endless sibling chain
			
			int counter = 0;
			
			while (true) {
				if (counter >= MAX_ITERATION) {
					break;
				}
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
		} catch (VelroniaException ex) {
			LoggingFW.log(30000, this, unnamed.D.k(""));
		}
		return maxPrice;
	}

}
