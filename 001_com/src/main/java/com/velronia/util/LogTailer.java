/*
 * Returns the last lines of a text file, optionally keeping only lines that
 * HeaderTokenizer.matches accepts for a filter. tailLines reads the whole file once and keeps
 * matches in a fixed-size ring buffer. It then emits them oldest first, each followed by
 * FileUtil.LINE_SEPARATOR, and can also copy them into a caller's list. tail is the same call
 * without a list. Read failures come back as text, not exceptions.
 */
package com.velronia.util;

import com.velronia.core.util.text.HeaderTokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.List;

import unnamed.StringDecoder;

public class LogTailer {
    private File file;

    public LogTailer(String fileName) {
        this.file = new File(fileName);
    }

    public String tail(int lineCount, String filter, boolean printClickable) {
        return tailLines(lineCount, filter, printClickable, null);
    }

    public LogTailer(File file) {
        this.file = file;
    }

    /**
     * Times an unfiltered 20-line tail of a decoded file name and prints the elapsed milliseconds
     * before the tail text.
     */
    public static void main(String[] args) {
        LogTailer tailer = new LogTailer(StringDecoder.decode(""));
        long timeStamp = System.currentTimeMillis();
        String result = tailer.tail(20, null, false);
        System.out.println(new StringBuilder(StringDecoder.decode(""))
                .append(System.currentTimeMillis() - timeStamp).append(StringDecoder.decode("")).toString());
        System.out.println(result);
    }

    /**
     * Memory stays bounded by lineCount strings whatever the file length; a null or empty filter
     * keeps every line.
     */
    public String tailLines(int lineCount, String filter, boolean printClickable, List<String> list) {
        // printClickable only decides whether each buffer slot passes through
        // FileUtil.normalizeLine before output.
        boolean normalize = printClickable;
        // ring buffer holding the last lineCount matching lines
        String[] lines = new String[lineCount];
        int writeCount = 0;
        try {
            LineNumberReader reader = new LineNumberReader(new BufferedReader(new FileReader(file)));
            String line;
            while ((line = reader.readLine()) != null) {
                if (filter == null || filter.length() <= 0 || HeaderTokenizer.matches(line, filter)) {
                    // When the buffer is full, writing wraps to slot 0 and overwrites the oldest
                    // line. For example, with lineCount 3 and matching lines A to E, the slots end
                    // as D, E, C with writeCount 2.
                    if (writeCount < lineCount) {
                        lines[writeCount] = line;
                    } else {
                        writeCount = 0;
                        lines[writeCount] = line;
                    }
                    writeCount++;
                }
            }
            reader.close();
            if (normalize) {
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = FileUtil.normalizeLine(lines[i]);
                }
            }

            // The capacity of 32000 characters only presizes the buffer; longer output grows it.
            StringBuffer result = new StringBuffer(32000);
            // oldest lines first: from the write position to the end of the buffer
            for (int i = writeCount; i < lineCount; i++) {
                if (lines[i] != null) {
                    result.append(lines[i]).append(FileUtil.LINE_SEPARATOR);
                    if (list != null) {
                        list.add(lines[i]);
                    }
                }
            }

            // then the newest lines from the start of the buffer
            for (int i = 0; i < writeCount; i++) {
                if (lines[i] != null) {
                    result.append(lines[i]).append(FileUtil.LINE_SEPARATOR);
                    if (list != null) {
                        list.add(lines[i]);
                    }
                }
            }

            return result.toString();
        } catch (FileNotFoundException e) {
            // A missing file yields a message holding its absolute path.
            return new StringBuilder("").append(this.file.getAbsolutePath())
                    .append(StringDecoder.decode("")).toString();
        } catch (IOException e) {
            // Any other read error yields just the exception message.
            return new StringBuilder("").append(e.getMessage()).toString();
        }
    }
}
