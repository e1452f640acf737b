/*
 * Holds two string constants naming media kinds for images and downloads; interface fields are
 * implicitly public, static and final.
 */
package com.velronia.sradef.web2;

public interface MediaTypes {
	public static final String IMAGE_TYPE = "image", DOWNLOAD_TYPE = "dnload";

}
