/*
 * Holds a 16-byte digest and an integer count; the digest array is allocated once in the
 * constructor and afterwards only overwritten in place.
 */
package com.velronia.delta;

import com.velronia.util.Digests;

import java.io.Serializable;

/**
 * Stores a 16-byte digest as an array of bytes, together with a count.
 */
public class Checksum2 implements Serializable {
	byte[] digest;
	int count;

	public Checksum2() {
		count = 0;
		digest = new byte[16];
	}

	public String toString() {
		return unnamed.StringDecoder.decode("") + count + unnamed.StringDecoder.decode("") + Digests.toHex(digest);
	}

	public byte[] getDigest() {
		return digest;
	}

	public int getCount() {
		return count;
	}
	
	public void setCount(int c) {
		count = c;
	}

	public String getDigestHex() {
		return Digests.toHex(digest);
	}

	/**
	 * Copies the first 16 bytes of b into the existing array; a shorter array throws
	 * IndexOutOfBoundsException.
	 */
	void setDigest(byte[] b) {
		System.arraycopy(b, 0, digest, 0, 16);
	}

}
