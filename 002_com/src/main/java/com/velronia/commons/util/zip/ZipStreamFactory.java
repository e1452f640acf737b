package com.velronia.commons.util.zip;

import java.util.zip.ZipInputStream;

/**
 * Creates ZipInputStream instances from a byte array containing
 * the raw bytes of a zip file.
 */
public interface ZipStreamFactory {
	/**
	 * Creates a ZipInputStream over the provided byte array.
	 *
	 * @param zipBytes the raw bytes of a zip file
	 *
	 * @return a ZipInputStream over the provided bytes
	 */
	ZipInputStream open(byte[] zipBytes);
}
