package com.velronia.auth2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.util.NetworkUtils;
import com.velronia.commons.util.dns.IpAddressUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Class that works as a set of strings while also providing the convenience of adding,
 * removing, converting to list, matching incoming strings against the list, etc,.
 */

public class StringList {
	protected Set<String> items;
	
	public StringList() {
		items = new HashSet<String>();
	}
	
	/**
	 * Removes the given string from the list and returns the status.
	 * 
	 * @param str
	 * @return true successfully removed. Otherwise false.
	 */
	public boolean removeItem(String str) {
		if (items == null)
			return false;
		return items.remove(str);
	}
	
	/**
	 * Returns a new sorted list populated with the items of this list.
	 * @return List
	 */
	public List<String> toSortedList() {
		List<String> ret = new ArrayList<String>();
		if (items != null) {
			ret.addAll(items);
			Collections.sort(ret);
		}
		return ret;
	}
	
	/**
	 * Checks whether the given address is local or matches an entry in this list.
	 * @param ip
	 * @return true if it matches or the list is empty. Otherwise false.
	 */
	public boolean matches(String ip) {
		
		// local addresses always match
		if (NetworkUtils.isLocalHost(ip))
			return true;

		if (items == null || items.size() == 0)  // if the list is empty, don't take the context any farther
			return true;
		
		for (String entry: items) {
			if (IpAddressUtil.matchesAddress(ip, entry))
				return true;
		}
		return false;
	}
	
	/**
	 * Adds an item to the list
	 * @param item
	 * @return the status.
	 */
	public boolean addItem(String item) {
		if (items==null)
			items = new HashSet<String>();
		return items.add(item);
	}
	
	/**
	 * Adds a delimited list to the list.
	 * @param delimited
	 * @return true if the list is not empty afterwards.
	 */
	public boolean addDelimited(String delimited) {
		if (delimited ==null || delimited.isEmpty())
			return false;

		List<String> aliases = FileUtil2.splitToList(delimited, StringDecoder.decode(""));
		items.addAll(aliases);
		if (items.size() > 0)
			return true;
		return false;
	}
	
	/**
	 * The opposite of addDelimited(). Returns the sorted items as a delimited string.
	 */
	public String toDelimitedString() {
		return FileUtil2.join(toSortedList(), StringDecoder.decode(""));
	}
	
	
}
