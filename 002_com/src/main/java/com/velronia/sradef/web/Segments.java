/*
 * Holds two String constants, image and dnload, for implementers to share.
 */
package com.velronia.sradef.web;

public interface Segments {

	public final static String IMAGE_SEGMENT		= "image";
	public final static String DOWNLOAD_SEGMENT		= "dnload";

}
