/*
 * Parses an IPv4 address with a prefix length into 32-bit ints for the address, netmask, network
 * and broadcast address. The input is either one CIDR string or an address plus a mask. Each
 * constructor runs parseCidr once; the mask form is first turned into CIDR text by counting the
 * mask's set bits. getInfo returns an anonymous object whose methods read these fields and the
 * inclusive flag at call time. They convert ints back to text through toOctets and joinOctets. The
 * inclusive flag decides whether the network and broadcast addresses count as hosts.
 */
package com.velronia.web;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

public class SubnetInfo {

	private final static String EMPTY_TEXT = "";
	private final static String DELIMITER_TEXT = "";

	private final static Pattern CIDR_PATTERN = Pattern.compile("");
	private final static Pattern IP_PATTERN = Pattern.compile("");

	private final static int ADDRESS_BITS = 32;

	private int address = 0;
	private int netmask = 0;
	private int networkAddress = 0;
	private int broadcastAddress = 0;
	private boolean inclusive = false;

	public SubnetInfo(String address, String mask) {
		// The mask is parsed to an int and reduced to its prefix length before the normal CIDR
		// path runs.
		parseCidr(combine(address, mask));
	}

	public SubnetInfo(String cidrString) {
		parseCidr(cidrString);
	}

	private String combine(String address, String mask) {
		return address + "" + bitCount(parseAddress(mask));
	}

	private void parseCidr(String cidr) {
		Matcher matcher = CIDR_PATTERN.matcher(cidr);

		if (matcher.matches()) {
			address = toInt(matcher);

			// checkRange excludes its lower bound, so prefix lengths 1 to 32 pass and 0 throws.
			final int cidrPart = checkRange(Integer.parseInt(matcher.group(5)), 0, ADDRESS_BITS);

			// Sets the top cidrPart bits; for example, 24 gives 0xFFFFFF00. This relies on netmask
			// starting at zero, which holds because parseCidr runs once per instance.
			for (int j = 0; j < cidrPart; ++j) {
				netmask |= (0x1 << (31 - j));
			}

			// For example, address 0x0A010203 with mask 0xFFFFFF00 gives network 0x0A010200; the
			// broadcast below sets every host bit, giving 0x0A0102FF.
			networkAddress = (address & netmask);

			broadcastAddress = (networkAddress | (~netmask));
		} else {
			throw new IllegalArgumentException(StringDecoder.decode("") + cidr + StringDecoder.decode(""));
		}
	}

	/**
	 * Counts set bits by summing in parallel: first per 2-bit pair, then per 4-, 8-, 16- and
	 * 32-bit group. The total is at most 32 and fits in 6 bits, hence the final mask. For example,
	 * 0xFFFFFF00 yields 24.
	 */
	int bitCount(int i) {
		i = i - ((i >>> 1) & 0x55555555);
		i = (i & 0x33333333) + ((i >>> 2) & 0x33333333);
		i = (i + (i >>> 4)) & 0x0f0f0f0f;
		i = i + (i >>> 8);
		i = i + (i >>> 16);
		return i & 0x3f;
	}

	private int[] toOctets(int address) {
		int[] result = new int[4];

		// Index 0 receives the highest byte and index 3 the lowest; for example, 0x0A010203 gives
		// [10, 1, 2, 3].
		for (int j = ADDRESS_BITS / 8 - 1; j >= 0; --j) {
			result[j] |= ((address >>> (8 * ((ADDRESS_BITS / 8 - 1) - j))) & 0xff);
		}

		return result;
	}

	private int toInt(Matcher matcher) {
		int address = 0;

		// Groups 1 to 4 are the octets, most significant first. The lower bound -1 is exclusive,
		// so each octet must be 0 to 255.
		for (int j = 1; j <= (ADDRESS_BITS / 8); ++j) {
			address |= ((checkRange(Integer.parseInt(matcher.group(j)), -1, 255) & 0xff) << (8 * ((ADDRESS_BITS / 8) - j)));
		}

		return address;
	}

	private int checkRange(int value, int begin, int end) {
		if ((value > begin) && (value <= end)) {
			return value;
		}

		else
			throw new IllegalArgumentException(StringDecoder.decode("") + value + StringDecoder.decode("") + begin + StringDecoder.decode("") + end
					+ StringDecoder.decode(""));
	}

	private String joinOctets(int[] octets) {
		StringBuilder returnBuffer = new StringBuilder();

		for (int j = 0; j < octets.length; ++j) {
			returnBuffer.append(octets[j]);

			// The separator goes only between octets, never after the last one.
			if (j != (octets.length - 1)) {
				returnBuffer.append(StringDecoder.decode(""));
			}
		}

		return returnBuffer.toString();
	}

	private int parseAddress(String addr) throws IllegalArgumentException {
		Matcher matcher = IP_PATTERN.matcher(addr);

		if (matcher.matches()) {
			return toInt(matcher);
		} else {
			throw new IllegalArgumentException(StringDecoder.decode("") + addr + StringDecoder.decode(""));
		}
	}

	public final Object getInfo() {
		return new Object() {
			public boolean contains(String address) {
				int address2 = parseAddress(address);
				return inRange(address2);
			}

			public int parse(String address) {
				return parseAddress(address);
			}

			private boolean inRange(int address) {
				// Subtracting the first host gives an offset; the address is in range when that
				// offset lies between zero and last minus first.
				int pos = address - getFirstHostValue();

				return ((pos >= 0) && (pos <= (getLastHostIndex() - getFirstHostValue())));
			}

			private int getAddressValue() {
				return address;
			}

			public String getAddressText() {
				return joinOctets(toOctets(getAddressValue()));
			}

			private int getNetmaskValue() {
				return netmask;
			}

			public String getNetmaskText() {
				return joinOctets(toOctets(getNetmaskValue()));
			}

			private int getNetworkValue() {
				return networkAddress;
			}

			public String getNetworkAddressText() {
				return joinOctets(toOctets(getNetworkValue()));
			}

			private int getBroadcastValue() {
				return broadcastAddress;
			}

			public String getBroadcastText() {
				return joinOctets(toOctets(getBroadcastValue()));
			}

			public int getHostCount() {
				// When not inclusive, the network and broadcast addresses are dropped: /24 gives
				// 255 - 1 = 254 hosts, and 256 when inclusive. /31 and /32 give 0 when not
				// inclusive, as a negative count is clamped.
				int count = (broadcastAddress - networkAddress) + (isInclusive() ? 1 : -1);

				return ((count < 0) ? 0 : count);
			}

			private int getFirstHostValue() {
				if (isInclusive()) {
					return getNetworkValue();
				} else {
					// With no address between network and broadcast there is no usable host, and 0
					// is returned; getLastHostIndex does the same.
					return ((broadcastAddress - networkAddress) > 1) ? (networkAddress + 1) : 0;
				}
			}

			public String getFirstHost() {
				return joinOctets(toOctets(getFirstHostValue()));
			}

			private int getLastHostIndex() {
				if (isInclusive()) {
					return getBroadcastValue();
				} else {
					return ((broadcastAddress - networkAddress) > 1) ? (broadcastAddress - 1) : 0;
				}
			}

			public String getLastHost() {
				return joinOctets(toOctets(getLastHostIndex()));
			}

			public String[] getHosts() {
				String[] hosts = new String[getHostCount()];

				if (hosts.length == 0) {
					return hosts;
				}

				// Walks from the first to the last host value, one entry per address. The array
				// size from getHostCount equals last minus first plus one in both modes.
				for (int j = 0, hostIndex = getFirstHostValue(); hostIndex <= getLastHostIndex(); ++j, ++hostIndex) {
					hosts[j] = joinOctets(toOctets(hostIndex));
				}

				return hosts;
			}

			public String getAddressAndNetmask() {
				// Rebuilds address-plus-mask text by re-parsing the netmask text and counting its
				// bits.
				return combine(joinOctets(toOctets(getAddressValue())), joinOctets(toOctets(getNetmaskValue())));
			}

			@Override
			public String toString() {
				StringBuilder info = new StringBuilder();

				info.append(StringDecoder.decode("")).append(getAddressAndNetmask()).append(StringDecoder.decode(""));
				info.append(StringDecoder.decode("")).append(getNetmaskText()).append(StringDecoder.decode(""));
				info.append(StringDecoder.decode("")).append(getNetworkAddressText()).append(StringDecoder.decode(""));
				info.append(StringDecoder.decode("")).append(getBroadcastText()).append(StringDecoder.decode(""));
				info.append(StringDecoder.decode("")).append(getFirstHost()).append(StringDecoder.decode(""));
				info.append(StringDecoder.decode("")).append(getLastHost()).append(StringDecoder.decode(""));
				info.append(StringDecoder.decode("")).append(getHostCount()).append(StringDecoder.decode(""));

				return info.toString();
			}
		};
	}

	/**
	 * Also affects objects already returned by getInfo, since they read this field each time they
	 * are called.
	 */
	public void setInclusive(boolean inclusive) {
		this.inclusive = inclusive;
	}

	public boolean isInclusive() {
		return inclusive;
	}
}
