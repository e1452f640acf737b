package com.velronia.file.util;

import com.velronia.commons.util.FileUtil2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;


public class SeparatorConverter {

    public static String convert( String input ) {
        char systemDelimiter = FileUtil2.DEFAULT_VALUE.charAt(0);
        if ( systemDelimiter ==  ( '/') ) {
            return (input).replace(('\\'), systemDelimiter );
        }
        if ( systemDelimiter ==  ( '\\') ) {
            return (input).replace(('/'), systemDelimiter );
        }
        return input;
    }

    /**
     * Copies the text of the stream into the writer, read in the given encoding (the default one when empty).
     */
    public static void copy( InputStream in, Writer out, String encoding ) throws IOException {
        IOUtils.copy( in, out, Charsets.toCharset( encoding == null || encoding.length() == 0 ? null : encoding ) );
    }
}
