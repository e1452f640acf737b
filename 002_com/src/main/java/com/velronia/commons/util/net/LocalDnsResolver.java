package com.velronia.commons.util.net;

import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class LocalDnsResolver {

	public static final String ALL_DOMAINS = "ALLDOMAINS";

	static final String DEFAULT_MX_RECORDS_FILE = "config/localMXRecs.txt";
	public static final String LOG_CATEGORY = "LocalDNS";
	private static LocalDnsResolver instance = null;
	private static final String DEFAULT_HOSTS_FILE = "hosts.txt";

	// Data
	private long lastLoadTime = 0;
	private List<DnsRecord> mxRecords = null;
	private Hashtable<String, String> hostMappings;

	private List<com.velronia.commons.service.HostResolver> resolvers = new ArrayList<com.velronia.commons.service.HostResolver> ();

	/**
	 * Notified about the hosts file after it has been saved
	 */
	private com.velronia.commons.service.FileWatcher fileWatcher;

	public static void main(String[] args) {

	}

	private List<DnsRecord> readMxRecords(File file) {
		try {

			List<DnsRecord> list = new ArrayList<DnsRecord>();
			List<String> names = FileUtil2.readLines(file, true);
			DnsRecord r;
			for (String aLine : names) {
				r = new DnsRecord();
				if (r.parseLine(aLine)) {
					list.add(r);
				}
			}
			return list;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return null;
		}
	}

	public String putHost(String name, String ip) {
		return hostMappings.put(name, ip);
	}

	public static LocalDnsResolver getInstance() {
		if (instance == null) {
			instance = new LocalDnsResolver();
		}
		return instance;
	}

	/**
	 * Returns the IP address for the specified host
	 * 
	 * @param host
	 * @return
	 */
	public String resolve(String host) {
		return lookup(host, true);
	}

	/**
	 * Returns host names
	 */
	public Enumeration<String> hostNames() {
		return hostMappings.keys();
	}

	/**
	 * Reads the hosts file and populates the map
	 */
	public void loadHostsFile() {

		String path = System.getProperty(StringDecoder.decode(""), DEFAULT_HOSTS_FILE);

		File file = new File(path);
		if (!file.exists()) {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			return;
		}
		boolean clear = false;
		Properties props = new Properties();
		BufferedInputStream bis;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			props.load(bis);
			@SuppressWarnings("rawtypes") Enumeration enumi = props.propertyNames();

			@SuppressWarnings("rawtypes") Enumeration property = null;
			String aName, aValue;

			if (System.getProperty(StringDecoder.decode(""), "false").equalsIgnoreCase(StringDecoder.decode(""))) {
				property = enumi;

				// Clear the map first. 
				hostMappings.clear();
				clear = true;
			}

			while (true) {
				if (clear) {
					if (property.hasMoreElements() == false) {
						break;
					}
					aName = (String) enumi.nextElement();
					// Skip blank names
					if (aName.trim().length() == 0) {
						property = enumi;
						clear = true;
						continue;
					}
					aValue = props.getProperty(aName);

					// If the host name is ALLDOMAINS, then we replace the name with ALLDOMAINS so
					// that later on, we know for sure that they are the same (if someone used 
					// alldomains and another used AllDomains)
					if (aName.equalsIgnoreCase(ALL_DOMAINS)) {
						aName = ALL_DOMAINS;
					}
					hostMappings.put(aName, aValue);
				} else {
					property = enumi;
					clear = true;
				}
			}

			bis.close();
		} catch (IOException e) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
		}
	}

	/**
	 * Resolves the argument if it is a name.
	 * 
	 * @param host
	 * @return
	 */
	String resolveHostAddress(String host) {

		// Strip the port if there is one
		int index = host.lastIndexOf(':');
		String shadow = host;
		if (index > 0) {
			shadow = host.substring(0, index);
		}

		// Is this already an IP address?

		if (FileUtil2.isIpAddress(shadow, true)) {
			return host;
		}
		try {
			InetAddress address = InetAddress.getByName(shadow);
			String hostAddress = address.getHostAddress();
			if (index > 0) {
				hostAddress += host.substring(index);
			}
			return hostAddress;
		} catch (UnknownHostException e) {
			return host;
		}
	}

	/**
	 * Returns the preference value contained in the record. The format of the record is:
	 * <em>example.com 10</em>
	 * 
	 * @param record
	 * @return Will return a priority value of 25 if there is an exception
	 */
	public int parsePreference(String record) {
		if (record == null || record.isEmpty()) {
			return 25;
		}
		Tokenizer tz = new Tokenizer(record, StringDecoder.decode(""));
		if (tz.countTokens() != 2) {
			return 25;
		}
		try {
			return Integer.parseInt(tz.tokenAt(1));
		} catch (Throwable t) {
			// A poorly formated preference value is not going to cause the end of the world
		}
		return 25;
	}
	
	public void addResolver (com.velronia.commons.service.HostResolver resolver) {
		resolvers.add (resolver);
	}

	/**
	 * Forcing the clients to get an instance of this class so that we are
	 * able to load the hosts value file into the memory and host the values
	 * ready to be doled out by an instance of Host Resolver 
	 */
	private LocalDnsResolver() {
		hostMappings = new Hashtable<String, String>();
		// Load the hosts file
		loadHostsFile();

	}

	/**
	 * Returns the value for the host.
	 * 
	 * If lookupDns is set, the registered resolvers are asked first. Otherwise, or
	 * if none of them knows the host, the value is looked up in the hosts file,
	 * falling back to the ALLDOMAINS entry.
	 * 
	 * @param host
	 * @param lookupDns
	 * @return
	 */
	public String lookup(String host, boolean lookupDns) {

		// Do we care for DNS lookup?
		String value = null;
		if (lookupDns) {
			
			// Does the host resolve in an external resolver
			for (int i=0; i<resolvers.size (); ++i) {
				value = resolvers.get (i).resolve (host);
				if (value != null) {
					if (LoggingFW.isDebugEnabled (LOG_CATEGORY)) {
						LoggingFW.log (10000, LOG_CATEGORY, StringDecoder.decode("") + host + StringDecoder.decode("") + value);
					}
					return value;
				}
			}
		}

		// Search for the value of the mapping
		// Try using it as is.
		value = hostMappings.get(host.toLowerCase());

		// I can't find it. Can I use ALLDOMAINS
		if (value == null) {
			value = hostMappings.get(ALL_DOMAINS);
		}

		if (value == null) {
			return "";
		}

		// Is this just a list of comma delimited values? If it is,
		// pick one at random
		if (value.indexOf(StringDecoder.decode("")) > 0) {
			Tokenizer tz = new Tokenizer(value, StringDecoder.decode(""));
			int index = FileUtil2.randomIntInRange(0, tz.countTokens() - 1);
			LoggingFW.log(10000, LOG_CATEGORY, StringDecoder.decode("") + index + StringDecoder.decode("") + host);
			value = tz.tokenAt(index).trim();
			value = resolveHostAddress(value); // Now resolve
			return value;
		}

		// Handle the condition that the value could have a port specification. 
		// that we need to chop off
		value = resolveHostAddress(value);
		return value;
	}

	/**
	 * Returns the MX Record entries based on the specified domain. The records
	 * are read from the file again only when the file has been modified.
	 * 
	 * @param domain
	 * @return
	 */
	public List<DnsRecord> getMxRecords(String domain) {
		File file = new File(System.getProperty(StringDecoder.decode(""), DEFAULT_MX_RECORDS_FILE));
		if (file.exists() == false) {
			return null;
		}
		if (lastLoadTime < file.lastModified() || mxRecords == null) {
			mxRecords = readMxRecords(file);
			lastLoadTime = System.currentTimeMillis();
		}
		if (mxRecords == null) {
			return null;
		}
		List<DnsRecord> list = new ArrayList<DnsRecord>();
		DnsRecord r;
		for (Iterator<DnsRecord> it = mxRecords.iterator(); it.hasNext();) {
			r =  it.next();
			if (r.getDomain().equalsIgnoreCase(domain)) {
				r.setSelected(true);
				list.add(r);
			}
		}
		// Sort the matching records
		Collections.sort(list);
		return list;
	}

	/**
	 * Returns the value of the host specified. Will return null if there is
	 * no value
	 */
	public String getHost(String host) {
		if (host == null) {
			return null;
		}
		String returnValue;
		if (host.equals(ALL_DOMAINS)) {
			returnValue = hostMappings.get(host);
		} else {
			returnValue = hostMappings.get(host.toLowerCase());
		}
		return returnValue;
	}

	/**
	 * Saves the file. Does not make a backup or anything. Just saves the file
	 */
	public boolean saveHostsFile() {
		String path = System.getProperty(StringDecoder.decode(""), DEFAULT_HOSTS_FILE);
		File file = new File(path);
		// Now save
		try {
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			String key, value;
			Enumeration<String> en = hostMappings.keys();
			pw.println(StringDecoder.decode(""));
			pw.println(StringDecoder.decode(""));
			pw.println(StringDecoder.decode(""));
			pw.println(StringDecoder.decode(""));
			pw.println(StringDecoder.decode(""));
			pw.println(StringDecoder.decode(""));
			pw.println(StringDecoder.decode(""));
			pw.println(StringDecoder.decode(""));

			while (en.hasMoreElements()) {
				key = en.nextElement();
				value = hostMappings.get(key);
				pw.println(key + StringDecoder.decode("") + value);
			}
			pw.flush();
			pw.close();
			if (fileWatcher != null) {
				fileWatcher.track(file, 1);
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		return true;
	}

	public void setFileWatcher(com.velronia.commons.service.FileWatcher fileTrackingConnector) {
		this.fileWatcher = fileTrackingConnector;
	}

	public String firstField(String str) {
		Tokenizer tz = new Tokenizer(str, StringDecoder.decode(""));
		if (tz.countTokens() != 2) {
			return str;
		}
		return tz.tokenAt(0);
	}

	/**
	 * Removes a host from the mapping. Saves the file right after removing
	 * @param host
	 */
	public void removeHost(String host) {
		hostMappings.remove (host);
		saveHostsFile ();
	}

}
