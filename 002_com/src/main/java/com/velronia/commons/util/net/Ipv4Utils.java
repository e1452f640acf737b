package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import unnamed.StringDecoder;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.StringTokenizer;

public class Ipv4Utils {
	private static final String EMPTY = "";

	/**
	 * Returns the broadcast address for a given address/network combination
	 * The following formula is used to compute the broadcast address:
	 * 
	 * broadcast = address | (inverted netmask)
	 * 
	 * @param address
	 * @param netmask
	 * @return
	 */
	public String broadcastAddress(String address, int netmask) {

		long ipNumber, inverted, broadcast;
		try {
			ipNumber = dottedToLong(address);
			inverted = invert(prefixToMask(netmask));
			broadcast = ipNumber | inverted;
			return longToDotted(broadcast);
		} catch (Exception e) {
		}
		return StringDecoder.decode("");
	}

	/**
	 * Computes the inverted address for the specified dotted address
	 * @param address
	 * @return
	 */
	private String invertedAddress(String address) {
		long ipNumber, inverted;
		try {
			ipNumber = dottedToLong(address);
			inverted = invert(ipNumber);
			return longToDotted(inverted);
		} catch (InvalidInputException e) {
		}
		return EMPTY;
	}

	/**
	 * Given a dotted IP Address, returns a long computed from its first three
	 * octets. The fourth octet is not used.
	 * 
	 * @param address
	 * @return
	 * @throws InvalidInputException
	 */
	public static long parseIpv4Octets(String address) throws InvalidInputException {
		if (address == null || address.length() == 0) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		address = address.trim();
		StringTokenizer st = new StringTokenizer(address, StringDecoder.decode(""));
		if (st.countTokens() != 4) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}

		long aIPNumber = 0;
		for (int i = 3; i >= 1; i--) {
			aIPNumber = (long) (aIPNumber + Long.parseLong(st.nextToken()) * Math.pow(256, i));
		}
		return aIPNumber;
	}

	/**
	 * Creates the invert of the specified bit mask
	 * 
	 * @param netmask
	 * @return
	 */
	private long invert(long netmask) {
		netmask = netmask ^ 0xFFFFFFFFFFFFFFFFL;
		// Because, we are only dealing with IPv4....
		netmask = netmask & 0xFFFFFFFFL;
		return netmask;
	}

	/**
	 * Formats and validates an IP address or a host name. If the the argument
	 * specified is an IP address, then the function returns the argument.
	 * 
	 * If the argument specified contains a comma followed by other IP addresses
	 * then one of the addresses is picked.
	 * 
	 * If the argument is a hostname then the name is parsed, the host name gets
	 * converted to an IP address and then the IP address is returned.
	 * 
	 * @param host
	 * @return
	 */
	public String resolveHostSpec(String host) {

		if (host == null) {
			return null;
		}
		String tail = "";
		// Does the host have a port specified? Strip the port.
		// A plain host.substring (host.indexOf (':')) is not enough because an
		// IPv6 host such as fe80::134a:2ddd:480:db9b%10:135 has several colons.

		int c = FileUtil2.countChar(host, ':');
		if (c == 1) {
			int index = host.indexOf(':');
			tail = host.substring(index);
			host = host.substring(0, index);
		}

		// Is this already an IP Address?
		if (FileUtil2.isIpAddress(host, true)) {
			return host + tail;
		}

		// If the host is a comma delimited list of hosts,
		// then pick a host
		int index = host.indexOf(',');
		if (index > 0) // use > so that "," is not removed i.e. at
		// index 0
		{
			List<String> addresses = FileUtil2.splitList(host);
			int rand = FileUtil2.randomIntInRange(0, addresses.size() - 1);
			host = addresses.get(rand);
			return host + tail;
		}

		// If there is more than one colon, we know this is an IPv6 address.
		if (FileUtil2.countChar(host, ':') > 1) {
			return host;
		}

		// Try resolving this value
		String resolvedHost = DnsLookup.getInstance().lookupValue(null, host);

		if (FileUtil2.isIpAddress(resolvedHost)) {
			return resolvedHost + tail;
		}

		return host + tail;
	}

	/**
	 * Given an ip address and netmask, this method will return true if the
	 * specified host or host pattern matches the ip address.
	 * 
	 * Use normal IP notation to get a match. If a pattern contains a /, then
	 * the pattern is validated as a CIDR range (not a netmask pattern)
	 * 
	 * @see #prefixToMask(int)
	 * @param host
	 * @param pattern
	 * @return
	 */
	public static boolean matchesHostPattern(String host, String pattern) {
		try {
			if (pattern == null || host == null) {
				return false;
			}

			if (pattern.endsWith(StringDecoder.decode(""))) {
				int position = pattern.indexOf('*');
				String aPartial = pattern.substring(0, position);
				return host.startsWith(aPartial);
			} else if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
				com.velronia.commons.net.CidrMatcher c = new com.velronia.commons.net.CidrMatcher(pattern);
				return c.matches(host);
			} else {
				if (pattern.indexOf('/') <= 0) {
					if (FileUtil2.hasWildcard(pattern)) // pattern has * or ? in it, then use
					// wildcard
					{
						return FileUtil2.matchesWildcard(host, pattern);
					}
					// OK, no wildcard characters, just treat it as host name matching
					return host.equalsIgnoreCase(pattern);
				}
				try {
					com.velronia.commons.net.SubnetInfo si = new com.velronia.commons.net.SubnetInfo(pattern);
					si.setInclusive(true);
					com.velronia.commons.net.SubnetInfo.RangeInfo ci = si.getInfo();
					return ci.isInRange(host);
				} catch (Exception e) {
					LoggingFW.log(40000, "", StringDecoder.decode("") + pattern + StringDecoder.decode("") + e.getMessage());
				}
			}
		} catch (IllegalArgumentException e) {

		}
		return false;
	}

	/**
	 * Accepts either an IPv4 or IPv6 IP address or a host name. If it resolves
	 * to an IPv4 address, then that IPv4 address is returned. For an IPv6
	 * address or an unknown host, null is returned.
	 * 
	 * @param hostName
	 *            This can be either IP v4 or IP v6 address or a local or
	 *            Internet host name
	 * @return
	 */
	public static String toIpv4Address(String hostName) {
		try {
			InetAddress address = InetAddress.getByName(hostName);
			if (address instanceof Inet6Address) {
				return null;
			}

			if (address instanceof Inet4Address) {
				return address.getHostAddress();
			}
		} catch (UnknownHostException e) {
		}
		return null;
	}

	/**
	 * Returns the first usable IP address in the network. Sometimes we need
	 * this to be able to configure an interface. Example:
	 * 
	 * $ sudo ifconfig en1 alias 192.168.1.5 255.255.255.252 alias
	 * 
	 * @param address
	 *            The IP address of the interface
	 * @param netmask
	 * 
	 * @return
	 */
	public String firstUsableAddress(String address, int netmask) {

		if (netmask == 32) {
			return address;
		}
		try {

			long ipNumber = dottedToLong(address);
			long mask = prefixToMask(netmask);
			// Simple logical AND operation will give up the service address
			long serviceIp = and(ipNumber, mask);
			serviceIp++;
			return longToDotted(serviceIp);
		} catch (InvalidInputException e) {
		}
		return StringDecoder.decode("");
	}

	/**
	 * Performs a logical AND between address and netmask
	 * 
	 * @param address
	 * @param netmask
	 * @return
	 */
	private long and(long address, long netmask) {
		return address & netmask;
	}

	private String andAddresses(String address1, String address2) {
		long ipNumber;
		long mask;
		try {
			ipNumber = dottedToLong(address1);
			mask = dottedToLong(address2);
			ipNumber = and(ipNumber, mask);
			return longToDotted(ipNumber);
		} catch (InvalidInputException e) {
		}
		return StringDecoder.decode("");
	}

	/**
	 * Translate a binary address converted to string (from an int) to the
	 * standard as usually used in computer networks
	 * 
	 * @param binStr
	 * @return
	 */
	public String binaryToDotted(String binStr) {
		if (binStr == null) {
			return StringDecoder.decode("");
		}
		if (binStr.length() != 32) {
			return StringDecoder.decode("");
		}
		StringBuffer decimal = new StringBuffer(20);
		decimal.append(Integer.parseInt(binStr.substring(0, 8), 2)).append(StringDecoder.decode(""));
		decimal.append(Integer.parseInt(binStr.substring(8, 16), 2)).append(StringDecoder.decode(""));
		decimal.append(Integer.parseInt(binStr.substring(16, 24), 2)).append(StringDecoder.decode(""));
		decimal.append(Integer.parseInt(binStr.substring(24, 32), 2));
		return decimal.toString();
	}

	/**
	 * Converts a long value to a dotted IP address.
	 * 
	 * @param ipAddress
	 * @return
	 */
	public static String longToDotted(long ipAddress) {
		if (ipAddress == 0) {
			return StringDecoder.decode("");
		}

		String hexStr = Long.toHexString(ipAddress);
		hexStr = FileUtil2.padLeft(hexStr, 8, '0');
		if (hexStr.length() != 8) {
			return StringDecoder.decode("");
		}
		StringBuffer decimal = new StringBuffer(20);
		decimal.append(Integer.parseInt(hexStr.substring(0, 2), 16)).append(StringDecoder.decode(""));
		decimal.append(Integer.parseInt(hexStr.substring(2, 4), 16)).append(StringDecoder.decode(""));
		decimal.append(Integer.parseInt(hexStr.substring(4, 6), 16)).append(StringDecoder.decode(""));
		decimal.append(Integer.parseInt(hexStr.substring(6, 8), 16));
		return decimal.toString();
	}

	/**
	 * Returns the last usable IP address in the network. Normally, the last IP
	 * address if reserved for broadcast. So, if you have netmask 255.255.255.0
	 * and address 192.168.1.0, then the broadcast address will be 192.168.1.255
	 * and the last usable address will be 192.168.1.254
	 * 
	 * @param address
	 * @param netmask
	 * @return
	 */
	public String lastUsableAddress(String address, int netmask) {
		if (netmask == 32) {
			return address;
		}
		// Find the address
		long stubAddr;

		try {
			stubAddr = dottedToLong(address);
			long mask = prefixToMask(netmask);
			stubAddr = stubAddr | invert(mask);
			// Should be the last one and not the broadcast address
			// Subtract 1
			stubAddr--;
			return longToDotted(stubAddr);
		} catch (InvalidInputException e) {
		}
		return StringDecoder.decode("");
	}

	/**
	 * Returns the dotted netmask for the specified prefix length
	 * 
	 * @param subnetSize
	 * @return
	 */
	public String netmask(int subnetSize) {
		long netMask = prefixToMask(subnetSize);
		return longToDotted(netMask);
	}

	/**
	 * Converts a netmask prefix (/24, /27 etc) to the equivalent wildcard mask
	 * 
	 * @param netmask
	 *            A range between 1 & 32
	 * @return The wildcard form of the netmask
	 */
	public String wildcardMask(int netmask) {
		if (netmask > 32 || netmask <= 0) {
			return netmask + StringDecoder.decode("");
		}
		return invertedAddress(netmask(netmask));
	}

	/**
	 * Converts the specified dotted address to its equivalent binary form.
	 * 
	 * @param address
	 * @param delimiter
	 * @return
	 * @throws InvalidInputException
	 */
	public String toBinaryString(String address, String delimiter) throws InvalidInputException {

		if (address == null || address.length() == 0) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		StringTokenizer st = new StringTokenizer(address, StringDecoder.decode(""));
		if (st.countTokens() != 4) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		int aTempNode;
		String binStr = "";
		try {
			for (int i = 0; i < 4; i++) {
				aTempNode = Integer.parseInt(st.nextToken());
				if (i == 3) {
					binStr += FileUtil2.padLeft(Integer.toBinaryString(aTempNode), 8, '0');
				} else {
					binStr += FileUtil2.padLeft(Integer.toBinaryString(aTempNode), 8, '0') + delimiter;
				}
			}

		} catch (Exception e) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		return binStr;
	}

	/**
	 * Given an IPv4 subnet string value that could include a subnet mask
	 * description, we will normalize it to a host pattern.
	 * 
	 * @param pattern
	 * @return
	 */
	public static String normalizeHostPattern(String pattern, boolean lowerLimit) {
		if (pattern == null) {
			return null;
		}
		// Normalize or adjust the pattern if it is one of the commonly used formats
		if (pattern.endsWith(StringDecoder.decode(""))) {
			// 192.168.1.*
			Tokenizer tz = new Tokenizer(pattern.substring(0, pattern.length() - 1), '.', true);
			StringBuffer sb = new StringBuffer();
			String token;
			for (int i = 0; i < 4; ++i) {
				if (i > 0) {
					sb.append(StringDecoder.decode(""));
				}
				token = tz.tokenAt(i);
				if (token.isEmpty() == true) {
					if (lowerLimit) {
						sb.append("");
					} else {
						sb.append(StringDecoder.decode(""));
					}
				} else {
					sb.append(token);
				}
			}
			pattern = sb.toString();
		} else if (pattern.indexOf('/') > 0) {
			try {
				com.velronia.commons.net.SubnetInfo si = new com.velronia.commons.net.SubnetInfo(pattern);
				si.setInclusive(true);
				com.velronia.commons.net.SubnetInfo.RangeInfo ci = si.getInfo();
				if (lowerLimit) {
					pattern = ci.getLowAddress();
				} else {
					pattern = ci.getHighAddress();
				}
			} catch (Exception e) {
				LoggingFW.log(40000, "", StringDecoder.decode("") + pattern + StringDecoder.decode("") + e.getMessage());
				pattern = StringDecoder.decode("");
			}
		}
		return pattern;
	}

	/**
	 * Returns the network address associated with a given subnet, i.e. the
	 * address ANDed with the netmask.
	 * 
	 * @param address
	 *            A dotted IPv4 address
	 * @param netmask
	 *            The netmask prefix length
	 * @return
	 */
	public String networkAddress(String address, int netmask) {

		String mask = netmask(netmask);
		return andAddresses(address, mask);
	}

	/**
	 * Returns the total number of addresses in the range
	 * 
	 * @param networkAddress
	 * @param netmask
	 * @return
	 */
	public long addressCount(String networkAddress, int netmask) {
		long start, end;
		String firstAddress = this.firstUsableAddress(networkAddress, netmask);
		String lastUsableAddress = this.lastUsableAddress(networkAddress, netmask);
		try {
			start = dottedToLong(firstAddress);
			end = dottedToLong(lastUsableAddress);
			return end - start + 1;// + Include yourself
		} catch (InvalidInputException e) {
		}
		return 0;
	}

	/**
	 * Given a netmask prefix, we will return a long which is to be used
	 * internally for handling all netmask related activity.
	 * 
	 * @param netmaskLength
	 * @return 0 incase an invalid prefix is sent in.
	 */
	public long prefixToMask(int netmaskLength) {
		if (netmaskLength > 32 || netmaskLength <= 0) {
			return 0;
		}
		long netMask = 0xFFFFFFFFL;
		// Get rid of the hosts
		netMask = netMask << (32 - netmaskLength);
		netMask = netMask & 0xFFFFFFFFL;// because we are only dealing with ipv4
		return netMask;
	}

	/**
	 * Returns a long representation of the IP address in a string.
	 * 
	 * @param address
	 * @return
	 * @throws InvalidInputException
	 */
	public static long dottedToLong(String address) throws InvalidInputException {

		if (address == null || address.length() == 0) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}

		// Has wildcard characters? If it is, translate them to 0's
		if (address.contains(StringDecoder.decode(""))) {
			// replace them with 0's
			address = address.replace('*', '0');

			// If there are less than 4 tokens, we just keep pad it
			// until we get to four.

			if (!FileUtil2.isIpAddress(address)) {
				address += StringDecoder.decode("");
			}
			if (!FileUtil2.isIpAddress(address)) {
				address += StringDecoder.decode("");
			}
			if (!FileUtil2.isIpAddress(address)) {
				address += StringDecoder.decode("");
			}
			if (!FileUtil2.isIpAddress(address)) {
				throw new InvalidInputException(StringDecoder.decode(""));
			}
		}

		// Does address have a netmask? If it does, strip it
		if (address.indexOf('/') > 0) {
			int position = address.indexOf('/');
			address = address.substring(0, position);
		}

		address = address.trim();
		StringTokenizer st = new StringTokenizer(address, StringDecoder.decode(""));
		if (st.countTokens() != 4) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}

		long ipNumber = 0;
		for (int i = 3; i >= 0; i--) {
			ipNumber = (long) (ipNumber + Long.parseLong(st.nextToken()) * Math.pow(256, i));
		}
		return ipNumber;
	}

}
