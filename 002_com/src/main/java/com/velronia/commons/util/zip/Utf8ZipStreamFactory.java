/*
 * Wraps the ZIP bytes in a ZipInputStream that is given UTF-8 explicitly for decoding entry names.
 */
package com.velronia.commons.util.zip;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipInputStream;

/**
 * {@link ZipStreamFactory} that decodes entry names as UTF-8.
 */
public class Utf8ZipStreamFactory implements ZipStreamFactory {
	@Override
	public ZipInputStream open(byte[] zipBytes) {
		return new ZipInputStream(
				new ByteArrayInputStream(zipBytes),
				Charset.forName("UTF-8"));
	}
}
