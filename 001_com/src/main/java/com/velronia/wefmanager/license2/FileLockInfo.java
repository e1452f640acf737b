/*
 * Holds a lock record for one file: the root, folder and file names plus creation and expiration
 * times in epoch milliseconds. getFile and getFileLocation turn the names into a disk path by
 * asking AccountManager for the cache entry of the root and folder. One constructor stamps the
 * current time and derives the expiration from a setting. Another takes only the root and file
 * names. A third restores every field from stored values.
 */
package com.velronia.wefmanager.license2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.config.Settings;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheEntry2;

import java.io.File;

public class FileLockInfo
    {
    private String rootName;
    private String fileName;
    private String folderName;
    private long creationTime;
    /**
     * isExpired compares this directly with the current time.
     */
    private long expirationTime;

    public void setCreationTime( long aCreationTime )
        {
        this.creationTime = aCreationTime;
        }


    public String getFolderName()
        {
        return folderName;
        }

    /**
     * Expiration is now plus the fileLockExpirationInMinutes setting times 60000. With the default
     * of 7200 minutes that adds 432,000,000 ms, which is five days. The stored file name already
     * includes extDir, joined by joinPath.
     */
    public FileLockInfo( String aFolderName, String aRootName, String extDir, String aFileName)
        {
        folderName = aFolderName;
        creationTime = System.currentTimeMillis();
        expirationTime = System.currentTimeMillis() + 60000L * Settings.getInstance().getInt( "fileLockExpirationInMinutes", 7200 );
        this.rootName = aRootName;
        this.fileName = joinPath( extDir, aFileName);
        }

    /**
     * Leaves folderName null and both times 0. Such a record fails isValid, and isExpired reports
     * true because 0 is earlier than now.
     */
    public FileLockInfo( String aRootName, String aFileName )
        {
        rootName = aRootName;
        fileName = aFileName;
        }

    /**
     * A null or empty dir returns the file name unchanged. Otherwise dir "a" and file "b" give "a"
     * + SEPARATOR + "b".
     */
    public static String joinPath( String dir, String file )
    	{
    	if( dir  == null || dir.isEmpty() )
    	    return file;
    	else
    	    return dir + FileUtil2.SEPARATOR + file;
    	}

    /**
     * @return the fileName
     */
    public String getFileName()
        {
        return fileName;
        }

    public long getExpirationTime()
        {
        return expirationTime;
        }

    /**
     * @param aFolderName the folderName to set
     */
    public void setFolderName( String aFolderName )
        {
        folderName = aFolderName;
        }

    public String getRootName()
        {
        return rootName;
        }

    /**
     * @param aRootName the rootName to set
     */
    public void setRootName( String aRootName )
        {
        rootName = aRootName;
        }

    /**
     * Restores a record from stored values. The file name is taken as given and is not joined with
     * any directory.
     */
    public FileLockInfo( String aFolderName, String aRootName, String aFileName, long aCreationTime, long anExpirationTime)
        {
        creationTime = aCreationTime;
        folderName = aFolderName;
        expirationTime = anExpirationTime;
        rootName = aRootName;
        fileName = aFileName;
        }

    /**
     * The comparison is strict, so a record whose expiration equals the current millisecond is not
     * yet expired.
     */
    public boolean isExpired()
        {
        if ( expirationTime < System.currentTimeMillis() )
            return true;
        return false;
        }

    /**
     * @return the creationTime
     */
    public long getCreationTime()
        {
        return creationTime;
        }

    /**
     * @param aExpirationTime the expirationTime to set
     */
    public void setExpirationTime( long aExpirationTime )
        {
        expirationTime = aExpirationTime;
        }

    /**
     * @param aFileName the fileName to set
     */
    public void setFileName( String aFileName )
        {
        fileName = aFileName;
        }


    /**
     * returns the path to the given file
     * @return
     */
    public File getFile()
        {
        // Returns null when the root or file name is missing, or when no cache entry matches the
        // root and folder names.
        if ( rootName != null && fileName != null )
            {
            CacheEntry2 entry = AccountManager.getInstance().findEntry( rootName, folderName);
            if ( entry == null )
                return null;

            return new File( entry.getPath(), fileName );
            }
        else
            return null;
        }

    /**
     * @return location on disk
     */
    public File getFileLocation()
        {
        // Uses the same lookup and path construction as getFile, so both methods return equal
        // paths.
        if ( rootName != null && fileName != null )
            {
            CacheEntry2 entry = AccountManager.getInstance().findEntry( rootName, folderName);
            if ( entry == null )
                return null;

            return new File( entry.getPath(), fileName );
            }
        else
            return null;
        }


    /**
     * All fields start null or 0 until the setters fill them.
     */
    public FileLockInfo()
        {
        }

    /**
     * Requires non-empty file, root and folder names and a positive creation time. The expiration
     * time is not checked, so an expired record can still be valid.
     */
    public boolean isValid()
        {
        if ( fileName == null || fileName.length() <= 0 )
            return false;

        if ( rootName == null || rootName.length() <= 0 )
            return false;

        if ( folderName == null || folderName.length() <= 0 )
            return false;

        if ( creationTime <= 0 )
            return false;

        return true;
        }
    }
