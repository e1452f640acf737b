/*
 * Adds configured headers to servlet responses through one shared instance. The constructor reads
 * the header file from the config folder and keeps every line that parses as a HeaderEntry. apply
 * compares the file's modification time with the time of the last successful load. When the file
 * is newer it clears the list and reloads it, then adds every kept header to the response.
 */
package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.FileUtil2;
import com.velronia.net.http.HeaderEntry;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Supports the capability to define custom headers. The headers are read from
 * a file within the home dir, one header per line. Empty lines and lines
 * starting with the comment prefix are ignored. The file is reloaded when it
 * has changed.
 */
public class SecurityHeaders {
    /**
     * Set only by a load that finished without an IOException. It stays 0 while no file was ever
     * read, so any file that appears later counts as newer on the next apply.
     */
    private long lastLoadTime = 0L;
    private static SecurityHeaders instance = null;
    
    public static SecurityHeaders getInstance() {
        if (instance == null) {
            instance = new SecurityHeaders();
        }
        return instance;
    }
    
    private List<HeaderEntry> headers = new ArrayList<HeaderEntry>();

    private SecurityHeaders() {
        this.loadHeaders();
    }

    private void loadHeaders() {
        File f = getHeaderFile();
        // Without the file the list stays empty and lastLoadTime does not advance, so a file
        // created later is picked up by the next apply.
        if (!f.exists()) {
            return;
        }
        
        // load headers
        try {
            List<String> lines = FileUtil2.readLines(f);
            for (String s : lines) {
                if (s == null) {
                    continue;
                }
                if (s.isEmpty()) {
                    continue;
                }
                // Lines whose trimmed text starts with this prefix are comments; leading blanks do
                // not hide the prefix.
                if (s.trim().startsWith(StringDecoder.decode(""))) {
                    continue;
                }
                HeaderEntry he = new HeaderEntry();
                // Lines that HeaderEntry cannot split with this separator are dropped without a
                // log entry.
                if (he.parse(s, StringDecoder.decode(""))) {
                    this.headers.add(he);
                }
            }
            this.lastLoadTime = System.currentTimeMillis();
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") +
                    e.getMessage());
        }
    }

    public void apply(HttpServletResponse httpResponse) {
        File f = getHeaderFile();
        if (f.exists() && f.lastModified() > this.lastLoadTime) {
            this.headers.clear();       // clear existing headers
            this.loadHeaders(); 
        }

        for (HeaderEntry he : this.headers) {
            // addHeader, not setHeader, so a configured header adds a value next to any value of
            // the same name already on the response.
            httpResponse.addHeader(he.getName(), he.getValue());
        }
    }

    private File getHeaderFile() {
        return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
    }
}
