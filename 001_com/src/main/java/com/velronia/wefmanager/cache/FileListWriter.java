/*
 * Writes one text line per file handed to accept, giving the file's path, its formatted size and
 * its formatted modification time, ended by CRLF, to a shared output stream. The path is absolute
 * when no base was given, otherwise relative to that base.
 */
package com.velronia.wefmanager.cache;

import com.velronia.util.FileAcceptor;
import com.velronia.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import unnamed.StringDecoder;

class FileListWriter implements FileAcceptor {

        final CacheFolder owner;
        private final Path base;
        private final OutputStream out;
        
        FileListWriter( CacheFolder owner, Path base, OutputStream out) {
            this.owner = owner;
            this.base = base;
            this.out = out;
        }

        @Override
        public boolean accept( File file) {
            
            // Builds the suffix used by both path forms: decoded text, the size from formatBytes,
            // more decoded text, then the timestamp.
            String str = new StringBuilder( StringDecoder.decode( ""))
                    .append( 
                        FileUtils.formatBytes( 
                            file.length())).append( StringDecoder.decode( ""))
                    .append( FileUtils.formatTimestamp( file.lastModified()))
                    .toString();
            String st2 = null;
            
            if( base==null)
                st2 = file.getAbsolutePath() + str + "\r\n";
            else
                st2 = base.relativize( 
                            file.toPath()).toString() + str + "\r\n";
            try {
                // Encoding as UTF-8 keeps the output bytes independent of the platform's default
                // charset.
                out.write( st2.getBytes( StandardCharsets.UTF_8));
            } catch (IOException e) { /* purposely ignored */}
            // Returns false for every file, whether or not the write succeeded.
            return false;
        }
    };
