package com.velronia.wefmanager.license2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.sradef.config.Settings;
import com.velronia.util.FileEncryptor;
import com.velronia.util.LicenseKeys;
import com.velronia.util.OperatingSystem;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheFolder;
import com.velronia.wefmanager.license.LicenseManager;

import java.io.File;
import java.util.List;

import unnamed.StringDecoder;

public class LicenseChecker
    {

    private boolean fallbackKeyUsed;

    /**
     * Returns the license status computed by checkKey. When aBlocked is set,
     * a status of 3 from a date key that has expired is returned as 1.
     *
     * @return the license status
     */

    public int getLicenseStatus( boolean aBlocked )
        {
    	StringBuffer sb = new StringBuffer(1024);
        sb.append(StringDecoder.decode(""));
    	StringBuffer sbTempKey = new StringBuffer(1024);
        sbTempKey.append(StringDecoder.decode(""));
        String tempKey = Settings.getInstance().getString( FileUtil2.scramble(sbTempKey.toString() ) ); // May return null

    	LicenseManager licenseManager = new LicenseManager();
        int userCount = licenseManager.getUserCount();

        int status = checkKey( tempKey,
            Settings.getInstance().getValue( FileUtil2.scramble(sb.toString()), ""), userCount );
        long expiry = getKeyTimestamp( tempKey, true ); // Will return -1 for anything except date keys

        if ( aBlocked &&  status == 3 && expiry > 0 && expiry < System.currentTimeMillis() )
            return 1;
        else
            return status;
        }


    /**
     * Returns the days between now and the date of the given date key,
     * or -1 if it is not a valid date key.
     */
    public int daysSinceKeyDate( String aKey )
        {
        Tokenizer t = new Tokenizer( aKey, "" );

        if ( t.getFormat() == 6 ) // Date key
            {
            LicenseKeys keys = new LicenseKeys();
            int var = Integer.parseInt( t.getPart( 3 ) );

            if ( var > 0 ) // Valid if the var is greater than zero
                {
                java.util.Date expirationDate = keys.getExpiryDate( aKey );
                return (int) FileUtil2.daysBetween( new java.util.Date(), expirationDate );
                }
            }

        return -1;
        }


    /**
     * Returns true if the given key is a date key with a positive date part.
     */
    public boolean isValidDateKey( String aKey )
        {
        Tokenizer t = new Tokenizer( aKey, "" );

        if ( t.getFormat() == 6 ) // Date key
            {
            int var = Integer.parseInt( t.getPart( 3 ) );

            if ( var > 0 ) // Valid if the var is greater than zero
                {
                return true;
                }
            }

        return false;
        }

    /**
     * Checks the given key against the given hash.
     *
     * <LI>3 if the key is licensed
     * <LI>2 if the key matches the second key format
     * <LI>3, 100 or 1 for the third key format, depending on local license and trial state
     * <LI>otherwise the result of the checksum verification (0, 1 or 2)
     *
     * @param aKey
     * @param aHash
     * @param aUserCount
     * @return
     */
    public int checkKey(String aKey, String aHash, int aUserCount )
        {
    	LicenseKeys keychain = new LicenseKeys();
    	fallbackKeyUsed = false;
    	int keyType = 0;

        Tokenizer t = new Tokenizer( aKey, "" );

        String aHash2 = aHash;
        String aHashFallback = null;
        if ( aUserCount > 0 )
            {
            aHash2 += FileUtil2.padLeft(aUserCount + "", 5, '0' ) + t.getPart(3);
            aHashFallback = getKeyPrefix() + FileUtil2.padLeft(aUserCount + "", 5, '0' ) + t.getPart(3);
            }

        if ( aKey != null && keychain.verifyKey( aKey, FileUtil2.scramble(StringDecoder.decode("")), aHash2, 4) )
            {
            keyType = 3;
            return keyType;
            }
        else if ( aKey != null && aHashFallback != null && keychain.verifyKey( aKey, FileUtil2.scramble(StringDecoder.decode("")), aHashFallback, 4) )
            {
            keyType = 3;
            fallbackKeyUsed = true;
            return keyType;
            }
	    else if ( aKey != null && keychain.verifyKey( aKey, FileUtil2.scramble(StringDecoder.decode("")), aHash2, 4 ) )
	    	{
            keyType = 2;
	        return keyType;
	    	}
	    else if ( aKey != null && keychain.verifyKey( aKey, FileUtil2.scramble(StringDecoder.decode("")), aHash2, 4 ) )
	        {
            if ( isLicensedLocally() )
                keyType = 3;
            else if ( isTrialActive() )
                keyType = 100;
            else
                keyType = 1;
	        return keyType;
	        }

        // Falls back to the checksum format
        return verifyChecksum( aKey, aHash2 );
        }

    /**
     * Returns the expiry timestamp of a date key.
     *
     * @param aKey
     * @param aEndOfDay
     * @return -1 if the key is not a date key, 0 if its date part is not positive, else the timestamp
     */
    public long getKeyTimestamp( String aKey, boolean aEndOfDay )
        {
        Tokenizer t = new Tokenizer( aKey, "" );

        if ( t.getFormat() == 6 ) // Date key
            {
            LicenseKeys keys = new LicenseKeys();
            int var = Integer.parseInt( t.getPart( 3 ) );

            if ( var > 0 ) // Valid if the var is greater than zero
                {
                java.util.Date expirationDate = keys.getExpiryDate( aKey );

                if ( aEndOfDay )
                    {
                    java.util.Calendar cal = java.util.Calendar.getInstance();
                    cal.setTime( expirationDate );
                    cal.set( java.util.Calendar.HOUR, 23);
                    cal.set( java.util.Calendar.MINUTE, 45 );
                    return cal.getTimeInMillis();
                    }
                else
                    {
                    return expirationDate.getTime();
                    }
                }
            else
                return 0;
            }

        else
            return -1;

        }

    /**
     * Checks whether the given name or one of the given user names matches a folder.
     * @param aName
     * @return
     */
    public boolean isOwnerListed( String aName, List<String> userNames )
        {
        if ( checkStatus() < 3 )
            return false;

        LicenseManager lm = new LicenseManager();

        if ( !lm.isSubscribed() )
            {
            return true;
            }

        int userCount = Integer.parseInt( System.getProperty("", StringDecoder.decode("")) );

        if ( lm.getUserCount() >= userCount )
            return true;

        AccountManager am = AccountManager.getInstance();
        List<CacheFolder> folders = am.listFolders();

        for ( CacheFolder folder : folders )
            {
            if ( folder.getName().equalsIgnoreCase( aName ) )
                return true;


            if ( folder.getTitle() != null && folder.getTitle().equalsIgnoreCase( aName ) )
                return true;

            for ( String name : userNames )
                {
                if ( folder.getName().equalsIgnoreCase( name ) )
                    return true;

                if ( folder.getTitle() != null && folder.getTitle().equalsIgnoreCase( name ) )
                    return true;
                }
            }

        return false;
        }

    public LicenseChecker()
        {
    	fallbackKeyUsed = false;

        StringBuffer sbTempDateKey = new StringBuffer(1024);
        sbTempDateKey.append(StringDecoder.decode("") );
        try
            {
            // This is used for trial support
            trialExpiry = Long.parseLong( Settings.getInstance().getString(FileUtil2.scramble( sbTempDateKey.toString() ) ) ) + (30L * 86400 * 1000);
            }
        catch ( Exception e )
            {
            // No or invalid date key
            }
        }

    public boolean isLicensedLocally()
        {
        if ( System.getProperty(StringDecoder.decode(""), "").equalsIgnoreCase(StringDecoder.decode("")))
            return true;

        if ( !OperatingSystem.isWindows() )
            return false;

        File keyFile = getLicenseFile();
        if ( !keyFile.exists() )
            return false;

        // Key file exists, so we check if it works
        String content;
        try
            {
            FileEncryptor fe = new FileEncryptor();
            content = fe.decryptFileToString( keyFile, StringDecoder.decode("") );

            // Check for null first, or you will get a null pointer exception
            if ( content == null )
                return false;
            else if ( content.contains( StringDecoder.decode("") ) )
                return true;
            }
        catch( VelroniaException e )
            {
            LoggingFW.log( 40000, this, StringDecoder.decode("") );
            return false;
            }

        return false;
        }

    /**
     * Returns the license key file.
     */
    public File getLicenseFile( )
        {
        return new File( StringDecoder.decode("") );
        }

    /**
     * @return
     */
    private boolean isTrialActive()
        {
        String installationTime = Settings.getInstance().getValue( "", "" );
        if ( installationTime == null || installationTime.length() == 0 )
            {
            // No installation time stored yet
            new TrialTimer();
            return true;
            }

        int x = getStoredDaysLeft();
        if ( x > 0 )
            return true;

        long lTimeBase = 0;
        try
            {
            lTimeBase = Long.parseLong( installationTime );
            if ( lTimeBase + (30L * 86400 * 1000)> System.currentTimeMillis() )
                {
                return true;
                }
            }
        catch ( NumberFormatException e )
            {
            // If the value is improper, just bail out
            }

        return false;

        }


    /**
     * Returns a status message for the given key.
     *
     * @param aKey
     * @return
     */
	public String getStatusMessage( String aKey )
		{
		if ( aKey.startsWith( StringDecoder.decode("") ) )
		    {
		    return FileUtil2.scramble(StringDecoder.decode(""));
	        }

		if ( aKey.startsWith( StringDecoder.decode("") ) )
	        return FileUtil2.scramble(StringDecoder.decode(""));

		if ( trialExpiry > System.currentTimeMillis() )
            {
            long daysLeft = (trialExpiry - System.currentTimeMillis() )/ (1000*86400);
            return FileUtil2.scramble(StringDecoder.decode("")) + StringDecoder.decode("") + daysLeft + StringDecoder.decode("")+ FileUtil2.scramble(StringDecoder.decode(""));
            }

		return FileUtil2.scramble(StringDecoder.decode(""));
		}

    /**
     * Returns the prefix used for the fallback hash.
     */
    private String getKeyPrefix()
        {
        return FileUtil2.scramble(StringDecoder.decode(""));
        }


    /**
     * Verifies a 31 character key whose 16th character gives its type.
     */
    private int verifyChecksum( String aKey, String aHash2 )
        {
        if ( aKey == null ||  aKey.length() != 31 )
            return 0;

        int typePos = 15;
        char format[] = aKey.toCharArray();

        if ( format[typePos] != '1' && format[typePos] != '2' )
            return 0; // Unknown key type

        if ( format[typePos] == '1' )
            {
            aHash2 = FileUtil2.scramble(StringDecoder.decode("")) + aHash2;
            }
        else
            {
            aHash2 = FileUtil2.scramble(StringDecoder.decode("")) + aHash2;
            }

        if ( aKey.endsWith( FileUtil2.computeHmac( aHash2, FileUtil2.scramble(StringDecoder.decode(""))).toUpperCase()))
            {
            if ( format[typePos] == '1' )
                return 1;
            else
                return 2;
            }

        return 0; // Return 0 (not valid)

        }

    public int checkStatus()
        {
        return getLicenseStatus( false );
        }


    /**
     * @return the fallbackKeyUsed
     */
    public boolean isFallbackKeyUsed()
        {
        return fallbackKeyUsed;
        }


    public void saveSettings()
        {

        StringBuffer sbDigest = new StringBuffer(1024);
        sbDigest.append(StringDecoder.decode(""));

        StringBuffer sbKey = new StringBuffer(1024);
        sbKey.append(StringDecoder.decode("") );

        StringBuffer sbIntegrity = new StringBuffer();
        sbIntegrity.append(StringDecoder.decode(""))
        .append(StringDecoder.decode(""))
        .append(StringDecoder.decode(""))
        .append(StringDecoder.decode(""))
        .append(StringDecoder.decode(""))
        .append(StringDecoder.decode("")) ;

        String hash = FileUtil2.hash( sbIntegrity.toString() );

        try
            {
            Settings.getInstance().set(FileUtil2.scramble( sbKey.toString() ), hash );
            Settings.getInstance().set(FileUtil2.scramble( sbDigest.toString() ), FileUtil2.scramble(StringDecoder.decode("") ) );
            }
        catch ( InvalidInputException e )
            {
            }

        Settings.getInstance().save();
        }

    public int getStoredDaysLeft( )
        {
        StringBuffer sbTempDateKey = new StringBuffer();
        sbTempDateKey.append(StringDecoder.decode(""));

        String tempDateKey = Settings.getInstance().getString( FileUtil2.scramble(sbTempDateKey.toString() ) );       // May return null
        if ( tempDateKey == null )
            {
            return -1;
            }

        return daysSinceKeyDate( tempDateKey );
        }


    private long trialExpiry = 0;

	}
