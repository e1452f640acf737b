package com.velronia.sradef.handlers;

import com.velronia.sradef.backup.ResourceCache;
import com.velronia.sradef.backup.SiteManager;
import com.velronia.sradef.backup.TypeEntry;
import com.velronia.sradef.backup.TypeRegistry;
import com.velronia.sradef.servlet.base.BaseServeHandler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

public class TypeCountAction extends BaseServeHandler {

	private Hashtable<String, String> formatCounts(Hashtable<String, Integer> typeHash) {
		Hashtable table = new Hashtable(typeHash.size());
		for (Enumeration keys = typeHash.keys(); keys.hasMoreElements();) {
			String name = (String) keys.nextElement();
			String value = 
				StringDecoder.decode("") 
				+ typeHash.get(name).toString()
				+ StringDecoder.decode("")
				+ ResourceCache.getInstance().lookup(name);
			
			table.put(name, value);
		}
		return table;
	}

	@Override
	public boolean handleRequest() {
		String userName = SiteManager.getInstance().readHeaderFor(request);
		List list = TypeRegistry.getInstance().listTypes(userName);

		int i;
		Hashtable countHash =  new Hashtable(23);
		for (i=0; i<list.size(); i++) {
			Integer in = (Integer) countHash.get(((TypeEntry) list.get(i)).typeName);
			if (in == null)
				in = new Integer(1);
			else
				in = new Integer(in.intValue() + 1);

			countHash.put(((TypeEntry) list.get(i)).typeName, in);

		}

		request.setAttribute(StringDecoder.decode(""), 
				(userName == null || (userName != null && userName.length() == 0) 
						? StringDecoder.decode("")
						: ""));
		request.setAttribute(StringDecoder.decode(""), list);
		request.setAttribute(StringDecoder.decode(""), formatCounts(countHash));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		redirectTo(StringDecoder.decode(""));

		return true;
	}

}
