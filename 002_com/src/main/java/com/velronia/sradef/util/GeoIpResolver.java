package com.velronia.sradef.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.NamedBucket;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;

import unnamed.StringDecoder;

public class GeoIpResolver {
	
	
	private NamedBucket cache;
	
	/**
	 * Resolve the location of an IP address
	 * @return	City, region and country of the address, "Unknown" if it cannot be found, or an empty string on error
	 */
	public String resolveLocation(String ipAddress) {

		LocationEntry le = (LocationEntry) cache.findByName(ipAddress);
		if (le != null) {
			return le.toDisplayString();
		}

		String service = new StringBuilder(StringDecoder.decode("")).append(ipAddress).toString();

		try {
			// Fetch the location data
			String xml = FileUtil2.fetchUrl(service);
			
			if (xml == null || xml.isEmpty()) {
				return "Unknown";
			}
			
			// Parse the XML
			XmlConfig ec = new XmlConfig(xml);			
			if (ec.isLoaded()) {
				le = new LocationEntry (this, ipAddress, ec.getNodeValue("country"), ec.getNodeValue(StringDecoder.decode("")), ec.getNodeValue("city"));
				this.cache.add(le);
				return le.toDisplayString();
			}
			else {
				return "Unknown";
			}
		} 
		catch (VelroniaException e) {
			LoggingFW.log(30000, this, e.getMessage());
		} 
		return "";
	}
	
	
	
	
	
	
	private static GeoIpResolver instance = null;
	public static GeoIpResolver getInstance() {
		if (instance == null) {
			instance = new GeoIpResolver();
		}
		return instance;
	}
	
	private GeoIpResolver () {
		try {
			this.cache = new NamedBucket(StringDecoder.decode(""), 200);
		} 
		catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}
	
	
}
