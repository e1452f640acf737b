/*
 * Counts how many registry entries for the current site share each IP address, then publishes the
 * entries and per-address summaries to a JSP. handle builds the count table. formatCounts turns
 * each count into text joined with a location resolved for that address.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.GeoIpResolver;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.WhoIsOnRegistry;
import com.velronia.sradef.util.WhoIsOnRegistry.WhoIsOnEntry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

public class TypeCountAction extends RequestHelper {

	private Hashtable<String, String> formatCounts(Hashtable<String, Integer> typeHash) {
		// Every input key gets its own entry, so the output has the same keys as the input. The
		// table is sized to the input to avoid rehashing.
		Hashtable table = new Hashtable(typeHash.size());
		for (Enumeration keys = typeHash.keys(); keys.hasMoreElements();) {
			String name = (String) keys.nextElement();
			String value = 
				StringDecoder.decode("") 
				+ typeHash.get(name).toString()
				+ StringDecoder.decode("")
				+ GeoIpResolver.getInstance().resolveLocation(name);
			
			table.put(name, value);
		}
		return table;
	}

	@Override
	public boolean handle() {
		String userName = SiteManager.getInstance().getSiteName(request);
		List list = WhoIsOnRegistry.getInstance().getEntriesFor(userName);

		int i;
		Hashtable countHash =  new Hashtable(23);
		// Occurrences are tallied per IP: entries with addresses A, A and B give A mapped to 2 and
		// B mapped to 1.
		for (i=0; i<list.size(); i++) {
			Integer in = (Integer) countHash.get(((WhoIsOnEntry) list.get(i)).ip);
			if (in == null)
				in = new Integer(1);
			else
				in = new Integer(in.intValue() + 1);

			countHash.put(((WhoIsOnEntry) list.get(i)).ip, in);

		}

		// The value depends only on whether the site name is null or empty. Any other name gives
		// an empty string.
		request.setAttribute(StringDecoder.decode(""), 
				(userName == null || (userName != null && userName.length() == 0) 
						? StringDecoder.decode("")
						: ""));
		request.setAttribute(StringDecoder.decode(""), list);
		request.setAttribute(StringDecoder.decode(""), formatCounts(countHash));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));

		return true;
	}

}
