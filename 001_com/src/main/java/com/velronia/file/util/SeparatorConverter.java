package com.velronia.file.util;

import com.velronia.commons.util.FileUtil2;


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
}
