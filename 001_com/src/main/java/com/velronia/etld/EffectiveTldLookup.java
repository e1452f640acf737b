package com.velronia.etld;

import com.velronia.logging.Logger2;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Creates a registrable domain name for any domain name in the given domain name string. The
 * creation of the domain names is based on the list of effective top level domain names.
 */
public class EffectiveTldLookup {
	private static EffectiveTldLookup instance = null;
	private static final String resourcePath = "/com/velronia/commons/etld/effectiveTLDs.xml";
	private boolean loaded;
	private HashMap<String, HashMap> rules;
	
	private void load() throws IOException {
		try {
			URL url = getClass().getResource(resourcePath);
			InputStream in = url.openStream();
			XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(in));
			rules = (HashMap<String, HashMap>) decoder.readObject();
			loaded = true;
		} catch (Throwable e) {
			Logger2.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}	
	}
	
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println(StringDecoder.decode(""));
			return;
		}
		EffectiveTldLookup lookup = new EffectiveTldLookup();
		System.out.println(lookup.getRegistrableDomain(args[0]));
	}

	/**
	 * @param domainList
	 * @param hashMap
	 * @return the registrable domain name
	 */
	private String findDomain(LinkedList<String> domainList, HashMap<String, HashMap> hashMap) {

		if (domainList.size() == 0) {
			return null;
		}

		String term = domainList.removeLast();
		String childValue = null;
		if (hashMap.get(StringDecoder.decode("")) != null) {
			return "";
		} else if (hashMap.get(term) != null) {
			childValue = findDomain(domainList, hashMap.get(term));
		} else if (hashMap.get(StringDecoder.decode("")) != null) {
			childValue = findDomain(domainList, hashMap.get(StringDecoder.decode("")));
		} else {
			return term;
		}

		if (childValue == null) {
			return null;
		} else if (childValue.equals("")) {
			return term;
		} else {
			return childValue + StringDecoder.decode("") + term;
		}
	}

	/**
	 * @return the loaded
	 */
	public boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * @param loaded the new loaded value
	 */
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	/**
	 * @param orignalDomainName The string representation of domain name
	 * @return the registrable domain name
	 */
	public String getRegistrableDomain(String orignalDomainName) {
		if (!loaded) {
			return null;
		}
		// lowercase all text
		orignalDomainName = orignalDomainName.toLowerCase();

		String [] domainArray = orignalDomainName.split(StringDecoder.decode(""));

		List<String> domainArrayList = Arrays.asList(domainArray);

		LinkedList<String> domainLinkedList = new LinkedList<String>(domainArrayList);
		
		String registrableDomain = findDomain(domainLinkedList, rules);
		return registrableDomain;
	}


	/**
	 * Creates or returns the existing instance of this class.
	 * @return the singleton for this class.
	 */
	public static EffectiveTldLookup getInstance() {
		if (instance == null) {
			instance = new EffectiveTldLookup();
		}
	    return instance;
	}
	
	private EffectiveTldLookup() {
		try {
			load();
		} catch (IOException e) {
			Logger2.log(40000, this, StringDecoder.decode(""));
		}
	}
}
