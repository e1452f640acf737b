package com.velronia.commons.util.net;

import com.velronia.commons.service.TransferAgent;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.TaskRegistry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Every key is in the form of hostEntry.name.
 */
public class DnsCache  implements TransferAgent {

	private static DnsCache instance = null;
	private Hashtable<String, HostEntry> entries = new Hashtable<>(997);
	private String creationTrace;

	/**
	 * Sets the canonical name of the entry for the given host
	 */
	public void putCanonicalName ( String host, String canonicalName) {
		HostEntry cacheEntry = entries.get(host);
		if ( cacheEntry == null) {
			cacheEntry = new HostEntry(host);
			cacheEntry.setCanonicalName( canonicalName);
			entries.put(host, cacheEntry);
			return;
		} 
		cacheEntry.setCanonicalName( canonicalName);
	}
	@Override
	public void reset() {
		clear();
	}

	@Override
	public String getReport () {
		StringBuffer bufer = new StringBuffer(32768);
		Enumeration enumFZ = entries.elements();
		int refrenceCount = 0;
		int recordCount = 0;
		while ( enumFZ.hasMoreElements()) {
			HostEntry entry = (HostEntry) enumFZ.nextElement();
			bufer.append ( entry.getName()).append (StringDecoder.decode("")).append( entry.getCanonicalName()).append ( FileUtil2.LINE_SEPARATOR);
			bufer.append( 
					FileUtil2.pad("", entry.getName().length(), ' ') ).append (StringDecoder.decode("")).append( entry.getAddress()).append(FileUtil2.LINE_SEPARATOR);
			
			if ( entry.getRecords() != null) {
				for ( int i = 0; i< entry.getRecords().size(); i++) {
					bufer.append( 
							FileUtil2.pad("", entry.getName().length(), ' ') ).append (StringDecoder.decode("")).append( entry.getRecords().get(i).toString()).append(FileUtil2.LINE_SEPARATOR);
				}
			}else {
				bufer.append( 
						FileUtil2.pad("", entry.getName().length(), ' ') ).append (StringDecoder.decode(""));
			}
			bufer.append(FileUtil2.LINE_SEPARATOR);
			if ( entry.getRecords() != null) {
				recordCount += entry.getRecords().size();
			}
			
			
			refrenceCount++;
		}
		
		bufer.append ( FileUtil2.LINE_SEPARATOR).append(StringDecoder.decode("")).append(FileUtil2.LINE_SEPARATOR).append( 
				new StringBuilder( StringDecoder.decode("")).append(refrenceCount).append ( StringDecoder.decode("")).append( 
						recordCount).toString() );
		return bufer.toString();
	}
	
	/**
	 * Sets the address of the entry for the given host, creating the
	 * entry if there is none yet and overwriting any earlier address.
	 */
	public void putAddress ( String host, String address) {
		HostEntry cacheEntry = entries.get(host);
		if ( cacheEntry == null) {
			cacheEntry = new HostEntry(host);
			cacheEntry.setAddress( address);
			entries.put(host, cacheEntry);
			return;
		} 
		cacheEntry.setAddress( address);
	}

	@Override
	public int size () {
		return entries.size();
	}
	
	public String getAddress ( String host) {
		HostEntry cacheEntry = entries.get(host);
		if ( cacheEntry == null ) {
			return null;
		} 
		return cacheEntry.getAddress();
	}
	
	/**
	 * @see TransferAgent#getName()
	 */
	@Override
	public String getName() {
		return StringDecoder.decode("");
	}
	
	/**
	 * Returns the records that were acquired as part of the
	 * DNS lookup.
	 * 
	 * @param host
	 * @return the records, or null if the host is unknown or has none.
	 */
	public List<String> getRecords ( String host) {
		HostEntry cacheEntry = entries.get(host);
		if ( cacheEntry == null ) {
			return null;
		} 
		return cacheEntry.getRecords();
	}
	
	/**
	 * Return the canonical name associatd with the given host
	 * @return may return null.
	 */
	public String getCanonicalName ( String host) {
		HostEntry cacheEntry = entries.get(host);
		if ( cacheEntry == null ) {
			return null;
		} 
		return cacheEntry.getCanonicalName();
	}
	
	/**
	 * Associates the given DNS record with the host
	 * @param host the host for which the value was created
	 * @param value the DNS record
	 */
	public void addRecord ( String host, String value) {
		HostEntry cacheEntry = entries.get(host);
		if ( cacheEntry == null) {
			cacheEntry = new HostEntry(host);
			cacheEntry.addRecord(value);
			entries.put(host, cacheEntry);
			return;
		} 
		cacheEntry.addRecord( value);
	}
	
	/**
	 * @see TransferAgent#getCreationTrace()
	 */
	@Override
	public String getCreationTrace() {
		if ( creationTrace == null) {
			return "";
		}
		return creationTrace;
	}
	
	/**
	 * Adds the entry under its name
	 * @param entry
	 */
	public void put(HostEntry entry) {
		entries.put ( entry.toString(), entry);
	}
	
	/**
	 * @see TransferAgent#clear()
	 */
	@Override
	public boolean clear() {
		entries.clear();
		entries = new Hashtable<> ( 997 );
		return true;
	}
	
	@Override
	public void init() {
		creationTrace = FileUtil2.stackTraceToString( new Throwable());
		TaskRegistry.getInstance().register(this);
	}
	
	private DnsCache () {
		super();
		init();
	}
	
	/**
	 * @return a singleton instance of this class 
	 */
	public static DnsCache getInstance() {
		if ( instance == null) {
			instance = new DnsCache();
		}
		return instance;
	}

	/**
	 * @see TransferAgent#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		return true;
	}

	/**
	 * @see TransferAgent#dispose()
	 */
	@Override
	public void dispose() {
		TaskRegistry.getInstance().unregister(this);
	}
	
	@Override
	public String getSummary () {
		Enumeration enumFZ = entries.elements();
		int refrenceCount = 0;
		int recordCount = 0;
		while ( enumFZ.hasMoreElements()) {
			HostEntry entry = (HostEntry) enumFZ.nextElement();
			
			if ( entry.getRecords() != null) {
				recordCount += entry.getRecords().size();
			}

			refrenceCount++;
		}
		
		return new StringBuilder( StringDecoder.decode("")).append(refrenceCount).append ( StringDecoder.decode("")).append( 
						recordCount).toString();
	}
}
