package com.velronia.commons.net;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

/**
 * Subnet/host/network information.
 */
public class SubnetInfo {

	private static final Pattern ADDRESS_PATTERN = Pattern
			.compile(""); //$NON-NLS-1$
	private static final Pattern CIDR_PATTERN = Pattern
			.compile(""); //$NON-NLS-1$
	private static final int BITS = 32;

	private int address = 0;

	private int network = 0;

	private int broadcast = 0;

	private int netmask = 0;

	private boolean inclusive = false;

	private static final String EMPTY = ""; //$NON-NLS-1$

	private static final String BLANK = ""; //$NON-NLS-1$

	/**
	 * @param address String containing IPv4 address
	 * @param mask String containing IPv4 subnet mask
	 */
	public SubnetInfo (String address, String mask) {
		parseCidr(formatAddress(address, mask));
	}
	/**
	 * @param cidr String containing an IPv4 address followed by a prefix length
	 */
	public SubnetInfo(String cidr) {
		parseCidr(cidr);
	}
	private void parseCidr(String cidr) {
		Matcher matcher = CIDR_PATTERN.matcher(cidr);
		if (matcher.matches()) {
			address=packOctets(matcher);
			int prefixLength = requireInRange(Integer.parseInt(matcher.group(5)), 0, 32);
			for(int i = 0; i < prefixLength; i++) {
				this.netmask |=(0x1<<(31-i));
			}
			this.network=address&netmask;
			this.broadcast=network|~netmask;
		}else {
			throw new IllegalArgumentException(StringDecoder.decode("") + cidr +StringDecoder.decode("")); 
		}
	}
	/**
	 * @param address String containing IPv4 address
	 * @param mask String containing IPv4 subnet mask
	 * @return the address followed by the prefix length of the mask
	 */
	private String formatAddress(String address, String mask) {
		return address + "" + bitCount(parseAddress(mask));
	}
	public final RangeInfo getInfo() {
		return new RangeInfo();
	}

	/**
	 * Address information of the enclosing subnet.
	 */
	public final class RangeInfo {
			@Override
			public String toString() {
				StringBuilder buf = new StringBuilder()
				.append(StringDecoder.decode("")).append(getCidrString()).append(StringDecoder.decode("")) 
				.append(StringDecoder.decode("")).append(getNetmaskAddress()).append(StringDecoder.decode("")) 
				.append(StringDecoder.decode("")).append(getNetworkAddress()).append(StringDecoder.decode("")) 
				.append(StringDecoder.decode("")).append(getBroadcastAddress()).append(StringDecoder.decode("")) 
				.append(StringDecoder.decode("")).append(getLowAddress()).append(StringDecoder.decode("")) 
				.append(StringDecoder.decode("")).append(getHighAddress()).append(StringDecoder.decode("")) 
				.append(StringDecoder.decode("")).append(getAddressCount()).append(StringDecoder.decode("")); 
				return buf.toString();
			}
			/**
			 * @return This object's dotted-format IP address, as a String.
			 */
			public String getAddress() {
				return joinOctets(toOctets(getAddressInt()));
			}
			/**
			 * @return This object's IP address as a packed integer.
			 */
			private int getAddressInt() {
				return address;
			}
			/**
			 * @return The broadcast address for this subnet (dotted-format String).
			 */
			public String getBroadcastAddress() {
				return joinOctets(toOctets(getBroadcastInt()));
			}
			/**
			 * @return The broadcast address for this subnet (as a packed integer).
			 */
			private int getBroadcastInt() {
				return broadcast;
			}
			/**
			 * @return The CIDR representation of this subnet's
			 * network information.
			 */
			public String getCidrString() {
				return formatAddress(joinOctets(toOctets(getAddressInt())), joinOctets(toOctets(getNetmaskInt())));
			}
			/**
			 * @return The count of addresses in this subnet.
			 */
			public int getAddressCount() {
				int count = (getBroadcastInt() - getNetworkInt() + (isInclusive() ? 1 : -1));
				if(count < 0) {
					count = 0;
				}
				return count;
			}
			/**
			 * @return The first (low) address in this subnet, as dotted-format String.
			 */
			public String getLowAddress() {
				return joinOctets(toOctets(getLowInt()));
			}
			/**
			 * @return The first (low) address in this subnet, as a packed integer.
			 */
			private int getLowInt() {
				if(isInclusive()) {
					return getNetworkInt();
				} else if (getBroadcastInt() - getNetworkInt() > 1) {
					return getNetworkInt() + 1;
				} else {
					return 0;
				}
			}
			/**
			 * @return The network address for this subnet, as dotted-format String.
			 */
			public String getNetworkAddress() {
				return joinOctets(toOctets(getNetworkInt()));
			}
			/**
			 * @return The network address for this subnet, as a packed integer.
			 */
			private int getNetworkInt() {
				return network;
			}
			/**
			 * @return The netmask for this subnet, in dotted-format.
			 */
			public String getNetmaskAddress() {
				return joinOctets(toOctets(getNetmaskInt()));
			}
			/**
			 * @return The netmask for this subnet, as a packed integer.
			 */
			private int getNetmaskInt() {
				return netmask;
			}
			/**
			 * @return The high address in the current subnet (String).
			 */
			public String getHighAddress() {
				return joinOctets(toOctets(getHighInt()));
			}
			/**
			 * @return The high address in the current subnet (packed integer).
			 */
			private int getHighInt() {
				if(isInclusive()) {
					return getBroadcastInt();
				} else if (getBroadcastInt() - getNetworkInt() > 1) {
					return getBroadcastInt() - 1;
				} else {
					return 0;
				}
			}
			/**
			 * @return All addresses of this subnet (Strings).
			 */
			public String[] getAddresses() {
				String[] results = new String[getAddressCount()];
				if(results.length == 0) {
					return results;
				}
				int current = getLowInt();
				int[] octets = null;
				int i=0;
				for(;current<=getHighInt();current++) {
					octets = toOctets(current);
					results[i++] = joinOctets(octets);
				}
				return results;
			}		
			/**
			 * @param address String representation to check.
			 * @return {@code true} if the address is in the range represented by 
			 *         this object.
			 */
			public boolean isInRange(String address) {
				return inRange(parseAddress(address));
			}
			/**
			 * @param address dotted-format address
			 * @return the address as a packed integer
			 */
			public int toInteger(String address) {
				return parseAddress(address);
			}
			/*
			 * Check if the integer representation of an address  
			 * is within the range given by the network mask.
			 * 
			 * @param address the address to check
			 * @return true if address is within the network
			 */
			private boolean inRange(int address) {
				int diff = address - getLowInt();
				return (diff >= 0) && (diff <= (getHighInt() - getLowInt()));
			}

	}

	/*
	 * Convert a packed integer address into an array of
	 * octets representing the IPv4 address.
	 */
	private int[] toOctets(int val) {
		int[] octets = new int[4];
		for (int i=(octets.length-1); i>=0; i--) {
			octets[i] |= ((val >>> (8 * (3-i))) & 0xFF);
		}
		return octets;
	}
	private int parseAddress(String address) {
		Matcher matcher = ADDRESS_PATTERN.matcher(address);
		if (matcher.matches()) {
			return packOctets(matcher);
		}
		throw new IllegalArgumentException(StringDecoder.decode("") + address + StringDecoder.decode("")); 
	}
	/**
	 * Join an array of ints into a dotted-format string.
	 * 
	 * @param octets
	 * @return string joined by dots.
	 */
	private String joinOctets(int[] octets) {
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < octets.length; i++) {
			str.append(octets[i]);
			if (i != (octets.length - 1)) {
				str.append(StringDecoder.decode("")); //$NON-NLS-1$
			}
		}
		return str.toString();
	}
	/*
	 * Count the number of 1-bits in a 32-bit integer.
	 */
	int bitCount(int i) {
		i = i - ((i >>> 1) & 0x55555555);
		i = (i & 0x33333333) + ((i >>> 2) & 0x33333333);
		i = (i + (i >>> 4)) & 0x0f0f0f0f;
		i = i + (i >>> 8);
		i = i + (i >>> 16);
		return i & 0x3f;
	}

	/*
	 * Check that a value lies above min and not above max.
	 * 
	 * @param value value to check
	 * @return value if it is within range 
	 * @throws IllegalArgumentException if value is out of range 
	 */
	private int requireInRange(int value, int min, int max) {
		if(value <= min || value > max) {
			throw new IllegalArgumentException(StringDecoder.decode("") + value + StringDecoder.decode("") + min + StringDecoder.decode("") + max + StringDecoder.decode("")); 
		}
		return value;
	}

	public void setInclusive(boolean inclusive) {
		this.inclusive = inclusive;
	}

	public boolean isInclusive() {
		return inclusive;
	}

	/*
	 * Pack the four matched octets into an integer.
	 */
	private int packOctets(Matcher matcher) {
		int address = 0;
		for (int i = 1; i <= 4; ++i) {
			int val = requireInRange(Integer.parseInt(matcher.group(i)), -1, 255) & 0xFF;
			address |= val << 8 * (4 - i);
		}
		return address;
	}


}
