/*
 * An output stream whose three write methods all do nothing, so any bytes written to it are
 * dropped.
 */
package com.velronia.util;

import java.io.IOException;
import java.io.OutputStream;

public class DiscardOutputStream extends OutputStream {
    @Override
    public void write(byte[] b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }

    @Override
    public void write(int b) throws IOException {
    }
}
