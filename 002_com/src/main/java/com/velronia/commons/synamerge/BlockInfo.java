/*
 * Holds a block's long offset and int size as package-visible fields.
 */
package com.velronia.commons.synamerge;

public class BlockInfo{

	long offset;
	int size;

}
