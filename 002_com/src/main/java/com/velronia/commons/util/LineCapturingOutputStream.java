/*
 * Forwards each byte to an optional delegate stream and also remembers the most recent complete
 * line. Bytes collect in a buffer until a newline arrives; the buffer is then decoded, trimmed and
 * kept as the last line, and a fresh buffer starts. getLastLine returns that value.
 */
package com.velronia.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Passes all bytes on to an optional delegate stream and
 *  keeps track of the last complete line written.
 */
public class LineCapturingOutputStream extends OutputStream {

    /**
     * May be null, in which case bytes are only captured.
     */
    private OutputStream delegate;
    
    private ByteArrayOutputStream lineBuffer;
    /**
     * Stays null until the first newline, and getLastLine turns that null into an empty string.
     */
    private String lastLine;
    
    private boolean closed = false;

    
    @Override
    public void close(){
        // The flag is set before the delegate is closed, so isClosed reports true even when the
        // delegate's close throws.
        closed = true;
        if (delegate != null)
        try {
            delegate.close();
        } catch (IOException e) {
            // Never mind
        }
    }
    
    public boolean isClosed(){
        return closed;
    }
    @Override
    public void write(int byteValue) throws IOException{
            
            if (byteValue == '\n') {
                try {
                    // The whole line is decoded at once, so multi-byte UTF-8 characters decode
                    // correctly; trim also drops a trailing '\r', so bytes "ok\r\n" give "ok".
                    lastLine = new String( lineBuffer.toByteArray(), "UTF-8" ).trim();
                } catch ( UnsupportedEncodingException e ) {
                    lastLine = new String( lineBuffer.toByteArray() ).trim();
                }
                lineBuffer = new ByteArrayOutputStream();
            } else {
                lineBuffer.write( byteValue );
            }            
        
            // Capture happens first, so lastLine is already updated when a delegate write throws.
            if (delegate != null){
                delegate.write(byteValue);
            }            
        }
    
    
    public String getLastLine(){
        if (lastLine == null){
            return "";
        }else {
            return lastLine;
        }
    }

    public LineCapturingOutputStream(OutputStream delegate){
        this.delegate = delegate;
        lineBuffer = new ByteArrayOutputStream();
        
    }
    
}
