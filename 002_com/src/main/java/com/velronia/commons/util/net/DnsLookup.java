package com.velronia.commons.util.net;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

import unnamed.StringDecoder;

/**
 * Leaverages the DNSJAVA library.
 */
public class DnsLookup {
	
	private static DnsLookup instance = null;
	
	private int probeState = 0; // 1 = NOT Available. 2 = Available
	
	
	public static DnsLookup getInstance() {
		if ( instance == null ) {
			instance = new DnsLookup();
		}
		return instance;
	}
	
	
	public boolean isAvailable () {
		// Simple class check
		if ( probeState == 1) {
			return false;
		} else if ( probeState == 2) {
			return true;
		}
		
		try {
			Class lookup = Class.forName(StringDecoder.decode(""));
			lookup.getConstructor(String.class, int.class);

			probeState = 2;
			return true;

		} catch (Throwable e) {
			probeState = 1;
			return false;
		}
	}


	private DnsLookup () {
		
	}

	/**
	 * Returns the first address record of a host, "" if it has none.
	 */
	public String lookupValue(String nameServer, String host) {
		List<String> values = lookup(nameServer, host, "A");
		return values.isEmpty() ? "" : values.get(0);
	}

	/**
	 * Should never return null.
	 */
	public List<String> lookup(String nameServer, String domain, String type) {
		
		List list = new ArrayList ();
				
		if ( domain == null ) {
			return list;
		}
		
		if ( domain.equalsIgnoreCase(StringDecoder.decode(""))) {
			list.add(StringDecoder.decode(""));
			return list;
		}
		
		try {
			
			if ( nameServer != null  && nameServer.trim().length() > 0) {
				System.setProperty ( StringDecoder.decode(""), nameServer);
			}
			
			int lookupType = Type.value(type);
		    Record [] records = new Lookup(domain, lookupType).run();
		    if ( records == null) {
		    	list.add("");
		    	return list;
		    }
		    for (int i = 0; i < records.length; i++) {
		      Record record = records[i];
		      if (record instanceof MXRecord) {
		        MXRecord mx = (MXRecord) record;
		        list.add(new StringBuilder(String.valueOf( mx.getPriority() )).append( StringDecoder.decode("")).append( mx.getTarget()).toString());
		      } else if (record instanceof PTRRecord) {
		        PTRRecord ptr = (PTRRecord) record;
		        list.add(ptr.getTarget().toString());
		      } else if (record instanceof CNAMERecord) {
		    	  CNAMERecord cname = (CNAMERecord) record;
		    	  list.add(cname.getTarget().toString());
		      } else if ( record instanceof ARecord) {
		    	  ARecord a = (ARecord) record;
		    	  list.add(a.getAddress().getHostAddress());
		      } else if ( record instanceof AAAARecord) {
		    	  AAAARecord a = (AAAARecord) record;
		    	  list.add(a.getAddress().getHostAddress());
		      }else if ( record instanceof TXTRecord) {
		    	  TXTRecord txt = (TXTRecord) record;
		    	  for ( Iterator it = txt.getStrings().iterator(); it.hasNext();) {
		    		  list.add(it.next().toString());
		    	  }
		      } else if ( record instanceof NSRecord) {
		    	  NSRecord ns = (NSRecord) record;
		    	  list.add(ns.getTarget().toString());
		      } else {
		        list.add(record.getName().toString());
		      } 
		    }
		} catch ( Throwable e) {
			list.add("");
			return list;
		}		
		return list;
	}
	
}
