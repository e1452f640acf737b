/*
 * Passes each byte on to an optional target stream while keeping the most recent complete line, so
 * callers can read the last line written. Bytes collect in a buffer until a newline arrives; then
 * the buffer is decoded as UTF-8, trimmed, stored, and replaced with an empty one.
 */
package com.velronia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class LineCaptureStream extends OutputStream {
    private ByteArrayOutputStream buffer;
    private OutputStream target;
    private String lastLine;
    private boolean closed = false;

    public boolean getClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        if (target != null) {
            try {
                target.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    @Override
    public void write(int b) throws IOException {
        // Byte 10 is the newline: it ends the line and is not kept in the buffer, though it is
        // still forwarded to the target.
        if (b == 10) {
            try {
                lastLine = new String(buffer.toByteArray(), "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
                lastLine = new String(buffer.toByteArray()).trim();
            }
            buffer = new ByteArrayOutputStream();
        } else {
            buffer.write(b);
        }
        if (target != null) {
            target.write(b);
        }
    }

    public String getLastLine() {
        // Empty text until the first newline, because a partial line is never stored.
        if (lastLine == null) {
            return "";
        }
        return lastLine;
    }

    public LineCaptureStream(OutputStream target) {
        this.target = target;
        buffer = new ByteArrayOutputStream();
    }
}
