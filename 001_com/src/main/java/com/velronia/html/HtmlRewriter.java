/*
 * Turns HTML into plain text, rewrites link attribute values to absolute URLs, and blanks
 * everything outside tags. For links, rewriteAllLinks runs one rewriteLinks pass per key, each
 * pass taking the previous pass's output. Each pass finds the key in a lowercased copy of the
 * HTML, asks parseTag for the value's bounds, and resolves the value with resolveUrl. The
 * positions parseTag finds in the lowercased copy are then used to cut text from the original
 * HTML, so the original case is kept.
 */
package com.velronia.html;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.core.util.stats.TransferStats;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Utilities for rewriting HTML
 */ 
public class HtmlRewriter {
    
    /**
     * Static, so one tag is shared by every instance; stripTags passes it when it logs a length
     * change.
     */
    public static String logTag = "";

    /**
     * Removes three kinds of sections first, then copies only the characters that lie between a
     * '>' and the next '<'. Every other character, and each '<' or '>', becomes a decoded string.
     * For "a<b>c", only 'c' is copied; 'a', '<', 'b' and '>' are each replaced.
     */
    public String stripTags(String s) {
        s = FileUtil2.stripSection(s, StringDecoder.decode(""), true);
        s = FileUtil2.stripSection(s, StringDecoder.decode(""), true);
        s = FileUtil2.stripSection(s, StringDecoder.decode(""), true);
        
        StringBuffer sb = new StringBuffer(s.length());
        char[] c = s.toCharArray();
        int bTag = 0, bText = 1;
        // Nothing counts as text until the first '>' has been seen
        int index = -1;
        for (int i = 0; i < c.length; i++) {
            switch(c[i]) {
            case '<':
                index = bTag;
                sb.append(StringDecoder.decode(""));
                break;
            case '>':
                index = bText;
                sb.append(StringDecoder.decode(""));
                break;
            default:
                if (index == bText) {
                    sb.append(c[i]);
                } else {
                    sb.append(StringDecoder.decode(""));
                }
            }
        }
        String tempString = sb.toString();
        s = FileUtil2.sanitize(tempString, false);
        // A length change means sanitize altered the text; the new Throwable records the caller's
        // stack in the log.
        if (tempString.length() != s.length()) {
            LoggingFW.logError(40000, logTag, StringDecoder.decode(""), new Throwable());
        }
        return s;
    }  
            
    private String resolveUrl(URL url, String nextUrl) {
        try {
            URL check = new URL(nextUrl);
        } catch (MalformedURLException mfe) {
            try {
                nextUrl = url.toURI().resolve(nextUrl).toString();
            } catch (Exception e) {
                LoggingFW.log(30000, this, StringDecoder.decode("") + nextUrl + StringDecoder.decode("") + e.getMessage());
            }
        }
        return nextUrl;
    } 

    /**
     * Scans from the end of the key with states 1 (before '='), 2 (after '=') and 3 (inside
     * quotes). Outside quotes, blanks are skipped. For `href = "x.html">`, the start is just after
     * the opening quote and the end is at the closing quote. An unquoted value runs until '>'. If
     * the text ends first, the stats are returned without an end set.
     */
    private TransferStats parseTag(String key, String html, int startIndex, StringBuffer outputBuffer) {
        TransferStats stats = new TransferStats();
        int tagMaybeState = 1;
        int tagReadingState = 3;
        int state = tagMaybeState;
        for (int i = startIndex + key.length(); i < html.length(); i++) {
            char chr = html.charAt(i);
            switch(chr) {
            case '\n':
            case '\r':
            case ' ':
                if ( state == tagReadingState) {
                    outputBuffer.append((char)chr);
                }
                break;
            case '"':
            case '\'':
                if (state == 2) {   
                    state = tagReadingState;
                    stats.setStart(i + 1);
                } else if (state == tagReadingState) {
                    stats.setEnd(i);
                    return stats;
                }
                break;
            case '=':
                if (state == tagMaybeState) {
                    state = 2;
                } else if (state == tagReadingState) {
                    outputBuffer.append((char)chr);
                }
                break;
            case '>':
                if (state == tagReadingState || state == 2) {
                    stats.setEnd(i);
                    return stats;
                }
                break;
            default:
                if (state == tagReadingState || state == 2) {
                    // For an unquoted value, the start is the first character collected; later
                    // characters only extend the buffer.
                    if (state == 2) {
                        if (outputBuffer.length() == 0) {
                            stats.setStart(i);
                        }
                    }
                    outputBuffer.append((char)chr);
                }
                break;
            }
        }
        return stats;
    }

    /**
     * Keys are matched against lowercased text, so a key containing uppercase letters never
     * matches. The extra 1000 capacity leaves room for resolved URLs that are longer than the
     * originals.
     */
    private String rewriteLinks(String key, URL url, String html) {
        String nextUrl;
        StringBuffer outputBuffer = new StringBuffer(html.length() + 1000);

        // Specifically to handle case differences
        String lhtml = html.toLowerCase();
        
        int startIndex = 0;
        do {
            int index = lhtml.indexOf(key, startIndex);
            if (index == -1) {
                outputBuffer.append(html.substring(startIndex));
                break;
            }
            outputBuffer.append(html.substring(startIndex, index));
            StringBuffer sb = new StringBuffer(512);
            // sb only collects lowercased value characters; just the positions are used.
            TransferStats stats = parseTag(key, lhtml, index, sb);
            if (stats.isValid()) {
                nextUrl = html.substring(stats.getStart(), stats.getEnd());
                nextUrl = resolveUrl(url, nextUrl);
                outputBuffer.append(html.subSequence(index, stats.getStart()));
                outputBuffer.append(nextUrl);
                // The next search starts at the value's end, so the closing quote or '>' is copied
                // with the following segment.
                startIndex = stats.getEnd();
            } else {
                // A tag that can't be parsed ends this pass: the rest is copied unchanged, and the
                // lowercased text before it is saved to a temp file for the log.
                outputBuffer.append(html.substring(index));
                try {
                    File f = File.createTempFile(StringDecoder.decode(""), StringDecoder.decode(""));
                    FileUtil2.writeFile(f, lhtml.substring(0, index));
                    LoggingFW.log(40000, this, StringDecoder.decode("") + key + StringDecoder.decode("") + index + StringDecoder.decode("") + f);
                    f.deleteOnExit();
                } catch(IOException ex) {
                    LoggingFW.logError(40000, this, ex.getMessage(), ex);
                }
                break;
            }
        } while (true);
        return outputBuffer.toString();
    }
        
    public String rewriteAllLinks(URL url, String cookie, String html) {
        String[] keys = {
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode("")
        };
        // Order matters, because each key runs on HTML already rewritten by the earlier keys.
        for (int i = 0; i < keys.length; i++) {
            html = rewriteLinks(keys[i], url, html);
        }
        return html;
    }

    /**
     * Keeps only the tags and blanks out everything else in the HTML doc
     */
    public String keepTagsOnly(String html) {
        // The output is as long as the input, so character positions line up with the source. For
        // "a<b>c" the result is " <b> ". A '<' inside a tag, or a '>' outside one, becomes a
        // space.
        StringBuffer sb = new StringBuffer(html.length());
        boolean bTag = false, bText = true;
        boolean state = bTag;
        char chr;
        for (int i = 0; i < html.length(); i++) {
            switch(chr = html.charAt(i)) {
            case '\n':
            case '\r':
                // Line breaks are kept so that line positions stay the same
                sb.append( chr ); 
                break;
            case '<':
                if (state == bTag) {
                    sb.append(chr);
                    state = bText;
                } else {
                    sb.append(' ');
                }
                break;
            case '>':
                if (state == bText) {
                    sb.append(chr);
                    state = bTag;
                } else {
                    sb.append(' ');
                }
                break;
            default:
                if (state == bText) { 
                    sb.append(chr);
                } else {
                    sb.append(' ');
                }
            }
        }
        return sb.toString();
    }  
}
