/*
 * Reads ZIP entries from the byte array with ZipInputStream's default entry-name charset, UTF-8.
 */
package com.velronia.zip;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

public class DefaultZipStreamFactory implements ZipStreamFactory {
    @Override
    public ZipInputStream create(byte[] data) {
        return new ZipInputStream(new ByteArrayInputStream(data));
    }
}
