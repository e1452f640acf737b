/*
 * A singleton holding a list of lower-cased extensions. The list is loaded from extensions.txt in
 * a folder under the configuration folder, or from built-in defaults when that file is missing or
 * unreadable. isHarmful takes the text from the last dot of a file's name and looks it up, and a
 * system property can invert the answer. addHost and removeHost edit the list in memory only; save
 * writes it back one entry per line.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

////////////////////////////////////////////////////////////////////////////////
/**
 * Accepts files by their extension: the blocked extensions, kept one a line in a file under the configuration folder.
 */
////////////////////////////////////////////////////////////////////////////////
public class ExtensionChecker
    {

    private static ExtensionChecker instance = null;

    /**
     * Lookups compare against dotted lower-case suffixes such as ".exe". Lines read from the file
     * are trimmed and lower-cased but do not get a dot added.
     */
    private final List<String> extensions = new ArrayList<String>();

    public boolean isHarmful( File aFile )
        {
        if ( aFile == null )
            return false;

        // Only the last name component is used, so dots in parent folder names do not count.
        String fileName = aFile.getName();

        // lastIndexOf picks the final suffix, so "a.tar.gz" yields ".gz" and a name like
        // ".profile" yields the whole name.
        int dotPos = fileName.lastIndexOf( '.' );
        if ( dotPos == -1 )
            return false; // Do not accept files without an extension

        String s = fileName.substring( dotPos );
        // Lower-casing the suffix makes the lookup case-insensitive: "A.EXE" is looked up as
        // ".exe".
        boolean exists = hasExtension( s.toLowerCase() );

        // In this mode the result is inverted
        if ( System.getProperty("", "").equalsIgnoreCase(StringDecoder.decode("")))
            {
            // A file with no extension has already returned false, so it is reported as not
            // harmful in both modes.
            if ( exists )
                return false;
            else
                return true;
            }

        return exists;

        }

    /**
     * The extensions blocked when no list has been saved yet.
     */
    protected void initExtensions()
        {
        // These defaults are used when the list file is missing and also when reading it fails.
        extensions.add(StringDecoder.decode(""));
        extensions.add(StringDecoder.decode(""));
        extensions.add(StringDecoder.decode(""));
        extensions.add(StringDecoder.decode(""));
        extensions.add(StringDecoder.decode(""));
        extensions.add(StringDecoder.decode(""));
        extensions.add(StringDecoder.decode(""));
        }

    public static ExtensionChecker getInstance()
        {
        if ( instance == null )
            instance = new ExtensionChecker();
        return instance;
        }

    /**
     * Returns the base directory under the home directory.
     */
    public File getBaseDirectory( )
        {
        return new File( StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode("") );
        }

    private ExtensionChecker( )
        {
        // The list file is read only once, when the singleton is first created.
        init();
        }

    private File getListFile( )
        {
        return new File( getBaseDirectory(), "extensions.txt" );
        }

    /** Loads the saved list, or the default extensions when none was saved. */
    private void init( )
        {
        File file = getListFile();
        if ( !file.exists() )
            {
            initExtensions();
            return;
            }
        try
            {
            // readAllLines reads the whole file before any line is added, so a read failure leaves
            // only the defaults; blank lines are skipped.
            for ( String line : Files.readAllLines( file.toPath(), StandardCharsets.UTF_8 ) )
                if ( line.trim().length() > 0 )
                    extensions.add( line.trim().toLowerCase() );
            }
        catch ( IOException e )
            {
            LoggingFW.log( 40000, this, e.getMessage() );
            initExtensions();
            }
        }

    private boolean hasExtension( String extension )
        {
        return extensions.contains( extension );
        }

    /** Adds an extension (".exe" or "exe"); with replace, an entry already there is not doubled. */
    public void addHost( String extension, boolean replace )
        {
        String ext = normalize( extension );
        // With replace set to false, adding an extension that is already present creates a
        // duplicate entry.
        if ( replace )
            extensions.remove( ext );
        extensions.add( ext );
        }

    public boolean removeHost( String extension )
        {
        // List.remove removes only the first match, so one duplicate can remain; it returns
        // whether a match was found.
        return extensions.remove( normalize( extension ) );
        }

    private static String normalize( String extension )
        {
        String ext = extension.trim().toLowerCase();
        // " .EXE " becomes ".exe" and "exe" becomes ".exe".
        return ext.startsWith( "." ) ? ext : "." + ext;
        }

    public List<String> getHosts( )
        {
        // Returns the live list rather than a copy, so changes made through it are what save
        // writes.
        return extensions;
        }

    public void save( )
        {
        try
            {
            getBaseDirectory().mkdirs();
            // Files.write creates or truncates the file; any I/O failure, including one caused by
            // a folder that could not be created, is logged at 40000.
            Files.write( getListFile().toPath(), extensions, StandardCharsets.UTF_8 );
            }
        catch ( IOException e )
            {
            LoggingFW.log( 40000, this, e.getMessage() );
            }
        }

    }
