package com.velronia.console;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

public class ConsoleInput {
    /**
     * Read a line of text from an input stream
     *
     * @param in                 the stream to read
     * @param prompt             the text printed before reading
     * @return                   a character array with the line, or null
     *                           if nothing was read
     * @exception IOException    if the input could not be read from
     *                           the stream
     */
    public static final char[] readLine (InputStream in, String prompt)
        throws IOException
    {
        char[] buf = new char[128];
        char[] tmp = buf;
        int size = buf.length;
        int pos = 0;
        int c;
        int next;

        Spinner s = new Spinner(prompt);
        Thread t = new Thread(s);
        t.start();
        loop:
        while (true) {          // loop terminates on break
            switch (c = in.read()) {
            case -1:            // EOF
            case '\n':          // EOL
                break loop;     // exit loop
            case '\r':          // see below
                while (true) {  // find out whether we got LF after CR
                    if ((next = in.read()) == '\n' || next == -1) {
                        break loop;
                    } else {
                        // look ahead character, if it is not LF,
                        // need to unread it (if possible)
                        if (!(in instanceof PushbackInputStream)){
                             in = new PushbackInputStream(in);
                        }
                        ((PushbackInputStream)in).unread(next);
                        break;
                    }
                }
                // a lone CR is kept as data
                break;
            default:            // arbitrary data
                break;
            }
            if (--size < 0) { 
                tmp = new char[pos + 128];
                size = tmp.length - pos - 1; 
                System.arraycopy(buf, 0, tmp, 0, pos);
                Arrays.fill(buf, ' ');
                buf = tmp;
            }
            buf[pos++] = (char) c;
        }
        s.stopSpinning();
        
        if (pos == 0) return null; // special case where EOF occurred immediately
        tmp = new char[pos];
        System.arraycopy(buf, 0, tmp, 0, pos);
        Arrays.fill(buf, ' ');
        return tmp;
    }
    
}
