/*
 * Collects facts about the local machine's network: its addresses, netmasks, a MAC address and its
 * host name. It also decides whether a name or address refers to this machine or to a private
 * range. enumerateAddresses walks NetworkInterface and filters interfaces and IP versions.
 * getCachedAddresses keeps its unfiltered result in static fields that every caller shares, and
 * isLocalHost and buildAddressReport read that cache. On some platforms getIpAddresses instead
 * parses the output of an external command run through ProcessRunner.
 */
package com.velronia.commons.util;

import com.velronia.util.ProcessRunner;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.Ipv4Utils;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 *
 * It tries to gather a list of local addresses
 */

public class Exemptions {
	
    /**
     * Read once at class load from a system property with a default and compared
     * case-insensitively, so setting the property later has no effect.
     */
    private static final boolean cacheEnabled = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")); //$NON-NLS-1$
 
	/**
	 * Null until the first refresh, and null again whenever enumerateAddresses fails.
	 */
	private static String [] cachedAddresses = null;
	private static final String blankText = ""; //$NON-NLS-1$
	private static final String blankLabel = ""; //$NON-NLS-1$
	/**
	 * Milliseconds of the last refresh; 0 makes the first age check fail.
	 */
	private static long cacheTimestamp      = 0;
	
    
	/**
     * Return the first usable IPv4 address of an interface that is up, not loopback and not point-to-point,
     * or empty string if unavailable
     */
    public static String getLocalIpv4Address() {
        // Skips loopback, down and point-to-point interfaces and keeps IPv4 only (version 1); null
        // means the interface scan failed.
        String [] addrs = enumerateAddresses(true, true, true, 1);
        if (addrs == null) {
            return ""; //$NON-NLS-1$
        }
        for (int i = 0; i < addrs.length; i++) {
            // Each candidate must also pass FileUtil2.isIpAddress, and the first in interface
            // order wins.
            if (FileUtil2.isIpAddress(addrs[i])) {
                return addrs[i];
            }
        }
        return ""; //$NON-NLS-1$
    }

	/**
	 * Returns blankText on any failure, and logs at level 40000 only when logExceptions is set.
	 */
	public static String getHostName2(boolean logExceptions) {	
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			if (logExceptions) {			
				LoggingFW.log(40000, blankLabel, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		}
		return blankText;
	}

	public static String [] getCachedAddresses() {
		
		// Timeout = 1 hour.
		
		if (cachedAddresses != null && cacheEnabled && cacheTimestamp > (System.currentTimeMillis() - 1000 * 60 * 60)) {
			
			// Reused only while a cached array exists, caching is on and its age is under
			// 1000*60*60 = 3,600,000 ms. For example, a refresh at t=0 is served until
			// t=3,599,999; at t=3,600,000 the test 0 > 0 fails and the cache is refreshed.
			return cachedAddresses;
		}
		// Every interface and every address family is included. A failed scan stores null, so the
		// next call tries again.
		cachedAddresses = enumerateAddresses(false, false, false, 0);
		cacheTimestamp = System.currentTimeMillis();
		
		return cachedAddresses;
	}

    public static List<String> getIpAddresses () {

		// The Platform checks are tried in this order. A platform matching none of them gets an
		// empty list.
		if (Platform.isOsCheckZero()) {
			
			return listCommandColonValues ();
		} else if (Platform.isOsCheckTwo() || Platform.isOsCheckFour()) {
			
				return listAddressesFromCommand ();
 
		} else if (Platform.isOsCheckOne()) {
			return listAddressesFromCommand ();
		}
		return new ArrayList<String>(1);
    }
 

	private static List<String> listAddressesFromCommand () {
		
		ProcessRunner pr = new ProcessRunner();
		StringBuffer sb = new StringBuffer();
		StringBuffer eb = null;
		String line = null;
		int exitValue = -1;
		// Output is captured into sb; a negative exit value or empty output yields an empty list.
		exitValue = pr.runCapture(new String []  { StringDecoder.decode(""), StringDecoder.decode("") } ,  sb, eb); //$NON-NLS-1$
		if (exitValue < 0 || sb.length() == 0) {
			return new ArrayList<String>(1);			
		}
		LineNumberReader lnr = new LineNumberReader(new StringReader(sb.toString()));
		List<String> addressTokens = new ArrayList<String>();
		// Stops only when readLine returns null. An exception on one line is logged and the loop
		// moves on.
		while (true) {
			try {
				line = lnr.readLine(); 
				if (line == null) {
					break;
				}
				// A line is selected if its lowercased text holds one marker or its raw text holds
				// another.
				if ((line.toLowerCase().indexOf(StringDecoder.decode("")) >= 0)
						||
					(line.indexOf(StringDecoder.decode("")) >=0)
				) {
					Tokenizer tz = new Tokenizer (line , StringDecoder.decode(""));
					// Field 1 of the tokenized line is kept only if it is an IP address other than
					// the excluded value.
					if (FileUtil2.isIpAddress(tz.field(1)) && !tz.field(1).equals(StringDecoder.decode(""))) {
						addressTokens.add(tz.field(1));
					} else {
						continue;
					}
				}
			} catch (Exception e) {
				LoggingFW.log(40000, blankLabel, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		}
		return addressTokens;
		
	}
	 /**
	  * Interface filters apply before any address is read. preferredIpVersion 1 keeps IPv4, 2
	  * keeps IPv6, and any other value keeps all addresses. Results follow the interface
	  * enumeration order.
	  */
	 public static String [] enumerateAddresses (boolean excludeLoopbackAddr, boolean excludeDownInterfaces, boolean excludePointToPointInterfaces, int preferredIpVersion) {
		 
		 String [] ret = null;
		 List <String> addresses = new ArrayList<String>(10);
		 
		try {
			for (Enumeration en = NetworkInterface.getNetworkInterfaces ();en.hasMoreElements ();) {
				NetworkInterface networkInterface =  (NetworkInterface) en.nextElement();
				Enumeration addrList = networkInterface.getInetAddresses ();
				// isLoopback, isUp and isPointToPoint can throw SocketException, which ends the
				// whole scan with null.
				if (networkInterface.isLoopback() && excludeLoopbackAddr) {
					continue;
				}
				if (!networkInterface.isUp() && excludeDownInterfaces) {
					continue;
				} 
				if (networkInterface.isPointToPoint() && excludePointToPointInterfaces) {
					continue;
				}

				for (Enumeration en2 = addrList ;en2.hasMoreElements ();) {
					InetAddress address = (InetAddress)en2.nextElement();
					if (preferredIpVersion == 1) {
						if (address instanceof Inet4Address) {
							addresses.add (address.getHostAddress());
						} 
					} else if (preferredIpVersion == 2) {
						if (address instanceof Inet6Address) {
							addresses.add (address.getHostAddress());
						}
					} else { // All IP addresses
						addresses.add (address.getHostAddress());
					}
				}
			}
			ret = new String [1];
			// Addresses are copied into a String array in the order they were collected.
			ret =  addresses.toArray(ret);
		} catch (SocketException se) {
			// Null tells callers the scan failed, as distinct from an empty result.
			return null;
		}	 
		 
		 return ret;
	 }

	 /**
	  * Runs a command and collects the values following the colon on matching lines
	  * @return
	  */
	 private static List<String> listCommandColonValues() {
			
			ProcessRunner pr = new ProcessRunner();
			StringBuffer sb = new StringBuffer();
			StringBuffer eb = null;
			String line = null;
			int exitValue = -1;
			String cmd = StringDecoder.decode("");
			// Runs a single command string; the same exit and empty-output guard follows.
			exitValue = pr.runSingleCapture(cmd, sb, eb);
			if (exitValue < 0 || sb.length() == 0) {
				return new ArrayList<String>(1);			
			}
			LineNumberReader lnr = new LineNumberReader(new StringReader(sb.toString()));
			List<String> arrAddresses = new ArrayList<String>();
			while (true) {
				try {
					line = lnr.readLine();
					if (line == null) {
						break;
					}
					if (line.toLowerCase().indexOf(StringDecoder.decode("")) >= 0) {
						int index = line.indexOf(':');
						// Skips lines with no colon or with a colon in the first position. For
						// example, "name : value" yields "value".
						if (index <= 0) {
							continue;
						}
						int index2 = index + 1;
						arrAddresses.add(line.substring(index2).trim());
					}
				} catch (Exception e) {
					LoggingFW.log(40000, blankLabel, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				}
			}
		
			return arrAddresses;
		}
	 
		/**
		 * Gather the netmasks of all non-loopback interface addresses
		 * 
		 * @return
		 */
		public static List <String> getInterfaceNetworkAddresses() {
			
			// Any exception, including one from Ipv4Utils, ends the scan after logging, and the
			// entries gathered so far are returned.
			List <String> netmasks = new ArrayList<String>();
			try {
				for (Enumeration<NetworkInterface> netifs = NetworkInterface.getNetworkInterfaces(); netifs.hasMoreElements();) {
				    NetworkInterface netif = netifs.nextElement();
				    for (Iterator iterator = netif.getInterfaceAddresses().iterator(); iterator.hasNext();) {
						InterfaceAddress sa = (InterfaceAddress) iterator.next();
						if (sa.getAddress().isLoopbackAddress()) {
							continue;
						}
						
				    	// The prefix length of each non-loopback interface address, IPv4 or IPv6,
				    	// is converted through Ipv4Utils.
				    	short prefixLength = sa.getNetworkPrefixLength();
				    	Ipv4Utils ipUtils = new Ipv4Utils ();
				    	String m = ipUtils.netmask(prefixLength).trim();
				    	// The trimmed netmask is validated, but the list receives a new, untrimmed
				    	// call result.
				    	if (FileUtil2.isIpAddress(m) && !m.equals(StringDecoder.decode(""))) {
				    		netmasks.add((ipUtils.netmask(prefixLength)));
				    	}
				    }
				}
				
			} catch (Exception e) {
				LoggingFW.log(40000, blankLabel, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
			return netmasks;
		}	
		
		/** Test if the input refers to this machine */
		public static boolean isLocalHost (String serverName) {
        	
			// Null or whitespace-only names are never local.
			if (serverName == null || serverName.trim().length() < 1) {
				return false;
			}

			// Remove the interface index of IPv6 addresses such as ::1%0
			int ii = -1;
			// Strips an interface suffix after '%', so "fe80::1%eth0" becomes "fe80::1". A '%' at
			// position 0 is left in place.
			if ((ii = serverName.indexOf('%')) > 0) {
				serverName = serverName.substring(0, ii);
			}

			try {
				// Resolution may query DNS for a host name. An unresolvable name returns false
				// before the cache is consulted.
				InetAddress addr = InetAddress.getByName(serverName);
				if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()) {
					return true;
				}
			} catch (UnknownHostException e) {
				return false;
			}

			// Exact and prefix tests on the text come before the cached address scan.
			if (serverName.equals(Exemptions.blankText) || serverName.startsWith(StringDecoder.decode(""))) {
				return true;
			}

			// Uses the hourly cache, so an address added to an interface may not be seen for up to
			// an hour.
			String [] ipAddresses = getCachedAddresses();
			if (ipAddresses == null) {
				return false;
			}
			for (int i = 0; i < ipAddresses.length; i++) {
				String ip = ipAddresses[i];
				if (ip.equals(serverName)) {
					return true;
				}

				// Compare IPv6 addresses without their interface index
				int index = ip.indexOf(':');
				// Applies only to cached entries containing ':'. The part before '%' is compared
				// ignoring case, so cached "fe80::1%2" matches "FE80::1".
				if (index >= 0) {
					index = ip.indexOf('%');
					if (index > 0) {
						String ip2 = ip.substring (0, index);
						if (ip2.equalsIgnoreCase(serverName)) {
							return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * Returns the first interface, in enumeration order, that is up, not loopback, not
		 * point-to-point and not virtual, and that has a hardware address. Its hex form is
		 * upper-cased. Skipped interfaces are logged at level 10000, and blankText comes back if
		 * none qualifies or a SocketException ends the scan.
		 */
		public static String getMacAddress() {
		    String macV = blankText;
		    try {
		        java.util.Enumeration <NetworkInterface> e = NetworkInterface.getNetworkInterfaces ();
		        while (e.hasMoreElements ()) {
		            NetworkInterface nf = e.nextElement();
		            if (nf.isLoopback()) {
	        	    	LoggingFW.log(10000, blankLabel, new StringBuilder(StringDecoder.decode("")).append(nf.getName()).append(StringDecoder.decode("")).toString());
	                	continue;
	             	}
	        	    
		            if (nf.isPointToPoint()) {
	        	    	LoggingFW.log(10000, blankLabel, new StringBuilder(StringDecoder.decode("")).append(nf.getName()).append(StringDecoder.decode("")).toString());
	                	continue;
	             	}
		            if (!nf.isUp()) {
	        	    	LoggingFW.log(10000, blankLabel, new StringBuilder(StringDecoder.decode("")).append(nf.getName()).append(StringDecoder.decode("")).toString());
	                	continue;
	             	}
		            
		            // AKA sub-interface
		            if (nf.isVirtual()) {
	        	    	LoggingFW.log(10000, blankLabel, new StringBuilder(StringDecoder.decode("")).append(nf.getName()).append(StringDecoder.decode("")).toString());
	                	continue;
	             	}
		            
		            byte [] hardwareAddress = nf.getHardwareAddress();
		            if (hardwareAddress != null) {
		                macV = HashUtil.toHex(hardwareAddress).toUpperCase();
		                break;
		            }
		        }
		      } catch (java.net.SocketException se) {
		          LoggingFW.log(40000, blankLabel, se.getMessage());
		      }
		    return macV;
		}	
		public static String getAddressReport(String ipAddress) {
			// Delegates with the generic entries turned on.
			return buildAddressReport(ipAddress, true);
		}
		
		/**
		 * Tests whether the address is a local, loopback or private address
		 */
		public static boolean isPrivateAddress(String ipAddress) {

			// The checks run in order: blank input, a case-insensitive prefix, a wildcard or
			// loopback address after resolution, two literal prefixes, then a numeric range.
			if ((ipAddress == null) || (ipAddress.trim().length() == 0)) {
				return false;
			}
			if (ipAddress.toLowerCase().startsWith(StringDecoder.decode(""))) {
				return true;
			}
			try {
				InetAddress addr = InetAddress.getByName(ipAddress);
				if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()) {
					return true;						
				}					
			} catch (UnknownHostException e) { // Just return false
				// An unresolvable address is not private, even if a later prefix test would match
				// it.
				return false; 
			}

			if (ipAddress.startsWith(StringDecoder.decode("")) || ipAddress.startsWith(StringDecoder.decode(""))) {
				return true;
			}
			
			try {
				// Both bounds are inclusive. Any failure in ipToLong, such as text that is not
				// four numeric fields, is caught below and yields false.
				long lowEndRange = ipToLong(StringDecoder.decode(""));
				long highEndRange = ipToLong(StringDecoder.decode(""));
				long address = ipToLong(ipAddress);
				if ( (lowEndRange <= address) && (highEndRange >= address) ) {
					return true;
				}
				return false;
			} catch (Throwable t) {
				return false;
			}
		}
		
		/**
		 * Unlike getMacAddress, this checks every interface, including down or loopback ones. A
		 * case-insensitive match returns that address upper-cased; otherwise it falls back to
		 * getMacAddress.
		 */
		public static String getMacAddressMatching(String macAddress) {
			if (macAddress == null || macAddress.trim().length() == 0) {
				return getMacAddress();
			}
		    try {
		        java.util.Enumeration <NetworkInterface> e = NetworkInterface.getNetworkInterfaces ();
		        while (e.hasMoreElements ()) {
		            NetworkInterface nf = e.nextElement();
		            byte [] hardwareAddress = nf.getHardwareAddress();
		            if (hardwareAddress != null) {
		            	// If the hardware address of that interface matches the supplied address, return it
		                String tmpAddress = HashUtil.toHex(hardwareAddress);
		                if (tmpAddress.equalsIgnoreCase(macAddress)) {
		                	return tmpAddress.toUpperCase();
		                }
		            }
		        }
		      } catch (java.net.SocketException se) {
		          LoggingFW.log(40000, blankLabel, se.getMessage());
		      }
		      return getMacAddress();
		}

		public static String buildAddressReport (String ipAddress, boolean generateGenericAddresses) {
			
			// A blank ipAddress with generic entries on counts as already matched, so it is not
			// appended again at the end.
			boolean matchingFound = false;
			String ipAddresses [] = getCachedAddresses();
			StringBuffer sb = new StringBuffer(512);
			if (generateGenericAddresses) {
				if (ipAddress == null || ipAddress.trim().length() == 0) {
					sb.append(StringDecoder.decode(""));
					matchingFound = true;
				} else {
					sb.append(StringDecoder.decode(""));
				}
			}
			if (ipAddresses != null) {
				for (int i=0; i < ipAddresses.length ; i++) {
					// Each cached address is rendered with one template when it equals ipAddress
					// and with the other otherwise.
					if (ipAddress != null && ipAddresses[i].equals(ipAddress)) {
						sb.append(StringDecoder.decode("")).append(ipAddresses[i]).append(StringDecoder.decode("")).append(ipAddresses[i]).append(StringDecoder.decode(""));
						matchingFound = true;
					} else {
						sb.append(StringDecoder.decode("")).append(ipAddresses[i]).append(StringDecoder.decode("")).append(ipAddresses[i]).append(StringDecoder.decode(""));
					}
				}
			}
			// Guarantees a non-null ipAddress appears in the report even when no interface carries
			// it. With generic entries off, a blank ipAddress is appended here.
			if (!matchingFound && ipAddress != null) {
				sb.append(StringDecoder.decode("")).append(ipAddress).append(StringDecoder.decode("")).append(ipAddress).append(StringDecoder.decode(""));
			}
			return sb.toString();
		}
		public static String getHostNameQuietly() {
			// Same lookup as getHostName2, but failures are not logged.
			return getHostName2 (false);
		}
		public static java.net.InetAddress getLocalInetAddress() {
        	java.net.InetAddress ianew = null;
        	try {
        		// Resolves blankText; on UnknownHostException the failure is logged and null is
        		// returned.
        		ianew = java.net.InetAddress.getByName (Exemptions.blankText);
        	} catch (UnknownHostException e) {
    			LoggingFW.log(40000, blankLabel, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
        	}
        	return ianew;
		}

		/**
		 * Converts a dotted IPv4 address into its numeric value
		 * 
		 * @param ipAddress
		 * @return
		 */
		public static long ipToLong(String ipAddress) {
			
			Tokenizer tz = new Tokenizer(ipAddress, StringDecoder.decode(""));

			// Fields 0 to 3 are weighted by 256^3, 65536, 256 and 1, so fields 10, 1, 2, 3 give
			// 167772160 + 65536 + 512 + 3 = 167838211. The arithmetic is done in long because 255
			// * 16777216 = 4278190080 exceeds int range. A non-numeric field throws
			// NumberFormatException.
			return  Long.parseLong(tz.field(0)) * Exemptions.ipToLong_256pow3 + Long.parseLong(tz.field(1)) * Exemptions.ipToLong_65536 
						+ Long.parseLong(tz.field(2)) * 256 + Long.parseLong(tz.field(3));  			
			
			
		}
		
		/**
		 * Compile-time constants, so they are usable in ipToLong even though they are declared
		 * after it.
		 */
		private static final long ipToLong_65536 = 65536;
		private static final long ipToLong_256pow3 = 256 * 256 * 256;
		
	public static void main(String[] args) {
		// Only fills the address cache; the result is discarded.
		getCachedAddresses();
	}
}
