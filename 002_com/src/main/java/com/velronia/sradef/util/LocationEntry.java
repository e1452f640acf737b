/*
 * Cache record for one resolved IP location, found by its IP address through getName;
 * toDisplayString gives the city, region and country text, while getValue prefixes the address and
 * a decoded string.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.TextSource;

import unnamed.StringDecoder;

class LocationEntry implements TextSource {

	final GeoIpResolver owner;
	String country;
	String ipAddress;
	String region;
	String city;
	
	@Override
	public String getName() {
		return ipAddress;
	}

	public String toDisplayString() {
		// String.valueOf prints a null city as "null", and StringBuilder.append does the same for
		// a null region or country.
		return new StringBuilder(String.valueOf(city)).append(", ").append(region).append(", ").append(country).toString();
	}
	
	LocationEntry (GeoIpResolver owner, String ipAddress, String country, String region, String city) {
		this.owner = owner;
		this.ipAddress = ipAddress;
		// Each location part goes through FileUtil2.normalize once here, so both output methods
		// use the stored normalized text.
		this.country = FileUtil2.normalize(country);
		this.region = FileUtil2.normalize(region);
		this.city = FileUtil2.normalize(city);
	}
	

	@Override
	public String getValue() {
		return new StringBuilder(String.valueOf(ipAddress)).append(StringDecoder.decode("")).append(city).append(", ").append(region).append(", ").append(country).toString();
	}
}
