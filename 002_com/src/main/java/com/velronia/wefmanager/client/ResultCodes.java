/*
 * Declares named int constants for every value from -8 to -1 and from 1 to 24, each name spelling
 * out its own number; no constant is declared for zero.
 */
package com.velronia.wefmanager.client;

/**
 * Interface fields are implicitly public, static and final, so a class implementing this interface
 * can use these names unqualified.
 */
public interface ResultCodes {
	
	public static final int EIGHT = 8;

	public static final int NEGATIVE_FIVE = -5;

	public static final int NEGATIVE_SEVEN = -7;

	public static final int THREE = 3;

	public static final int FOUR = 4;

	public static final int ONE = 1;

	public static final int TWENTY_THREE = 23;

	public static final int TWENTY_FOUR = 24;

	public static final int NEGATIVE_EIGHT = -8;

	public static final int TEN = 10;

	public static final int FIFTEEN = 15;

	public static final int NEGATIVE_ONE = -1;

	public static final int SEVENTEEN = 17;

	public static final int NEGATIVE_FOUR = -4;

	public static final int SEVEN = 7;

	public static final int NEGATIVE_THREE = -3;

	public static final int NEGATIVE_TWO = -2;

	public static final int FIVE = 5;

	public static final int TWENTY_ONE = 21;

	public static final int TWO = 2;

	public static final int FOURTEEN = 14;

	public static final int TWELVE = 12;

	public static final int THIRTEEN = 13;

	public static final int NINETEEN = 19;

	public static final int TWENTY_TWO = 22;

	public static final int ELEVEN = 11;

	public static final int EIGHTEEN = 18;

	public static final int NEGATIVE_SIX = -6;

	public static final int NINE = 9;

	public static final int SIX = 6;

	public static final int SIXTEEN = 16;

	public static final int TWENTY = 20;

}
