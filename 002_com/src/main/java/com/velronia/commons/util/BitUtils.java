package com.velronia.commons.util;

public class BitUtils {

    /**
     * Returns true only if every bit that is 1 in mask is also 1 in value.
     * @param value the value to be checked
     * @param mask the bits that must be set
     * @return  true only if all bits of mask are set in value.
     */
    public static boolean hasBits(long value, long mask) {
        if ((value & mask) == mask) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only if every bit that is 1 in mask is also 1 in value.
     * @param value the value to be checked
     * @param mask the bits that must be set
     * @return  true only if all bits of mask are set in value.
     */
    public static boolean hasBits(int value, int mask) {
        if ((value & mask) == mask) {
            return true;
        }
        return false;
    }
    
    /**
     * Clears the bits of mask if all of them are set in value, otherwise sets them.
     * @return
     */
    public static long toggleBits(long value, long mask) {
    	if (BitUtils.hasBits(value, mask)) return clearBits(value, mask);
    	return setBits(value, mask);
    }

    /**
     * Clears the bits of mask if all of them are set in value, otherwise sets them.
     * @return
     */
    public static int toggleBits(int value, int mask) {
    	if (BitUtils.hasBits(value, mask)) return clearBits(value, mask);
    	return setBits(value, mask);
    }

    /**
     * Complements each bit.
     * @return
     */
    public static long complement(long value) {
    	return (~value);
    }
    
    /**
     * Complements each bit.
     * @return
     */
    public static int complement(int value) {
    	return (~value);
    }

    /**
     * Clears all bits for which the value in mask is 1. See notes under {@link #toggleBits(long, long)}
     * @return
     */
    public static long clearBits(long value, long mask) {
    	return (value & ~mask);
    }

    /**
     * Clears all bits for which the value in mask is 1. See notes under {@link #toggleBits(long, long)}
     * @return
     */
    public static int clearBits(int value, int mask) {
    	return (value & ~mask);
    }

    /**
     * Sets all bits for which the value in mask is 1. See notes under {@link #toggleBits(long, long)}
     * @return
     */
    public static long setBits(long value, long mask) {
    	return (value | mask );
    }

    /**
     * Sets all bits for which the value in mask is 1. See notes under {@link #toggleBits(long, long)}
     * @return
     */
    public static int setBits(int value, int mask) {
    	return (value | mask );
    }
}
