/*
 * Builds a ZipInputStream over raw archive bytes; ZipStreamFactories picks the implementation.
 */
package com.velronia.zip;

import java.util.zip.ZipInputStream;

public interface ZipStreamFactory {
    ZipInputStream create(byte[] data);
}
