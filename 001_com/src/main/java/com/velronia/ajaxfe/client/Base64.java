/*
 * Converts between bytes and Base64 text. encode packs each group of three bytes into four
 * characters from encodeTable, and decode drops any character the lookup table does not map,
 * sizing its output from the count it keeps.
 */
package com.velronia.ajaxfe.client;

public class Base64 {
	private static char encodeTable[] = unnamed.D.k("").toCharArray();

	/**
	 * Maps each char code 0..255 to its 6-bit value, or to -1 for characters decode skips, such as
	 * '=' or whitespace.
	 */
	private static byte decodeTable[] = new byte[256];

	static {
		int i;
		for (i = 0; i < 256; i++)
			decodeTable[i] = (byte) -1;
		for (i = 'A'; i <= 'Z'; i++)
			decodeTable[i] = (byte) (i - 'A');
		for (i = 'a'; i <= 'z'; i++)
			decodeTable[i] = (byte) (26 + i - 'a');
		for (i = '0'; i <= '9'; i++)
			decodeTable[i] = (byte) (52 + i - '0');
		decodeTable['+'] = 62;
		decodeTable['/'] = 63;
	}

	public static char[] encode(byte[] plain) {
		// Four characters per started group of three bytes: 4 bytes give ((4+2)/3)*4 = 8, and
		// empty input gives an empty array.
		char[] cipher = new char[((plain.length + 2) / 3) * 4];
		int inIx = 0, outIx = 0;
		while (inIx < plain.length) {
			boolean byte2Read = false;
			boolean byte3Read = false;
			int buffer = 0xFF & plain[inIx++];
			buffer <<= 8; // Make room for next byte
			if (inIx < plain.length) {
				buffer |= 0xFF & plain[inIx];
				byte2Read = true;
			}
			inIx++;
			buffer <<= 8; // Make room for next byte
			if (inIx < plain.length) {
				buffer |= 0xFF & plain[inIx];
				byte3Read = true;
			}
			inIx++;
			// A missing second or third byte leaves zero bits and writes the table's index-64
			// character, so the table needs 65 entries; one byte 0x4D yields two data characters
			// and two of those.
			cipher[outIx + 3] = encodeTable[byte3Read ? buffer & 0x3F : 64];
			buffer >>= 6;
			cipher[outIx + 2] = encodeTable[byte2Read ? buffer & 0x3F : 64];
			buffer >>= 6;
			cipher[outIx + 1] = encodeTable[buffer & 0x3F];
			buffer >>= 6;
			cipher[outIx + 0] = encodeTable[buffer & 0x3F];
			outIx += 4;
		}
		return cipher;
	}

	public static byte[] decode(char[] cipher) {
		int validChars = cipher.length;
		for (int i = 0; i < cipher.length; i++)
			if (cipher[i] > 0xFF || decodeTable[cipher[i]] < 0) {
				validChars--;
			}
		// Each 4 kept characters give 3 bytes, and a remainder of 3 or 2 adds 2 or 1: the 3 kept
		// characters of "TWE=" give 2 bytes.
		int length = 3 * (validChars / 4);
		if ((validChars % 4) == 3) {
			length += 2;
		}
		if ((validChars % 4) == 2) {
			length += 1;
		}
		byte[] plain = new byte[length];
		int bufferLength = 0;
		int buffer = 0;
		int ix = 0;
		int o_ix = 0;
		while (ix < cipher.length) {
			// Chars above 0xFF are tested first because they would index past the 256-entry table.
			byte b = cipher[ix] > 0xFF ? -1 : decodeTable[cipher[ix]];
			if (b >= 0) {
				bufferLength += 6;
				buffer <<= 6;
				buffer |= b;
				// At 8 or more pending bits the top byte is emitted and at most 4 bits remain;
				// bits shifted out of the int are never read.
				if (bufferLength >= 8) {
					bufferLength -= 8;
					plain[o_ix++] = (byte) ((buffer >> bufferLength) & 0xFF);
				}
			}
			ix++;
		}
		// Compares the bytes written with the precomputed size and throws an Error, not a checked
		// exception, if they differ.
		if (o_ix != plain.length) {
			throw new Error(unnamed.D.k("") + o_ix + unnamed.D.k("") + plain.length + unnamed.D.k(""));
		}
		return plain;
	}
}
