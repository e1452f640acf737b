/*
 * Three int constants, zero through two, declared out of numeric order.
 */
package com.velronia.wefmanager.config;

/**
 * Numeric status codes.
 */
public interface StatusCodes {
	
	public static final int codeOne = 1;
	
	public static final int codeZero = 0;
	
	public static final int codeTwo = 2;
	
}
