/*
 * Two parallel constant sets, A and B, each holding 0 plus the single bits 1 to 16, with extra
 * bits 32 and 512; because both sets use the same values, a number alone cannot show which set it
 * came from.
 */
package com.velronia.sradef.web;

public interface Flags {

	public final static int FLAG_0A    =  0;
	public final static int FLAG_1A    =  1;
	public final static int FLAG_2A    =  2;
	public final static int FLAG_4A    =  4;
	public final static int FLAG_8A    =  8;
	public final static int FLAG_16A   = 16;

	public final static int FLAG_0B    =  0;
	public final static int FLAG_1B    =  1;
	public final static int FLAG_2B    =  2;
	public final static int FLAG_4B    =  4;
	public final static int FLAG_8B    =  8;
	public final static int FLAG_16B   = 16;

	public final static int FLAG_32    = 32;
	public final static int FLAG_512   = 512;
	
}
