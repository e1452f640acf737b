package com.velronia.file.util;

import com.velronia.util.FileUtils;

public class SeparatorConverter {

    public static String convert( String input ) {
        char systemDelimiter = FileUtils.DEFAULT_VALUE.charAt(0);
        if ( systemDelimiter ==  ( '/') ) {
            return (input).replace(('\\'), systemDelimiter );
        }
        if ( systemDelimiter ==  ( '\\') ) {
            return (input).replace(('/'), systemDelimiter );
        }
        return input;
    }
}
