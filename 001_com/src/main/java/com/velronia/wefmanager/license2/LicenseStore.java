package com.velronia.wefmanager.license2;

import com.velronia.sradef.config.ServerConfig;
import com.velronia.util.FileEncryptor;
import com.velronia.util.FileUtils;
import com.velronia.util.NetworkUtils;
import com.velronia.logging.Logger2;

import java.io.File;

import unnamed.StringDecoder;

public class LicenseStore
    {

    private static final String cipherKey = FileUtils.scramble(StringDecoder.decode(""));

    /**
     * Property name for the creation date
     */
    private static final String CREATION_DATE_PROP = "creationDate";

    /**
     * Property name for the encryption key
     */
    private static final String ENCRYPTION_KEY_PROP = "encryptionKey";

    /**
     * Will hold the timestamp when this properties file was created
     */
    private long creationDate;

    /**
     * Property name for the host name
     */
    private static final String HOST_NAME_PROP = "hostName";

    private String encryptionKey;

    private String hostName;

    private static LicenseStore instance = null;

    /**
     * Is set to true after loading properties
     */
    private boolean loaded;

    /**
     * Returns the encryption key
     * @return
     */
    public String getEncryptionKey()
        {
        if ( encryptionKey == null || encryptionKey.isEmpty() )
            {
            Logger2.log( 40000, this, StringDecoder.decode("") );
            }

        return encryptionKey;
        }

    /**
     * Returns the file in the home directory that holds the stored properties.
     *
     * @return
     */
    public File getStorageFile()
        {
        return new File( ServerConfig.getInstance().getHomeDirPath(), StringDecoder.decode("") );
        }

    /**
     * @return the hostName
     */
    public String getHostName()
        {
        return hostName;
        }

    /**
     * @param aHostName the hostName to set
     */
    public void setHostName( String aHostName )
        {
        hostName = aHostName;
        }

    /**
     * Creates new properties and saves them, encrypted, to the given file.
     *
     * @param a <code>File</code>
     */
    private void save( File a )
        {
        java.util.Properties props = new java.util.Properties();
        props.put( ENCRYPTION_KEY_PROP, generateKey() );
        props.put( CREATION_DATE_PROP, ""+System.currentTimeMillis() );
        props.put( HOST_NAME_PROP, resolveHostName() );

        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        try
            {
            props.storeToXML( bos, StringDecoder.decode(""), "UTF-8" );
            String xmlString = bos.toString( "UTF-8" );
            String xmlStringEncrypted = com.velronia.util.FileEncryptor.encryptWithKey( xmlString, cipherKey );
            FileUtils.writeFile( a, xmlStringEncrypted );
            Logger2.log( 20000, this, StringDecoder.decode("") + a );
            AlertManager.getInstance().sendDiagnostics();
            }
        catch( Exception e )
            {
            Logger2.log( 40000, this, StringDecoder.decode("")+e.getMessage() );
            }
        }

    /**
     * @return the creationDate
     */
    public long getCreationDate()
        {
        return creationDate;
        }

    private String resolveHostName()
        {
        String hostName = NetworkUtils.getLocalHostName();
        if ( hostName != null && !hostName.isEmpty() )
            {
            return hostName;
            }
        else
            {
            return StringDecoder.decode("");
            }
        }

    private LicenseStore()
        {
        load();
        }

    /**
     * Generates a random 16 character key in which every '1' is replaced by '2'.
     */
    private String generateKey()
        {
        String digits = FileUtils.randomString(16);
        StringBuffer key = new StringBuffer();
        for ( int i=0; i<digits.length(); i++ )
            {
            if ( digits.charAt( i ) == '1' )
                key.append( '2' );
            else
                key.append( digits.charAt( i ) );
            }
        return key.toString();
        }

    /**
     * Sets the encryption key
     * @param a
     */
    public void setEncryptionKey( String a )
        {
        this.encryptionKey = a;
        }

    /**
     *
     * @return the loaded
     */
    public boolean isLoaded()
        {
        return loaded;
        }


    public static LicenseStore getInstance()
        {
        if ( instance == null )
            instance = new LicenseStore();
        return instance;
        }


    /**
     * @param aCreationDate the creationDate to set
     */
    public void setCreationDate( long aCreationDate )
        {
        creationDate = aCreationDate;
        }

    /**
     * Reads and decrypts the stored file, creating it first if it is missing.
     *
     * @return the decrypted content, or an empty string on failure
     */
    public String readStoredFile( )
        {
        File file = getStorageFile();
        if ( !file.exists() )
            save( file ); // We may need to create the file

        if ( !file.exists() )
            {
            Logger2.log( 50000, this, StringDecoder.decode("")  );
            return "";
            }

        // File is now guaranteed to exist, so read it
        String encrypted = null;
        try
            {
            encrypted = FileUtils.readFile( file, "UTF-8" );

            String plain = FileEncryptor.decryptWithKey( encrypted, cipherKey );
            return plain;
            }
        catch( Exception e )
            {
            Logger2.log( 40000, this, StringDecoder.decode("") + e.getMessage());
            }

        return ""; // Return an empty string, to be on safe side
        }

    /**
     * Loads the stored properties.
     */
    private void load( )
        {
        try
            {
            String xmlString = readStoredFile(  );
            if ( xmlString == null || xmlString.isEmpty() )
                {
                AlertManager.getInstance().sendPeriodicStatus();
                return;
                }

            // Parse the content
            java.util.Properties props = new java.util.Properties();
            java.io.InputStream xmlInputStream = FileUtils.toInputStream( xmlString );
            props.loadFromXML( xmlInputStream );

            encryptionKey = props.getProperty( ENCRYPTION_KEY_PROP );
            creationDate = Long.parseLong( props.getProperty(CREATION_DATE_PROP) );
            hostName = props.getProperty(HOST_NAME_PROP);
            this.loaded = true;
            }
        catch( Exception e )
            {
            Logger2.log(50000, this, StringDecoder.decode("") +e.getMessage());
            }
        }
    }
