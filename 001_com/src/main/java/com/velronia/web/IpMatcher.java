package com.velronia.web;

import com.velronia.util.Tokenizer;
import com.velronia.logging.Logger2;

import java.net.InetAddress;
import java.net.UnknownHostException;

import unnamed.StringDecoder;

/**
 * Check if the IP address falls within the range of an IP/prefix length
 * 
 */
public final class IpMatcher {
	private final InetAddress address;
	private final int prefixLength;

	/**
	 * Takes a specific IP address or a range specified as IP/prefix length.
	 * 
	 * @param ipAddress the address or range to be matched.
	 */
	public IpMatcher(String ipAddress) {
		if (ipAddress.indexOf('/') > 0) {
			Tokenizer st = new Tokenizer(ipAddress, "");
			ipAddress = st.token(0);
			prefixLength = Integer.parseInt(st.token(1));
		} else {
			prefixLength = -1;
		}

		address = resolveAddress(ipAddress);
	}

	private InetAddress resolveAddress(String ipAddress) {
		try {
			return InetAddress.getByName(ipAddress);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(StringDecoder.decode("") + ipAddress, e);
		}
	}

	/**
	 * Returns true if the address matches the configured address or falls into the configured subnet range.
	 */
	public boolean matches(String address) {
		try {
			InetAddress addressToMatch = resolveAddress(address);

			if (!this.address.getClass().equals(addressToMatch.getClass())) {
				return false;
			}

			if (prefixLength < 0) {
				return addressToMatch.equals(this.address);
			}

			byte[] addr = addressToMatch.getAddress();
			byte[] matchAddr = this.address.getAddress();

			// Compare the whole bytes covered by the prefix, then the remaining bits
			int length = prefixLength;
			int addrOffset = 0;
			int matchAddrOffset = 0;
			int nMaskBits = length / 8;

			byte finalByte = (byte) (0xFF00 >> (length & 0x7));

			for (int counter = 0; counter < nMaskBits; counter++) {
				if (addr[addrOffset++] != matchAddr[matchAddrOffset++]) {
					return false;
				}
			}

			if (finalByte != 0) {
				return ((addr[addrOffset] & finalByte) == (matchAddr[matchAddrOffset] & finalByte));
			}

			return true;
		} catch (IllegalArgumentException ex) {
			Logger2.log(10000, this, StringDecoder.decode("") + address);

		}
		return false;
	}
}
