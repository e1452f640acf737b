/*
 * Finds a directory for a DirectoryKind under a base path read from a system property. ROOT yields
 * the base directory itself; every other kind tries a primary subdirectory name, then an alternate
 * one, and yields null when neither exists. resolveOrDefault replaces that null with the base
 * path.
 */
package com.velronia.file.util;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Finds the directory of a given kind below a base directory taken from a system property.
 *
 * The first name for a kind is tried before the second one.
 */
public class DirectoryResolver {

    public File resolve(DirectoryKind kind) {
        // The property is read on each call; if it is unset, baseDir is null, so new File(baseDir)
        // for ROOT throws NullPointerException while the two-argument File constructor uses the
        // child name alone.
        String baseDir = System.getProperty( StringDecoder.decode("") );
        if ( kind == DirectoryKind.ROOT ) {
            File dir = new File( baseDir );
            return dir.exists() ? dir : null;
        }

        File legacy = new File( baseDir, primaryName( kind ) );
        if ( legacy.exists() ) {
            return legacy;
        }

        File alternate = new File( baseDir, altName( kind ) );
        return alternate.exists() ? alternate : null;
    }

    public File resolveOrDefault(DirectoryKind kind) {
        File resolved = resolve( kind );
        if ( resolved != null && resolved.exists() ) {
            return resolved;
        }
        // Unlike resolve, this never returns null: the fallback File is returned whether or not
        // the base directory exists.
        return new File( System.getProperty( StringDecoder.decode("") ) );
    }

    private String primaryName(DirectoryKind kind) {
        if ( kind == DirectoryKind.DATA ) return StringDecoder.decode("");
        if ( kind == DirectoryKind.CONFIG ) return StringDecoder.decode("");
        if ( kind == DirectoryKind.LOGS ) return StringDecoder.decode("");
        if ( kind == DirectoryKind.CACHE ) return StringDecoder.decode("");
        if ( kind == DirectoryKind.TEMP ) return StringDecoder.decode("");
        return StringDecoder.decode("");
    }

    private String altName(DirectoryKind kind) {
        if ( kind == DirectoryKind.DATA ) return StringDecoder.decode("");
        if ( kind == DirectoryKind.CONFIG ) return StringDecoder.decode("");
        if ( kind == DirectoryKind.LOGS ) return StringDecoder.decode("");
        if ( kind == DirectoryKind.CACHE ) return StringDecoder.decode("");
        if ( kind == DirectoryKind.TEMP ) return StringDecoder.decode("");
        return StringDecoder.decode("");
    }
}
