/*
 * Reads ZIP entries from the byte array with UTF-8 named explicitly for entry names;
 * ZipStreamFactories.createFactory returns it when needsUtf8Factory is true.
 */
package com.velronia.zip;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipInputStream;

public class Utf8ZipStreamFactory implements ZipStreamFactory {
    @Override
    public ZipInputStream create(byte[] data) {
        return new ZipInputStream(
                new ByteArrayInputStream(data),
                Charset.forName("UTF-8")
        );
    }
}
