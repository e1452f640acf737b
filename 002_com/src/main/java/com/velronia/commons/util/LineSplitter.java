package com.velronia.commons.util;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Breaks up lines of text.
 *
 */
public class LineSplitter {
    ArrayList<String>   lines   =   new ArrayList<String>();

    /**
     * Constructor that accepts text to be broken up into lines.
     *
     * @param text
     */
    public LineSplitter(String text) {
        splitLines(text);
    }

    public String getLine(int index) {
        return lines.get(index);
    }

    public int getLineCount() {
        return lines.size();
    }

    private void splitLines(String text) {
        LineNumberReader reader = new LineNumberReader(new StringReader(text));
        String line;
        try {
            while ((line=reader.readLine()) != null)
                lines.add(line);
        } catch (IOException e) {}    // known as StringReader does not yield this
    }
    
}
