/*
 * Converts between Java primitives, their arrays and big-endian byte arrays, which put the most
 * significant byte first. Array decoders split the input into fixed-width groups and pass each
 * group to a single-value decoder; array encoders call a single-value encoder and copy each result
 * to offset index × width. Booleans and strings use self-describing layouts that start with a
 * 4-byte count, and each layout's encoder and decoder must agree on it. When an input is null or
 * fails a length check, array results are null and single values are 0 or false.
 */
package com.velronia.util;

public class ByteConversions {

	/**
	 * Reads the layout written by booleansToBytes: a 4-byte big-endian count, then the flags
	 * packed eight per byte with the high bit first.
	 */
	public static boolean[] bytesToBooleans(byte[] input) {
		if (input == null || input.length < 4) {
			return null;
		}
		byte[] b = new byte[4];

		// Decode the first 4 bytes as integer
		b[0] = input[0];
		b[1] = input[1];
		b[2] = input[2];
		b[3] = input[3];

		// The header count sets the result length, so unused low bits in the last data byte are
		// ignored; for example, count 3 with data byte 0xA0 (1010 0000) gives true, false, true.
		boolean[] bool = new boolean[bytesToInt(b)];
		// j is the data byte being read, starting after the 4-byte header, and k is the bit
		// position counting down from 7; after bit 0, reading moves to bit 7 of the next byte.
		for (int i = 0, j = 4, k = 7; i < bool.length; i++) {
			bool[i] = ((input[j] >> k--) & 0x01) == 1 ? true : false;
			if (k < 0) {
				j++;
				k = 7;
			}
		}
		return bool;
	}

	public static byte[] longToBytes(final long inLong) {
		byte array[] = new byte[8];
		// Each shift brings one byte into the low 8 bits; for example, 0x0102 becomes
		// 0,0,0,0,0,0,1,2.
		array[0] = (byte) ((inLong >> 56) & 0xFF);
		array[1] = (byte) ((inLong >> 48) & 0xFF);
		array[2] = (byte) ((inLong >> 40) & 0xFF);
		array[3] = (byte) ((inLong >> 32) & 0xFF);
		array[4] = (byte) ((inLong >> 24) & 0xFF);
		array[5] = (byte) ((inLong >> 16) & 0xFF);
		array[6] = (byte) ((inLong >> 8) & 0xFF);
		array[7] = (byte) ((inLong >> 0) & 0xFF);
		return array;
	}

	public static short[] bytesToShorts(byte[] input) {
		if (input == null) {
			return null;
		}
		// An odd length cannot be split into 2-byte pairs, so no partial result is returned.
		if (input.length % 2 != 0) {
			return null;
		}
		// One scratch buffer is refilled for every pair; bytesToShort only reads it, so reusing it
		// is safe.
		byte b[] = new byte[2];
		short data[] = new short[input.length / 2];
		for (int i = 0; i < data.length; i++) {
			b[0] = input[i * 2];
			b[1] = input[i * 2 + 1];
			data[i] = bytesToShort(b);
		}
		return data;
	}

	public static String bytesToString(byte[] bytes) {
		if (bytes == null) {
			return null;
		} else {
			// Uses the platform default charset, as stringToBytes does, so the two round-trip only
			// under the same default.
			return new String(bytes);
		}
	}

	public static byte[] shortsToBytes(short[] inShort) {
		if (inShort == null) {
			return null;
		}
		byte d[] = new byte[inShort.length * 2];
		for (int i = 0; i < inShort.length; i++) {
			byte[] temp = shortToBytes(inShort[i]);
			System.arraycopy(temp, 0, d, i * 2, temp.length);
		}
		return d;
	}

	public static int[] bytesToInts(byte[] input) {
		if (input == null) {
			return null;
		}
		// The length must be a multiple of 4, as every int takes 4 bytes.
		if (input.length % 4 != 0) {
			return null;
		}
		byte b[] = new byte[4];
		int data[] = new int[input.length / 4];
		for (int i = 0; i < data.length; i++) {
			b[0] = input[i * 4];
			b[1] = input[i * 4 + 1];
			b[2] = input[i * 4 + 2];
			b[3] = input[i * 4 + 3];
			data[i] = bytesToInt(b);
		}
		return data;
	}

	public static float bytesToFloat(byte[] bytes) {
		if (bytes == null || bytes.length != 4) {
			return 0;
		}
		// Reinterprets the raw int bits as a float, the inverse of floatToBytes.
		return Float.intBitsToFloat(bytesToInt(bytes));
	}

	/**
	 * Reads the layout written by stringsToBytes: a string count, then one 4-byte length per
	 * string, then the string bytes back to back.
	 */
	public static String[] bytesToStrings(byte[] input) {
		if (input == null || input.length < 4) {
			return null;
		}
		// Decode the first 4 bytes as integer
		byte[] b = new byte[4];
		System.arraycopy(input, 0, b, 0, 4);
		int stringCnt = bytesToInt(b);

		// Decode next few bytes to get number of bytes for each string
		if (input.length < 4 + stringCnt * 4) {
			return null;
		}
		b = new byte[stringCnt * 4];
		System.arraycopy(input, 4, b, 0, b.length);
		int[] strLen = bytesToInts(b);
		if (strLen == null) {
			return null;
		}

		// Decode the bytes to for each of individual strings
		String[] strs = new String[stringCnt];

		// Read offset of the first string's bytes, just past the count and the length table.
		int cnt = 4 + stringCnt * 4;
		byte bytes[];
		for (int i = 0; i < stringCnt; i++) {
			// A zero length leaves the entry null, so both null and empty strings written by
			// stringsToBytes decode as null.
			if (strLen[i] > 0) {
				// A length that runs past the end of the input returns null instead of a truncated
				// string.
				if (input.length < cnt + strLen[i]) {
					return null;
				}
				bytes = new byte[strLen[i]];
				System.arraycopy(input, cnt, bytes, 0, strLen[i]);
				cnt += strLen[i];
				strs[i] = bytesToString(bytes);
			}
		}

		return strs;
	}

	public static byte[] charsToBytes(char[] inChar) {
		if (inChar == null) {
			return null;
		}
		// Each char is one UTF-16 code unit written as 2 big-endian bytes; no charset is involved.
		byte d[] = new byte[inChar.length * 2];
		for (int i = 0; i < inChar.length; i++) {
			byte[] temp = charToBytes(inChar[i]);
			System.arraycopy(temp, 0, d, i * 2, temp.length);
		}
		return d;
	}

	public static byte[] charToBytes(final char c) {
		byte[] b = new byte[2];
		b[0] = (byte) ((c >> 8) & 0xFF);
		b[1] = (byte) ((c >> 0) & 0xFF);
		return b;
	}

	public static byte[] booleansToBytes(boolean[] inBool) {
		if (inBool == null) {
			return null;
		}
		byte[] temp = intToBytes(inBool.length);

		// The count is followed by the flags, packed 8 per byte
		byte[] bytes = new byte[temp.length + inBool.length / 8
				+ (inBool.length % 8 != 0 ? 1 : 0)];
		System.arraycopy(temp, 0, bytes, 0, temp.length);

		for (int i = 0, j = temp.length, k = 7; i < inBool.length; i++) {
			// Bits are ORed in from bit 7 down; the new array starts zeroed, so a false flag
			// leaves its bit clear.
			bytes[j] |= ((inBool[i] ? 1 : 0) << k--);
			if (k < 0) {
				j++;
				k = 7;
			}
		}
		return bytes;
	}

	public static byte[] intToBytes(final int inInt) {
		byte array[] = new byte[4];
		// For example, 258 becomes 0, 0, 1, 2.
		array[0] = (byte) ((inInt >> 24) & 0xFF);
		array[1] = (byte) ((inInt >> 16) & 0xFF);
		array[2] = (byte) ((inInt >> 8) & 0xFF);
		array[3] = (byte) ((inInt >> 0) & 0xFF);
		return array;
	}

	public static byte[] intsToBytes(final int[] inInt) {
		if (inInt == null) {
			return null;
		}
		byte d[] = new byte[inInt.length * 4];
		for (int i = 0; i < inInt.length; i++) {
			byte[] temp = intToBytes(inInt[i]);
			System.arraycopy(temp, 0, d, i * 4, temp.length);
		}
		return d;
	}

	public static long[] bytesToLongs(byte[] input) {
		if (input == null) {
			return null;
		}
		if (input.length % 8 != 0) {
			return null;
		}
		byte b[] = new byte[8];
		long data[] = new long[input.length / 8];
		for (int i = 0; i < data.length; i++) {
			b[0] = input[i * 8];
			b[1] = input[i * 8 + 1];
			b[2] = input[i * 8 + 2];
			b[3] = input[i * 8 + 3];
			b[4] = input[i * 8 + 4];
			b[5] = input[i * 8 + 5];
			b[6] = input[i * 8 + 6];
			b[7] = input[i * 8 + 7];
			data[i] = bytesToLong(b);
		}
		return data;
	}

	public static char[] bytesToChars(byte[] input) {
		if (input == null) {
			return null;
		}
		if (input.length % 2 != 0) {
			return null;
		}
		byte b[] = new byte[2];
		char data[] = new char[input.length / 2];
		for (int i = 0; i < data.length; i++) {
			b[0] = input[i * 2];
			b[1] = input[i * 2 + 1];
			data[i] = bytesToChar(b);
		}
		return data;
	}

	public static byte[] longsToBytes(final long[] inLong) {
		if (inLong == null) {
			return null;
		}
		byte d[] = new byte[inLong.length * 8];
		for (int i = 0; i < inLong.length; i++) {
			byte[] temp = longToBytes(inLong[i]);
			System.arraycopy(temp, 0, d, i * 8, temp.length);
		}
		return d;
	}

	public static byte[] stringToBytes(final String inStr) {
		if (inStr == null) {
			return null;
		}
		// Encodes with the platform default charset, which bytesToString must match.
		return inStr.getBytes();
	}

	public static byte[] doubleToBytes(final double inDouble) {
		// Raw bits keep every NaN bit pattern unchanged, so bytesToDouble returns the same bits.
		return longToBytes(Double.doubleToRawLongBits(inDouble));
	}

	public static char bytesToChar(byte b[]) {
		if (b == null || b.length != 2) {
			return 0;
		}
		// Masking with 0xff stops a negative byte from sign-extending; for example, 0x12 and 0x34
		// give the char 0x1234.
		return (char) ((0xff & b[0]) << 8 | (0xff & b[1]) << 0);
	}

	public static byte[] byteToBytes(final byte inByte) {
		return new byte[] { inByte };
	}

	public static boolean bytesToBoolean(byte b[]) {
		if (b == null || b.length == 0) {
			return false;
		}
		// Only the first byte is read, and any nonzero value counts as true; booleanToBytes writes
		// 1.
		if (b[0] != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static int bytesToInt(byte b[]) {
		if (b == null || b.length != 4) {
			return 0;
		}
		// Without the mask, a byte of 0xFF would widen to -1 and set every higher bit.
		return (0xff & b[0]) << 24 | (0xff & b[1]) << 16 | (0xff & b[2]) << 8
				| (0xff & b[3]) << 0;
	}

	public static byte[] asBytes(final byte inByte[]) {
		// Returns the same array instance, so changes through either reference are visible through
		// both.
		return inByte;
	}

	public static float[] bytesToFloats(byte[] input) {
		if (input == null) {
			return null;
		}
		if (input.length % 4 != 0) {
			return null;
		}
		byte b[] = new byte[4];
		float data[] = new float[input.length / 4];
		for (int i = 0; i < data.length; i++) {
			b[0] = input[i * 4];
			b[1] = input[i * 4 + 1];
			b[2] = input[i * 4 + 2];
			b[3] = input[i * 4 + 3];
			data[i] = bytesToFloat(b);
		}
		return data;
	}

	public static byte[] doublesToBytes(final double[] inDouble) {
		if (inDouble == null) {
			return null;
		}
		byte d[] = new byte[inDouble.length * 8];
		for (int i = 0; i < inDouble.length; i++) {
			byte[] temp = doubleToBytes(inDouble[i]);
			System.arraycopy(temp, 0, d, i * 8, temp.length);
		}
		return d;
	}

	public static byte[] shortToBytes(final short inShort) {
		byte array[] = new byte[2];
		array[0] = (byte) ((inShort >> 8) & 0xFF);
		array[1] = (byte) ((inShort >> 0) & 0xFF);
		return array;
	}

	public static byte[] booleanToBytes(final boolean inBool) {
		return new byte[] { (byte) (inBool ? 1 : 0) };
	}

	public static byte[] asByteArray(final byte b[]) {
		return b;
	}

	public static double bytesToDouble(byte b[]) {
		if (b == null || b.length != 8) {
			return 0;
		}
		return Double.longBitsToDouble(bytesToLong(b));
	}

	public static short bytePairToShort(byte b0, byte b1) {
		// For example, 0xFF and 0xFE give 0xFFFE, which as a short is -2.
		return (short) ((0xff & b0) << 8 | (0xff & b1) << 0);
	}

	public static byte firstByte(final byte[] bytes) {
		// A null or empty input gives 0, which cannot be told apart from a stored 0 byte.
		if (bytes == null || bytes.length == 0) {
			return 0;
		} else {
			return bytes[0];
		}
	}

	public static byte[] floatsToBytes(final float[] inFloat) {
		if (inFloat == null) {
			return null;
		}
		byte d[] = new byte[inFloat.length * 4];
		for (int i = 0; i < inFloat.length; i++) {
			byte[] temp = floatToBytes(inFloat[i]);
			System.arraycopy(temp, 0, d, i * 4, temp.length);
		}
		return d;
	}

	public static double[] bytesToDoubles(byte[] input) {
		if (input == null) {
			return null;
		}
		if (input.length % 8 != 0) {
			return null;
		}
		byte b[] = new byte[8];
		double data[] = new double[input.length / 8];
		for (int i = 0; i < data.length; i++) {
			b[0] = input[i * 8];
			b[1] = input[i * 8 + 1];
			b[2] = input[i * 8 + 2];
			b[3] = input[i * 8 + 3];
			b[4] = input[i * 8 + 4];
			b[5] = input[i * 8 + 5];
			b[6] = input[i * 8 + 6];
			b[7] = input[i * 8 + 7];
			data[i] = bytesToDouble(b);
		}
		return data;
	}

	public static byte[] stringsToBytes(final String[] inStr) {
		if (inStr == null) {
			return null;
		}
		byte temp[];

		// Prepare initial array to hold the number of strings..
		byte[] strCnt = intToBytes(inStr.length);

		int cnt = strCnt.length;

		// Initialize to hold size and pointer to actual byte array
		int[] strLen = new int[inStr.length];

		// Reserves 4 bytes for each entry of the length table that follows the count.
		cnt += strLen.length * 4;

		// Compute the total required length.. each string has 4+length bytes
		byte[][] strBytes = new byte[inStr.length][];
		for (int i = 0; i < inStr.length; i++) {
			// A null string is written as length 0 with no bytes, which bytesToStrings reads back
			// as null.
			if (inStr[i] != null) {
				strBytes[i] = stringToBytes(inStr[i]);
				strLen[i] = strBytes[i].length;
				cnt += strBytes[i].length;
			} else {
				strLen[i] = 0;
				strBytes[i] = new byte[0];
			}
		}

		// Construct the actual byte array
		byte aggrBytes[] = new byte[cnt];
		System.arraycopy(strCnt, 0, aggrBytes, 0, strCnt.length);
		temp = intsToBytes(strLen);
		System.arraycopy(temp, 0, aggrBytes, strCnt.length, temp.length);
		// cnt now becomes the write offset just past the count and the length table.
		cnt = strCnt.length + temp.length;

		for (byte[] t : strBytes) {
			System.arraycopy(t, 0, aggrBytes, cnt, t.length);
			cnt += t.length;
		}

		return aggrBytes;
	}

	public static byte[] floatToBytes(final float inFloat) {
		return intToBytes(Float.floatToRawIntBits(inFloat));
	}

	public static short bytesToShort(byte b[]) {
		if (b == null || b.length != 2) {
			return 0;
		}
		return bytePairToShort(b[0], b[1]);
	}

	public static long bytesToLong(byte b[]) {
		if (b == null || b.length != 8) {
			return 0;
		}
		// Masking with 0xffL keeps every shift in 64 bits; an int shift of 32 or more would wrap
		// modulo 32 and lose the high bytes.
		return (0xffL & (long) b[0]) << 56 | (0xffL & (long) b[1]) << 48
				| (0xffL & (long) b[2]) << 40 | (0xffL & (long) b[3]) << 32
				| (0xffL & (long) b[4]) << 24 | (0xffL & (long) b[5]) << 16
				| (0xffL & (long) b[6]) << 8 | (0xffL & (long) b[7]) << 0;
	}

}
