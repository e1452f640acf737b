/*
 * Thread that reads an input stream line by line and prints each line to standard output after the
 * prefix, and also writes it without the prefix to an optional second stream. Each instance
 * handles one stream and does its work in run once start is called.
 */
package com.velronia.sradef.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

class StreamPumper extends Thread {
	
    InputStream in;

    String prefix;

    OutputStream fileOutputStream;

    /**
     * Passes a null output stream, so lines go only to standard output.
     */
    StreamPumper( InputStream is, String message ) {
    	this( is, message, null );
    }

	@Override
	public void run() {
        BufferedReader rd = null;
        try {
        	PrintWriter pw = null;
        	if ( fileOutputStream != null ) {
        		// The given stream is wrapped and flushed at the end but never closed, so closing
        		// it stays with the caller.
        		pw = new PrintWriter( fileOutputStream );
        	}
        	rd = new BufferedReader( new InputStreamReader( in ));
            String msg;
            // readLine strips line terminators and println adds the platform separator back; the
            // loop ends at end of stream.
            while ((msg = rd.readLine()) != null) {
            	if ( pw != null ) {
            		pw.println( msg );
            	}
                System.out.println(prefix + msg);
            }
            if ( pw != null ) {
            	pw.flush();
            }
        } catch (IOException e) {
            // On a read error the trace is printed and the thread ends, skipping the final flush.
            e.printStackTrace();
        }
    }

    
    /**
     * Constructor
     *
     * @param is InputStream
     * @param prefix String
     */
    StreamPumper( InputStream is, String prefix, OutputStream fileOutputStream ) {
        this.in = is;
        this.prefix = prefix;
        this.fileOutputStream = fileOutputStream;
    }

}
