/*
 * Holds int flag constants. Each nonzero value is a single bit (1, 2, 4, 8, 16, 32 or 512), and
 * several names share a value, so a check by value cannot tell those names apart.
 */
package com.velronia.sradef.web2;

/**
 * Request flag constants.
 */
public interface RequestFlags {

	public static final int FLAG_C2 = 2;

	public static final int FLAG_G1 = 1, FLAG_ZERO_L = 0;

	/**
	 * FLAG_8 and FLAG_B8 are both 8, and FLAG_L4 equals FLAG_4.
	 */
	public static final int FLAG_8 = 8, FLAG_L4 = 4, FLAG_B8 = 8;

	public static final int FLAG_4 = 4;

	public static final int FLAG_16 = 16, FLAG_H16 = 16;

	public static final int FLAG_32 = 32;

	public static final int FLAG_512 = 512;

	public static final int FLAG_1 = 1;

	public static final int FLAG_2 = 2;

	public static final int FLAG_ZERO = 0;
}
