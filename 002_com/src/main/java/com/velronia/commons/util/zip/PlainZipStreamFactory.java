package com.velronia.commons.util.zip;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

/**
 * {@link ZipStreamFactory} that uses the default charset of
 * {@link ZipInputStream}.
 */
public class PlainZipStreamFactory implements ZipStreamFactory {
	@Override
	public ZipInputStream open(byte[] zipBytes) {
		return new ZipInputStream(new ByteArrayInputStream(zipBytes));
	}
}
