package com.velronia.ajaxfe.client;

import unnamed.StringDecoder;

/**
 * A Base64 Encoder/Decoder.
 * 
 */
public class Base64 {
	
	/**
	 * The Base64 alphabet, followed by the padding character at index 64.
	 */
	private static char[] alphabet = StringDecoder.decode("").toCharArray();

	/**
	 * Translation table to decode Base64 data.
	 */
	private static byte[] decodeTable = new byte[ 256];

	static { // Fill decodeTable and initialize to invalid value
		int i = 0;
		for( i=0; i<256; ++i) {
			decodeTable[i] = (byte) -1;
		}
		for( i='A'; i<='Z'; ++i) {
			decodeTable[i] = (byte) (i-'A');
		}// for
		for( i='a'; i<='z'; ++i) {
			decodeTable[i] = (byte) (26 + i-'a');
		}// for
		for( i='0'; i<='9'; ++i) {
			decodeTable[i] = (byte) (52 + i-'0');
		}// for
		decodeTable['+'] = 62;
		decodeTable['/'] = 63;
	}// static

	/**
	 * Decodes a char[] containing Base64 data into a raw byte array.
	 * Characters that are not part of the Base64 alphabet are ignored.
	 *
	 * @param g The Base64 data to decode.
	 * @return Decoded data.
	 */
	public static byte[] decode( char[] g) {
		int lengthEnd = g.length;
		for( int i=0; i<g.length; ++i)
			if( g[i] > 255 || decodeTable[g[i]] < 0)
				--lengthEnd;
		int lengthClear = (lengthEnd/4)*3;
		if( (lengthEnd % 4) == 3) lengthClear += 2;
		if( (lengthEnd % 4) == 2) lengthClear += 1;
		byte[] result = new byte[ lengthClear];
		int lengthChars = 0;
		int lengthBytes = 0;
		int buffer = 0;
		for( int i=0; i<g.length; ++i) {
			byte tmp = (g[i] > 255) ? (byte) -1 : decodeTable[g[i]];
			if( tmp < 0)
				continue;
			lengthChars += 6;
			buffer = (buffer << 6) | tmp;
			if( lengthChars >= 8) {
				lengthChars -= 8;
				result[lengthBytes++] = (byte) (buffer >> lengthChars & 0xFF);
			}// if
		}// for
		if( lengthBytes != result.length)
			throw new Error( StringDecoder.decode("") +  lengthBytes + StringDecoder.decode("") + result.length + StringDecoder.decode(""));
		return result;// raw
	}// decode

	/**
	 * Encodes a byte[] of raw 8-bit bytes into Base64 characters. No
	 * blanks or line breaks are inserted.
	 *
	 * @param clear The data to encode.
	 * @return The encoded Base64 data.
	 */
	public static char[] encode( byte[] clear) {
		char[] g = new char[ (clear.length + 2) / 3 * 4];
		int pos = 0;
		int code = 0;
		for( int i=0; i<clear.length; ) {
			boolean val1 = false, val2 = false;
			code = (0xFF & clear[i]) << 8;
			if( i+1 < clear.length) { code |= clear[i+1]&0xFF; val2 = true; }
			code <<= 8;
			if( i+2 < clear.length) { code |= clear[i+2]&0xFF; val1 = true; }
			i += 3;
			g[pos+3] = alphabet[ val1 ? code & 0x3F : 64]; code >>= 6;
			g[pos+2] = alphabet[ val2 ? code & 0x3F : 64]; code >>= 6;
			g[pos+1] = alphabet[ code & 0x3F];             code >>= 6;
			g[pos+0] = alphabet[ code & 0x3F];
			pos += 4;
		}// for
		return g;
	}// encode
}// Base64
