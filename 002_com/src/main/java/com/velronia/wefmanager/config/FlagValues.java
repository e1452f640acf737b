/*
 * Holds three integer constants with values zero, one and two.
 */
package com.velronia.wefmanager.config;

/**
 *
 * Numeric flag values.
 * 
 */
public interface FlagValues {
	int ZERO_VALUE = 0;

	int TWO_VALUE = 2;
	
	int ONE_VALUE = 1;
}
