/*
 * Sets the updater's stored version from a one-time version file. If that file exists, its trimmed
 * integer content replaces the default and the file is deleted, and the updater's pending markers
 * are reset before the version is stored.
 */
package com.velronia.wefmanager.license2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.backup.Updater;

import java.io.File;

import unnamed.StringDecoder;

public class ConfigMigrator
    {
    public static void migrate()
        {
        // Stays at this default when the file is absent or when any step of reading or parsing
        // throws, since the catch below swallows every Throwable.
        int insVersion = 1634;
        try
            {
            // Reads the installed version from a file, which is deleted afterwards
            File file = new File( StringDecoder.decode("") );
            if( file.exists() )
                {
                String version = FileUtil2.readFileToString( file );
                // If parsing throws here, the delete on the next line is skipped and the file
                // stays on disk.
                insVersion = Integer.parseInt( version.trim() );
                file.delete();
                }
            }
        catch( Throwable t )
            {
            // ignore
            }

        // These updater calls sit outside the try block, so they run even when reading the version
        // file failed.
        Updater.getInstance().clearPending( StringDecoder.decode("") );
        Updater.getInstance().markPending( StringDecoder.decode("") );
        Updater.getInstance().setVersion( insVersion );
        }
    }
