package com.velronia.util;

/**
 * Bitwise operators.
 *
 */
public class BitMask {

	/**
	 * Sets bits.
	 */
	public static int setBits (int mask, int bits) {
		mask |= bits;
		return mask;
	}

	/**
	 * Inverts the bit patten in a long variable.
	 */
	public static long invertLong (long n) {
		return ~n;
	}

	/**
	 * Clears bits.
	 */
	public static int clearBits (int n, int bits) {
		return n & ~bits;
	}

	/**
	 * Inverts the bit patten in an int variable.
	 */
	public static int invertInt (int n) {
		return ~n;
	}

	/**
	 * Toggles specific bits in the mask.
	 */
	public static int toggleBits (int mask, int bits) {
		return hasAllBits (mask, bits) ? clearBits (mask, bits) : setBits (mask, bits);
	}

	/**
	 * Toggle bits in a long variable.
	 */
	public static long toggleLongBits (long n, long l) {
		return hasAllLongBits (n, l) ? clearLongBits (n, l) : setLongBits (n, l);
	}

	/**
	 * Tests if all the specified bits are set.
	 */
	public static boolean hasAllBits (int mask, int bits) {
		return ((mask & bits) == bits) ? true : false;
	}

	/**
	 * Removes bits.
	 */
	public static long clearLongBits (long n, long l) {
		return n & ~l;
	}

	/**
	 * Tests if all the specified bits are set.
	 */
	public static boolean hasAllLongBits (long n, long l) {
		return ((n & l) == l) ? true : false;
	}

	/**
	 * Sets all the specified bits in the bit pattern.
	 */
	public static long setLongBits (long n, long l) {
		n |= l;
		return n;
	}
}
