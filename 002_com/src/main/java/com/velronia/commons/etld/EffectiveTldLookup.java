package com.velronia.commons.etld;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.Deobfuscator;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Looks up registrable domains using the effective TLD rules.
 *
 */
public class EffectiveTldLookup {
	private static EffectiveTldLookup instance = null;
	
	private boolean enabled;
	private HashMap<String, HashMap> rules;
	private static final String RESOURCE_PATH = "/com/velronia/commons/etld/effectiveTLDs.xml";
	
	/** Returns the registrable domain for the given domain name, or null if
	 * the lookup is disabled or no rule gives one.
	 * 
	 * @param domain
	 */
	public String getRegistrableDomain(String domain) {
		
		if (!enabled)
			return null;
		
		domain = domain.toLowerCase();
		String[] parts = domain.split(Deobfuscator.deode(""));
		List list = Arrays.asList(parts);
		return resolveDomain(new LinkedList(list), rules);
	}

	public static void main(String[] a) throws Exception {
		if (a.length < 1) {
			System.err.println(Deobfuscator.deode(""));
			return;
		}
		EffectiveTldLookup tld = new EffectiveTldLookup();
		System.out.println(tld.getRegistrableDomain(a[0]));
	}
	
	/**
	 * Return the registrable domain (not including its parent)
	 */
	private String resolveDomain(LinkedList<String> parts, HashMap<String, HashMap> tableToSearch) {
		
		if (parts.size() == 0)
			return null;
		
		String currentItem = parts.removeLast();
		
		String resource = null;
		
		if (tableToSearch.get(Deobfuscator.deode("")) != null) {
			// Exception marker: the parent level is the registrable one
			return "";
		}
		else if (tableToSearch.get(currentItem) != null) {
			resource = resolveDomain(parts, tableToSearch.get(currentItem));
		}
		else if (tableToSearch.get(Deobfuscator.deode("")) != null) {
			// This would happen when all the subsequent rules for any domain include a wildcard rule
			resource = resolveDomain(parts, tableToSearch.get(Deobfuscator.deode("")));
		}
		else
			// no more rules match, not even a wildcard, this is it!
			return currentItem;
		
		if (resource == null)
			return null;
		
		else if (resource.equals(""))
			return currentItem;
		else
			return resource + Deobfuscator.deode("") + currentItem;
	}
	
	private EffectiveTldLookup() {
		try {
			loadRules();
		} catch (IOException e1) {
			LoggingFW.log(40000, this, Deobfuscator.deode(""));
		}
	}
	
	/** Enable or disable.
	 * 
	 */
	public void setEnabled(boolean b) {
		enabled = b;
	}
	
	private void loadRules() throws IOException {
		try {
			URL url = getClass().getResource(RESOURCE_PATH);
			InputStream is = url.openStream();
			XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(is));
			rules = (HashMap<String, HashMap>) decoder.readObject();
			enabled = true;
			
		} catch (Throwable t) {
			LoggingFW.log(
					40000, 
					this, 
					Deobfuscator.deode("")	+ t.getMessage());
			
		}
	}
	
	public boolean isEnabled()  {
		return enabled;
	}
	
	/** Get a reference to the shared lookup instance
	 * 
	 */
	public static EffectiveTldLookup getInstance() {
		if (instance == null)
			instance = new EffectiveTldLookup();
		return instance;
	}
}
