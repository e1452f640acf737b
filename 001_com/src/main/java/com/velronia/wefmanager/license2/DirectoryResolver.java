/*
 * Maps one of three kind constants to a directory path read from Settings, whose default is the
 * data folder plus a suffix. getDirectory turns that path into a File and creates missing
 * directories. A single lazily created instance is shared through getInstance.
 */
package com.velronia.wefmanager.license2;

import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.config.Settings;

import java.io.File;

import unnamed.StringDecoder;

public class DirectoryResolver
    {

    /**
     * Created on the first call to getInstance and reused by every later call.
     */
    private static DirectoryResolver instance = null;

    public static final int DIR_KIND_ONE = 1;

    public static final int DIR_KIND_TWO = 2;

    public static final int DIR_KIND_THREE = 3;


    /**
     * An unknown kind yields an empty path here, so the result is null. The return value of mkdirs
     * is not checked, so the returned directory may still be absent if creation failed.
     */
    public File getDirectory( int aKind )
        {
        String path = resolveDirectoryPath( aKind );
        if ( path.length() > 0 )
            {
            File dir = new File( path );
            if ( !dir.exists() )
                dir.mkdirs();
            return dir;
            }
        else
            return null;
        }

    public static DirectoryResolver getInstance()
        {
        if ( instance == null )
            instance  = new DirectoryResolver();
        return instance;
        }

    /**
     * Each known kind reads its own setting and falls back to the data folder followed by a
     * suffix. Any other value, for example 0 or 4, reaches the end and returns an empty string,
     * which getDirectory treats as "no directory".
     */
    public String resolveDirectoryPath( int aKind )
        {
        if ( aKind == DIR_KIND_ONE )
            {
            return Settings.getInstance().getValue( StringDecoder.decode(""),
                StaticConfig.getInstance().getDataFolder() + StringDecoder.decode("") );
            }

        if ( aKind == DIR_KIND_TWO )
            {
            return Settings.getInstance().getValue( StringDecoder.decode(""),
                StaticConfig.getInstance().getDataFolder()+StringDecoder.decode("") );
            }

        if ( aKind == DIR_KIND_THREE )
            {
            return Settings.getInstance().getValue( "",
                StaticConfig.getInstance().getDataFolder() + StringDecoder.decode("") );
            }


        // Invalid directory requested.
        return "";
        }

    /**
     * Private, so instances come only from getInstance.
     */
    private DirectoryResolver()
        {
        }
    }
