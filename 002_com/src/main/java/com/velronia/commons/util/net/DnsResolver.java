/*
 * Resolves DNS data for domains and IP addresses through JNDI directory contexts, with an external
 * lookup service and a cache consulted before JNDI. Most lookups go through queryRecords and
 * queryRecordsWithCache, which never throw but return a list of strings in which failures appear
 * as the NOT_FOUND or ERROR_VALUE markers; lookupFirstNonEmpty reduces such a list to one value.
 * The static resolve methods work in two stages: they fetch the domain's records, sort them with
 * COMPARATOR, take the text after a separator as a host name, then look up that host. Instance
 * methods are reached through the singleton that getInstance creates on first use, and reverse
 * lookups build their query names with dnsjava's ReverseMap.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.xbill.DNS.Name;
import org.xbill.DNS.ReverseMap;

import unnamed.StringDecoder;

/**
 * Wrapper on top of the Java JNDI API for DNS lookups.
 */

public class DnsResolver {
	
	/**
	 * Logger name used by the static methods; instance methods pass themselves to LoggingFW
	 * instead.
	 */
	private static final String LOGGER_NAME = "com.velronia.commons.util.net.R";
    /**
     * Marker added to a result list when a query produced no values or raised a NamingException;
     * callers test for it with equals, so it must not be confused with a real record value.
     */
    public static final String NOT_FOUND  = "NOTFOUND"; 
	
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static DnsResolver instance = null;
	/**
	 * System property read by resolveHostAddress; when the domain lookup yields only NOT_FOUND and
	 * this property matches the expected value, the domain itself is then tried as the host name.
	 */
	public static final String USE_A_REC_WHEN_MX_NOTFOUND = "use.ARec.whenMX.notfound";
	
	/**
	 * Cache mode: results are stored with DnsCache.putCanonicalName.
	 */
	private static final int MODE_STORE_TWO = 2;
    /**
     * Marker added to a result list when the JNDI query fails with an exception other than
     * NamingException.
     */
    public static final String ERROR_VALUE  = "ERROR"; 
    /**
     * Comparator used to order the looked up records before they are returned.
     */
	private static RecordComparator COMPARATOR = new RecordComparator();
	/**
	 * Cache mode: each result is appended with DnsCache.addRecord; queryRecordsWithCache compares
	 * against the literal 1 for this mode.
	 */
	private static final int MODE_STORE_ONE = 1;
	/**
	 * Cache mode: results are stored with DnsCache.putAddress.
	 */
	private static final int MODE_STORE_THREE = 3;
	/**
	 * No cache store is chosen; this stays in effect when caching is off or types[0] matches no
	 * branch.
	 */
	private static final int MODE_NONE = 0;
	/**
	 * Returns the DNS server(s) configured in the JNDI environment, or an empty string on error.
	 */
	public static String getDefaultServer() {
		
		Hashtable env = new Hashtable();       
        env.put(StringDecoder.decode(""),  StringDecoder.decode("")); 
		try {
			// The value is read back from the context's own environment and cast to String, so a
			// missing key gives null rather than the empty string.
			return (String) new InitialDirContext(env).getEnvironment().get(StringDecoder.decode(""));
		} catch (NamingException e) {
			// The exception is only logged; control falls through to the empty-string return.
			LoggingFW.log(40000, LOGGER_NAME, e.getMessage(), e); 
		}
		
		return "";
	}
	
	/**
	 * Returns the default servers re-joined with the given separator; a null or blank server
	 * string is returned unchanged.
	 */
	public static String joinDefaultServers(String joinerCharacters) {
		
		String temp = getDefaultServer();
		if (temp == null || temp.trim().length() == 0) {
			return temp;
		}
		
		StringBuffer result = new StringBuffer();
		Tokenizer strs = new Tokenizer(temp, StringDecoder.decode(""));
		for (int i = 0; i < strs.countTokens(); i++) {
			if (i > 0) {
				result.append(joinerCharacters);
			}
			result.append(strs.getToken(i).substring(6));		// Skip the 6-character prefix
		}
		
		return result.toString();
	}
	
	/**
	 * Returns the first usable value found for the domain.
	 */
    public String lookupValue(String host, String domain) {
        
		// The result is therefore a usable value, a marker when nothing usable was found, or ""
		// when the query returned no entries.
		return lookupFirstNonEmpty(host, domain, new String[] {""}); 
    }
    
    /**
     * Returns the reverse DNS name of an IP address. Unless <code>full</code> is set, a known
     * suffix is removed from the result.
     * @throws InvalidInputException in case of invalid IP address syntax
     */
    public static String reverseLookupName(String ipAddress, boolean full) throws InvalidInputException {
    
    	try {
    		// ReverseMap.fromAddress throws UnknownHostException for text that is not a valid IPv4
    		// or IPv6 address; toString(true) leaves out the final dot.
    		Name n = ReverseMap.fromAddress(ipAddress);
    		String result = n.toString(true);
    		if (full) {
    			return result;
    		} else {
        		String temp1 = StringDecoder.decode("");
        		String temp2 = StringDecoder.decode("");
    		
        		// The second decoded suffix is tested before the first, and at most one suffix is
        		// removed.
        		if (result.endsWith(temp2)) return result.substring(0, result.length() - temp2.length());
        		if (result.endsWith(temp1)) return result.substring(0, result.length() - temp1.length());
        		return result;
    		}
    	} catch (UnknownHostException e) {
        	// The message joins the rejected input and the parser's message, so callers see which
        	// address failed.
        	throw new InvalidInputException(ipAddress + StringDecoder.decode("") + e.getMessage()); 
        }
    }

    public String lookupPrimaryValue(String host, String domain) {
        
        String temp = StringDecoder.decode("");	
		// Same reduction as lookupValue, but for the single decoded record type.
		return lookupFirstNonEmpty(host, domain, new String[] {temp}); 
    }
    
    public List<String> lookupAll(String host, String domain) {
    	
		String[] types = {StringDecoder.decode("")}; 
		List<String> result = queryRecords(host, domain, types);
    	// Markers such as NOT_FOUND are sorted along with real values, so the result can be a
    	// single marker.
    	Collections.sort(result, COMPARATOR);    	
    	return result;
    }
    
    public String lookupSecondaryValue(String host, String domain) {
        
        String temp = StringDecoder.decode("");		
		// Same reduction as lookupValue, but for the single decoded record type.
		return lookupFirstNonEmpty(host, domain, new String[] {temp}); 
    }
    
    public String lookupTertiaryValue(String host, String domain) {
        
        String temp = StringDecoder.decode("");		
		// Same reduction as lookupValue; hasRecords uses this lookup as its second check.
		return lookupFirstNonEmpty(host, domain, new String[] {temp}); 
    }
    
    public String findMatchingValue(String host, String domain, String find) {
        
        String temp = StringDecoder.decode("");		
		List values = queryRecords(host, domain, new String[] {temp});	
		// A missing or empty list yields "", and so does a list with no matching entry.
		if (values == null || values.size() == 0) return "";
		for (Iterator it = values.iterator(); it.hasNext(); ) {
			String s = (String) it.next();
			// The first entry containing find wins; a marker such as NOT_FOUND also matches when
			// find is a substring of it.
			if (s.indexOf(find) >= 0) {
				
				// Remove the surrounding quotes
				if (s.startsWith("") && s.endsWith("")) {
					s = FileUtil2.unquote(s, '"', '"', true);			
				}
				return s;
			}
		}
		
		return "";
    }

    public String lookupFallbackValue(String host, String domain) {
        
        String s1 = "";		
        String s2 = StringDecoder.decode("");		
		// Both types go into one query, so values of either type share one list and the first
		// usable one is returned; caching depends only on the first type.
		return lookupFirstNonEmpty(host, domain, new String[] {s1, s2}); 
    }
    
    /**
     * Builds the provider URL for the DNS lookup from the given server list and domain.
    */
    private String buildQueryString(String host, String domain) {
      
		// A null server list leaves only the final entry appended below.
		if (host == null) host = ""; 
		// The server list is split on a decoded delimiter, and each name is trimmed before use.
		StringTokenizer st = new StringTokenizer(host, StringDecoder.decode("")); 
		StringBuffer query = new StringBuffer(64);
		try {
			while (st.hasMoreTokens()) {
				String name = st.nextToken().trim();
				// Each server name becomes one entry that combines that server with the domain.
				query
				      .append(StringDecoder.decode(""))
					  .append(name)
					  .append("")
					  .append(domain)
					  .append(StringDecoder.decode(""));
			}
		} catch (Exception e) { 
			LoggingFW.log(40000, this, StringDecoder.decode("")
					+ host + StringDecoder.decode("") + domain + e.getMessage());
			// On failure any partly built entries are dropped, so only the final entry remains.
			query.setLength(0);
		}
		
		// A final entry is always added so the query never turns up empty
		query.append(StringDecoder.decode(""))
		        .append("")
		        .append("").append(domain);
		
		// For two servers the result holds three entries: one per server plus the final one.
		return query.toString();
    }
    
	/**
	 * Queries the records of the given types for the domain, using the cache.
	 */
    public List<String> queryRecords(String query, String domain, String[] types) {
    	
    	// Always allows the cache; the static resolve methods call queryRecordsWithCache with
    	// caching off instead.
    	return queryRecordsWithCache(query, domain, types, true);
    }
    
    public List<String> queryRecordsWithCache(String query, String domain, String[] types, boolean cache) {
    	
    	// Try the external lookup first
    	List<String> result = new ArrayList<String>(10);
    	// The external lookup is used only when it reports itself available and a system property
    	// equals the expected value.
    	if (DnsLookup.getInstance().isAvailable() && System.getProperty(StringDecoder.decode(""), 
    			 StringDecoder.decode("")).equals(StringDecoder.decode(""))
    			) {
    	
	    	// Each type is looked up separately, and ERROR_VALUE and NOT_FOUND entries are
	    	// dropped, so the external path never passes a marker back.
	    	for (String s : types) {
	    		List externalDnsResult = DnsLookup.getInstance().lookup(query, domain, s);
	    		if (externalDnsResult != null && externalDnsResult.size() > 0) {
	    			for (Iterator it = externalDnsResult.iterator(); it.hasNext(); ) {
	    				String temp = (String) it.next();
	    				if (temp.equals(ERROR_VALUE)) continue; 
	    				if (temp.equals(NOT_FOUND)) continue; 
	    				
	    				result.add(temp);
	    			}
	    		}
	    	}
	    	
	    	// If the external service found nothing usable, execution falls through to the JNDI
	    	// query with the same, still empty, list.
	    	if (result.size() > 0) {
				return result;
			}
    	}
    	
    	// One specific domain is answered with a fixed value, with no query and no caching; domain
    	// must be non-null here or equalsIgnoreCase throws.
    	if (domain.equalsIgnoreCase(StringDecoder.decode(""))) {
    		result.add(StringDecoder.decode(""));
    		return result;
    	}

    	// Determine if the data for the query type being requested already exists in cache
    	int existingMode = MODE_NONE;
    	// Only types[0] decides which cache store is read and filled; any other types are still
    	// queried but never cached.
    	if (types != null && types.length > 0) {
    		// A cache hit returns at once; on a miss, existingMode remembers the store to fill,
    		// and when cache is false every branch is skipped and the mode stays MODE_NONE.
    		if (types[0].equals(StringDecoder.decode("")) && cache) {
    			existingMode = MODE_STORE_ONE;
    			List records = DnsCache.getInstance().getRecords(domain);
				if (records != null) {
					return records;
				}
    		} else if (types[0].equals("") && cache) {
    			existingMode = MODE_STORE_TWO;
    			String temp = DnsCache.getInstance().getCanonicalName(domain);
				if (temp != null) {
					result.add(temp);
					return result;
				}
    		} else if (types[0].equals(StringDecoder.decode("")) && cache) {  
    			existingMode = MODE_STORE_THREE;
    			String temp = DnsCache.getInstance().getAddress(domain);
    			if (temp != null) {
    				result.add(temp);
    				return result;
    			}
    		}
    	}
    	    	
    	try {
    		   String value;
    		   
    		   // A blank server list is replaced by a system property, which defaults to "" and
    		   // then leaves only the final provider entry.
    		   if (query == null || query.trim().length() == 0) { 
    			   query = System.getProperty(StringDecoder.decode(""), ""); 
    		   }
    		   
    		   // The server list is logged before buildQueryString rewrites query.
    		   LoggingFW.log(10000, this, 
    				    StringDecoder.decode("") + query
    				 ); 
    		   query = buildQueryString(query, domain);
    			   
    		   // Create Env table
    		   Hashtable env = new Hashtable();
    		   // The first entry is a fixed key and value pair; the next holds the provider string
    		   // built above.
    		   env.put(StringDecoder.decode(""),  
    				   StringDecoder.decode("")); 
    		   env.put(StringDecoder.decode(""), query);
    		   String parm = System.getProperty(StringDecoder.decode(""));
    		   String parm2 = System.getProperty(StringDecoder.decode(""));
    		   // Optional settings are copied in only when the property is set, because
    		   // Hashtable.put throws on a null value.
    		   if (parm != null) env.put(StringDecoder.decode(""), parm);
    		   if (parm2 != null) env.put(StringDecoder.decode(""), parm2);

    		   DirContext ictx = new InitialDirContext(env);
    		   // The empty name refers to the context itself, so the domain being queried is the
    		   // one named in the provider string.
    		   Attributes attrs = ictx.getAttributes("", types);
    		   
    		   // Every value of every returned attribute is added as its toString form, so a list
    		   // can mix several types.
    		   for (NamingEnumeration e1 = attrs.getAll(); e1.hasMore(); ) {
    		       Attribute attr = (Attribute) e1.next();
    		       for (NamingEnumeration e2 = attr.getAll(); e2.hasMore();) {
    		           value = e2.next().toString();
    		           result.add(value);
    		           
    		           // Each value is written to the store chosen before the query; this runs
    		           // only when the cache was checked and missed.
    		           if (cache) {
    		        	   if (existingMode == 1) {
    		        		   DnsCache.getInstance().addRecord(domain, value);
    		        	   } else if (existingMode == MODE_STORE_TWO) {
    		        		   DnsCache.getInstance().putCanonicalName(domain, value);
    		        	   } else if (existingMode == MODE_STORE_THREE) {
    		        		   DnsCache.getInstance().putAddress(domain, value);
    		        	   }
    		           }
    		   }
    		 }
    		   
    		 // An empty answer becomes a single NOT_FOUND, so callers can tell "queried, nothing
    		 // found" from an empty list.
    		 if (result.size() == 0) {
    			 result.add(NOT_FOUND);
    		 }
    		   
    	}catch (NamingException e) {
    		// Values collected before the exception are kept, and the marker is appended after
    		// them.
    		result.add(NOT_FOUND);
    	} catch(Exception e) {
    		LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString()); 
    		// The list may end up holding real values followed by ERROR_VALUE.
    		result.add(ERROR_VALUE);
    	}

		return result;
    }
    
     /**
     * Returns the first value that is neither an error nor a not-found marker; otherwise the
     * last value seen, or an empty string when nothing was returned.
     */
    public String lookupFirstNonEmpty(String host, String domain, String[] types) {
     	
    	// Example: ["NOTFOUND"] gives "NOTFOUND", ["ERROR", "a"] gives "a", and an empty list
    	// gives "".
    	List records = queryRecords(host, domain, types);
    	if (records == null || records.size() == 0) return "";
    	
    	String result = "";
    	for (int i = 0; i < records.size(); i++) {
    		String temp = (String) records.get(i);
    		if (!temp.equals(NOT_FOUND) && !temp.equals(ERROR_VALUE)) {
    			return temp;
    		}
    		
    		// Remembers the last marker seen, so a list of markers only returns its final entry.
    		result = temp;
    	}

    	return result;
    }
    
    public String lookupRecordValue(String host, String domain) {
        
		// Single decoded type, reduced the same way as lookupValue.
		return lookupFirstNonEmpty(host, domain, new String[] {StringDecoder.decode("")}); 
    }
    
    /**
     * Returns the first value whose lower-case form starts with a known prefix, or an empty string.
     */
    public String findValueByPrefix(String host, String domain) {
        
		List values = queryRecords(host, domain, new String[] {StringDecoder.decode("")});
		if (values == null || values.size() == 0) return "";
		for (int i = 0; i < values.size(); i++) {
			String s = (String) values.get(i);
			// Only the value is lower-cased, so the decoded prefix matches only if it is itself
			// written in lower case.
			if (s.toLowerCase().startsWith(StringDecoder.decode(""))) {
				return s;
			}
		}
		
		return "";
    }
    
    /**
     * Returns true if either of two record lookups produces a usable value for the domain.
     */
    public boolean hasRecords(String domain) {
    	
    	// A null or empty domain returns false before any query is made.
    	if (domain == null || domain.isEmpty()) return false;
    	
    	// The null host makes queryRecordsWithCache use the server list from the system property.
    	String value = lookupValue(null, domain);
    	if (value != null && !value.isEmpty() && !value.equals(ERROR_VALUE) && !value.equals(NOT_FOUND)) {
    		return true;
    	}
    	
    	// The second lookup runs only when the first gave nothing usable.
    	value = lookupTertiaryValue(null, domain);
    	if (value != null && !value.isEmpty() && !value.equals(ERROR_VALUE) && !value.equals(NOT_FOUND)) {
    		return true;
    	}
    	
    	return false;
    }
    
	/**
	 * Command-line entry point that prints the default servers joined by a decoded separator.
	 */
	public static void main(String arg[]) {

		System.out.println(DnsResolver.joinDefaultServers(StringDecoder.decode(""))); 
		
		if (System.currentTimeMillis() > 0) {
			return;
		}

		System.out.println(StringDecoder.decode("")); 
		System.out.println(DnsResolver.reverseLookup(StringDecoder.decode(""))); 
		System.out.println(StringDecoder.decode("")); 
		System.out.println(StringDecoder.decode("") 
				+ DnsResolver.getDefaultServer());

		// Resolve host address
		String host =  DnsResolver.resolveHostAddress("", StringDecoder.decode(""));
		System.out.println( StringDecoder.decode("") + host);

		// Resolve DNS records
		List<DnsRecord> records = DnsResolver.resolveRecords("", StringDecoder.decode("")); 
		System.out.println(StringDecoder.decode(""));
		for (int i = 0; i < records.size(); i++) {
			System.out.println(records.get(i).toString());
		}
			
		// Resolve more DNS records
		String temp = StringDecoder.decode("");
		while (!(temp = 
				 FileUtil2.nextValue(StringDecoder.decode(""), temp))
				 .equals(StringDecoder.decode(""))
			) {
			
			List<DnsRecord> records2 = DnsResolver.resolveRecords("", temp);
			for (int i = 0; i < records2.size(); i++) {
				DnsRecord dr =  records2.get(i);
				System.out.println(StringDecoder.decode("") + (i + 1) + StringDecoder.decode("") + records2.size() + 
						StringDecoder.decode("") + temp);
				System.out.println(StringDecoder.decode("") + dr.getDomain());
				System.out.println(StringDecoder.decode("") + dr.getHost());
				System.out.println(StringDecoder.decode("") + dr.getAddress());
				System.out.println(StringDecoder.decode("") + dr.getPriority());
			}											
		}
	} 
	
	/**
	 * Returns true if a lookup on the reversed address yields a value with the expected prefix,
	 * false otherwise or on any error.
	 */
	public boolean isResolvable(String ipAddress) {
		
		// A null address returns false without any query.
		if (ipAddress == null) return false;
		
		try {
			// The shortened reverse name plus a decoded suffix forms the name that is looked up.
			String name = reverseAddress(ipAddress) + StringDecoder.decode(""); 
			name = getInstance().lookupValue("", name);
			if (name != null && name.startsWith(StringDecoder.decode(""))) 	return true;
			return false;
			
		} catch (Throwable e) {
			return false;
		}
	}
	
	/**
	 * Returns the addresses of the hosts listed for the domain, in the order of the sorted records.
	 * An empty entry is added for each unusable record.
	 */
	public static List<String> resolveHostAddresses(String host, String domain) {
		
		List<String> result = new ArrayList<String>(10);
		
		// A non-empty answer from LocalDnsResolver is returned alone and skips DNS; resolve must
		// not return null here.
		String temp1 = LocalDnsResolver.getInstance().resolve(domain);
		if (temp1.length() > 0) {
			result.add(temp1);
			return result;
		}
		
		String[] tempAry = {StringDecoder.decode("")}; 
		// Caching is off, so every call queries again.
		List<String> l1 = getInstance().queryRecordsWithCache(host, domain, tempAry, false);
		if (COMPARATOR == null) COMPARATOR = new RecordComparator();
		Collections.sort(l1, COMPARATOR);
		
		for (int i = 0; i < l1.size(); i++) {
			LoggingFW.log(10000, LOGGER_NAME, l1.get(i).toString());
		}
		
		for (int i = 0; i < l1.size(); i++) {
			String id = l1.get(i);
			// An unusable record adds one "" while a usable one can add zero or more addresses, so
			// indexes in result do not line up with l1.
			if (id == null || id.length() == 0 || id.equals(ERROR_VALUE) || id.equals(NOT_FOUND)) {
				result.add("");
				continue;
			}
			
			// The host name is the text after the first decoded separator; when the separator is
			// absent, indexOf gives -1 and the whole record is used.
			String hostname = id.substring(id.indexOf(StringDecoder.decode("")) + 1, id.length());
			String[] hostAry = {""};
			List<String> l2 = getInstance().queryRecordsWithCache(host, hostname, hostAry, false);
			for (int j = 0; j < l2.size(); j++) {
				String ns = l2.get(j);
				// Markers and empty answers for the host are left out, so a host without an
				// address adds nothing.
				if (ns != null && ns.length() != 0 && !ns.equals(ERROR_VALUE) && !ns.equals(NOT_FOUND)) {
					result.add(ns);
				}
			}
		}
		
		return result;
	}
	
	private DnsResolver() {
		// Singleton - Do Not Instantiate
	}
	
	/**
	 * Creates the single instance on first use; every later call returns that same object.
	 */
	public static DnsResolver getInstance() {
		if (instance == null) {
			instance = new DnsResolver();
		}
		return instance;
	}
	
	/**
	 * Returns the shortened reverse name of an address; any failure is rethrown as InvalidInputException.
	 */
	public static String reverseAddress(String ipAddress) throws InvalidInputException {
		
		try {
			// Always asks for the shortened form, so a known suffix is removed.
			return reverseLookupName(ipAddress, false);
		} catch (Throwable e) {
			// Any failure, not only invalid syntax, becomes InvalidInputException carrying the
			// original message.
			throw new InvalidInputException(e.getMessage());
		}
	}

	/**
	 * Returns the address of the first resolvable host listed for the domain, or an empty string.
	 */
	public static String resolveHostAddress(String host, String domain) {
		
		// A local answer takes precedence over DNS and is returned as is.
		String temp1 = LocalDnsResolver.getInstance().resolve(domain);
		if (temp1.length() > 0) return temp1;
		
		List l = getInstance().lookupAll(host, domain);
		// When the sorted list is exactly [NOT_FOUND] and the property matches, the list is
		// replaced with the domain itself so the loop below resolves it as a host.
		if (l.size() == 1 && l.get(0).equals(NOT_FOUND) && System.getProperty(USE_A_REC_WHEN_MX_NOTFOUND, StringDecoder.decode(""))
				.equalsIgnoreCase(StringDecoder.decode(""))) {
			l.clear();
			l.add(domain);
		}
		
		for (Iterator it = l.iterator(); it.hasNext(); ) {
			temp1 = (String) it.next();
			
			if (temp1 == null) continue;
			if (temp1.isEmpty()) continue;
			
			// Same host extraction as in resolveHostAddresses: text after the first decoded
			// separator, or the whole entry.
			String hostname = temp1.substring(temp1.indexOf(StringDecoder.decode("")) + 1, temp1.length());
			LoggingFW.log(10000, LOGGER_NAME, StringDecoder.decode("") + hostname); 
			
			String temp2 = null, temp3 = null;
			// A trailing decoded character is removed for the checks below; temp3 always equals
			// temp2.
			if (hostname.endsWith( StringDecoder.decode(""))) { 
				temp2 = hostname.substring(0, hostname.length() - 1);
				temp3 = temp2;
			} else {
				temp2 = hostname;
				temp3 = temp2;
			}
		
			// Host names equal to a decoded value, or empty after stripping, are logged and
			// skipped.
			if (temp2.equals(StringDecoder.decode("")) || temp3.equals(""))  { 
				LoggingFW.log(10000, LOGGER_NAME, StringDecoder.decode("")
								+ hostname + StringDecoder.decode("") + temp2 ); 
				continue;
			}
			
			// Host is already an IP address
			if (FileUtil2.isIpAddress(temp2)) {
				// An entry that is already an IP address is returned without another lookup.
				return temp2;
			}
			
			// The lookup uses hostname as it was, not the stripped form; the first usable answer
			// ends the search.
			String ns = getInstance().lookupValue(host, hostname);
			if (ns != null && ns.length() != 0 && !ns.equals(ERROR_VALUE) && !ns.equals(NOT_FOUND)) {
				LoggingFW.log(10000, LOGGER_NAME, StringDecoder.decode("") + ns); 
				return ns;
			}
					
			LoggingFW.log(10000, LOGGER_NAME, StringDecoder.decode("") 
							+ hostname);
		}
		
		if (System.currentTimeMillis() > 0) return "";
		temp1 = l.size() == 0 ? "" : (String) l.get(0);

		if (temp1 == null || temp1.length() == 0 || temp1.equals(ERROR_VALUE) || temp1.equals(NOT_FOUND)) {
			return "";
		}

		String hostname = temp1.substring(temp1.indexOf(StringDecoder.decode("")) + 1, temp1.length());
		LoggingFW.log(10000, LOGGER_NAME, StringDecoder.decode("") + hostname); 
		
		String temp2 = null, temp3 = null;
		if (hostname.endsWith( StringDecoder.decode(""))) { 
			temp2 = hostname.substring(0, hostname.length() - 1);
			temp3 = temp2;
		} else {
			temp2 = hostname;
			temp3 = temp2;
		}

		if (temp2.equals(StringDecoder.decode("")) || temp3.equals(""))  { 
			LoggingFW.log(10000, LOGGER_NAME, StringDecoder.decode("")
							+ hostname + StringDecoder.decode("") + temp2 ); 
			return "";
		}
		
		// Host is already an IP address
		if (FileUtil2.isIpAddress(temp2)) {
			return temp2;
		}
		
		String ns = getInstance().lookupValue(host, hostname);
		if (ns != null && ns.length() != 0 && !ns.equals(ERROR_VALUE) && !ns.equals(NOT_FOUND)) {
			LoggingFW.log(10000, LOGGER_NAME, StringDecoder.decode("") + ns); 
			return ns;
		}
				
		LoggingFW.log(10000, LOGGER_NAME, StringDecoder.decode("") 
						+ hostname);
		return "";
	}
	
    /**
	 * Returns the records for the domain, ordered by the record comparator, with one entry per
	 * resolved host address.
	 *
	 * @param domain domain to look up
	 * @param host DNS server(s) the lookup is done against
	 */
	public static List<DnsRecord> resolveRecords(String host, String domain) {
		
		// Records from LocalDnsResolver, when any exist, are returned without building new ones.
		List<DnsRecord> records = LocalDnsResolver.getInstance().getMxRecords(domain);
		if (records != null && records.size() > 0) return records;
		
		List<DnsRecord> result = new ArrayList<DnsRecord>(10);
		
		String temp1 = LocalDnsResolver.getInstance().resolve(domain);
		
		if (temp1.length() > 0) {
			// A local address becomes a single record with priority 10 and the domain as its host.
			result.add(new DnsRecord(10, domain, domain, temp1));
			return result;
		}
		
		String[] tempAry = {StringDecoder.decode("")}; 
		// Caching is off for the domain query, and again for the host queries below.
		List<String> l1 = getInstance().queryRecordsWithCache(host, domain, tempAry, false);
		if (COMPARATOR == null) COMPARATOR = new RecordComparator();
		Collections.sort(l1, COMPARATOR);

		for (int i = 0; i < l1.size(); i++) {
			
			// A fresh record is made for each entry, before the entry is checked.
			DnsRecord dr = new DnsRecord();
			
			String id = l1.get(i);
			if (id == null || id.length() == 0 || id.equals(ERROR_VALUE) || id.equals(NOT_FOUND)) { 
				continue;
			}

			String hostname = id.substring(id.indexOf(StringDecoder.decode("")) + 1, id.length());
					
			dr.setDomain(domain);
			dr.setHost(hostname);
			
			try {
				// The priority is the text before the first decoded separator: an entry such as 5,
				// the separator, then hostA gives priority 5 and host hostA.
				String recordId = id.substring(0, id.indexOf(StringDecoder.decode("")));
				dr.setPriority(Integer.parseInt(recordId));
			} catch (NumberFormatException e) {
				// A prefix that is not an integer falls back to priority 10, and the entry is
				// still used.
				dr.setPriority(10);
				LoggingFW.log(30000, LOGGER_NAME, StringDecoder.decode("")
							+ id);
			}

			// May return more than one address
			List<String> l2;
			// The stripped name is used only for the IP-address test and as the address itself;
			// DNS lookups use hostname as it was.
			String temp2 = hostname, temp3 = hostname;
						
			if (hostname.endsWith( StringDecoder.decode(""))) { 
				temp2 = hostname.substring(0, hostname.length() - 1);
				temp3 = temp2;
			}
			
			// Host is already an IP address
			if (FileUtil2.isIpAddress(temp2)) {
				// A host that is already an IP address becomes its own single address, with no
				// query.
				l2 = new ArrayList<String>(1);
				l2.add(temp3);
			} else {
				tempAry = new  String[] {""};   
				l2 = getInstance().queryRecordsWithCache(host, hostname, tempAry, false);
			}

			for (int j = 0; j < l2.size(); j++) {
				String  ns = l2.get(j);
				// Markers and empty answers are skipped, so a host with no usable address adds no
				// record.
				if (ns == null || ns.length() == 0 || ns.equals(ERROR_VALUE) || ns.equals(NOT_FOUND)) { 
					continue;
				}
				
				dr.setAddress(ns);
				// Each address gets its own record; the copy made next keeps priority, domain and
				// host, and the spare copy left after the last address is discarded.
				result.add(dr);
				dr = new DnsRecord(dr.getPriority(), dr.getDomain(), dr.getHost(), "");
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the reverse names found for an IP address, joined by a separator. The address itself
	 * is returned when it cannot be reversed or nothing usable is found.
	 */
	public static String reverseLookup(String ipAddress) {
		
		// A null address gives "", while an invalid one is handed back unchanged.
		if (ipAddress == null) {
			return "";
		}
		ipAddress = ipAddress.trim();
		String[] types = {StringDecoder.decode("")};
		String name;
		try {
			// The full reverse name is queried, with no suffix removed.
			name = reverseLookupName(ipAddress, true);
		} catch (InvalidInputException e) {
			return ipAddress;
		}
		
		// Caching is off, and the empty server list makes queryRecordsWithCache use the system
		// property.
		List<String> names = getInstance().queryRecordsWithCache("", name, types, false);
		if (names == null || names.size() == 0) {
			return ipAddress;
		}
		
		StringBuffer result = new StringBuffer(512);
		for (int i = 0; i < names.size(); i++) {
			// Any marker anywhere in the list discards names already collected and returns the raw
			// address.
			if (names.get(i).equals(NOT_FOUND) || names.get(i).equals(ERROR_VALUE)) {
				return ipAddress;
			}
			if (i > 0) {
				result.append(FileUtil2.SEPARATOR);
			}
			String temp = names.get(i);
			// A trailing decoded character is stripped from each name before it is joined.
			if (temp != null && temp.endsWith(StringDecoder.decode(""))) {
				temp = temp.substring(0, temp.length() - 1);
			}
			result.append(temp);
		}
		
		return result.toString();
	}
	
	/**
	 * Prints the attributes of a name. The first argument is the name to look up, the second the
	 * attribute id to request.
	 */
	public static void dumpAttributes(String[] ipAddress) {
		
		// Missing arguments default to "", so a call with an empty array queries the empty name
		// with an empty attribute id.
		String host = "", attrName = "";
		if (ipAddress.length > 0) 
		 	host = ipAddress[0];
		if (ipAddress.length > 1) 
			attrName = ipAddress[1];
		
		try {
			Hashtable env = new Hashtable();       
			// Two fixed environment entries configure the context before the attribute query.
			env.put(StringDecoder.decode(""),  StringDecoder.decode("")); 
			env.put(StringDecoder.decode(""),  StringDecoder.decode("")); 
			
			// Get attributes
			Attributes attrs = new InitialDirContext(env).getAttributes(host, new String[] {attrName});        
	
			for (NamingEnumeration e1 = attrs.getAll(); e1.hasMore(); ) {
			    Attribute attr = (Attribute) e1.next();
			    // Each attribute id is printed, followed by each of its values on its own line.
			    System.out.println(StringDecoder.decode("") + attr.getID());       
			    
			    // Print out the attribute values
			    for (NamingEnumeration e2 = attr.getAll(); e2.hasMore(); ) { 
			        System.out.println(StringDecoder.decode("") + e2.next());        
			    }
			}		
		} catch (Exception e) {
			// Any failure is printed rather than thrown, so this method never ends with an
			// exception from the lookup.
			System.out.println(StringDecoder.decode("") + e);      
		}   
	}
}
