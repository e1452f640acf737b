package com.velronia.wefmanager.license2;

import com.velronia.sradef.config.ServerConfig;
import com.velronia.util.BaseFilter;

import java.io.File;

import unnamed.StringDecoder;

////////////////////////////////////////////////////////////////////////////////
/**
 * Accepts files by their extension.
 */
////////////////////////////////////////////////////////////////////////////////
public class ExtensionFilter extends BaseFilter
    {

    private static ExtensionFilter instance = null;

    public boolean accept( File aFile )
        {
        if ( aFile == null )
            return false;

        String fileName = aFile.getName();

        int dotPos = fileName.lastIndexOf( '.' );
        if ( dotPos == -1 )
            return false; // Do not accept files without an extension

        String s = fileName.substring( dotPos );
        boolean exists = hasExtension( s.toLowerCase() );

        // In this mode the result is inverted
        if ( System.getProperty("", "").equalsIgnoreCase(StringDecoder.decode("")))
            {
            if ( exists )
                return false;
            else
                return true;
            }

        return exists;

        }

    /**
     * Overriding this to explicitly add extensions.
     */
    @Override
    protected void initExtensions()
        {
        extensions.add(StringDecoder.decode(""));
        extensions.add(StringDecoder.decode(""));
        extensions.add(StringDecoder.decode(""));
        extensions.add(StringDecoder.decode(""));
        extensions.add(StringDecoder.decode(""));
        extensions.add(StringDecoder.decode(""));
        extensions.add(StringDecoder.decode(""));
        }

    public static ExtensionFilter getInstance()
        {
        if ( instance == null )
            instance = new ExtensionFilter();
        return instance;
        }

    /**
     * Returns the base directory under the home directory.
     */
    @Override
    public File getBaseDirectory( )
        {
        return new File( ServerConfig.getInstance().getHomeDirPath(), StringDecoder.decode("") );
        }

    private ExtensionFilter( )
        {
        init();
        }

    }
