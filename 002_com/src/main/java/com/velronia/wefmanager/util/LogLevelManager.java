package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import unnamed.StringDecoder;

public class LogLevelManager
{
    public static final String APPENDER_SUFFIX = "";
    public static final String APPENDER_PREFIX = "";
    public static final String DEFAULT_LOGGER_NAME = "";
    
    public static final String LOG_FILE_SUFFIX = "";
    public static final String LOG_PATTERN = "";
    
    public static final int LEVEL_FLAG_1 = 0x01;
    public static final int LEVEL_FLAG_2 = 0x02;
    public static final int LEVEL_FLAG_4 = 0x04;
    public static final int LEVEL_FLAG_8 = 0x08;
    public static final int LEVEL_FLAG_16 = 0x10;
    public static final int LEVEL_FLAG_32 = 0x20;
    
    private static final String LOG_PATH_PREFIX = "";
    private static final String ARCHIVE_PREFIX = "";
    private static final String ARCHIVE_SUFFIX = "";
    public static final String DEBUG_LOGGER_NAME = "";
    private static final String SETTINGS_KEY = "";
    private static final String SETTINGS_KEY_PREFIX = "";

    private static final String SYSTEM_PROPERTY_KEY = "";
    private static LogLevelManager instance = null;

    public void saveSettings()
    {
        AppConfig.getInstance().saveConfig();
    }
    
    public void loadSettings()
    {
        setEnabledLevels( AppConfig.getInstance().getIntValue( StringDecoder.decode( "" ), 0xff ) );
    }

    /**
     * Return a bit pack in which the various bits represent if a particular log
     * level is enabled.
     */
    public int getEnabledLevels()
    {
        int value = 0;
        try
        {
            if ( getLogger( LEVEL_FLAG_1 ).isDebugEnabled() )
                value |= LEVEL_FLAG_1;
            if ( getLogger( LEVEL_FLAG_2 ).isDebugEnabled() )
                value |= LEVEL_FLAG_2;
            if ( getLogger( LEVEL_FLAG_4 ).isDebugEnabled() )
                value |= LEVEL_FLAG_4;
            // LEVEL_FLAG_8 is not checked here.
            if ( getLogger( LEVEL_FLAG_16 ).isDebugEnabled() )
                value |= LEVEL_FLAG_16;
            if ( getLogger( LEVEL_FLAG_32 ).isDebugEnabled() )
                value |= LEVEL_FLAG_32;

        }
        catch ( InvalidInputException e )
        {
            // Will not occur.
            LoggingFW.log( 40000, this, e.getMessage(), e );
        }
        return value;
    }

    private String getLoggerName( int level )
        throws InvalidInputException
    {
        switch ( level )
        {
            case LEVEL_FLAG_1 :
                return DEFAULT_LOGGER_NAME;
            case LEVEL_FLAG_2 :
                return "";
            case LEVEL_FLAG_4 :
                return "";
            case LEVEL_FLAG_8 :
                return "";
            case LEVEL_FLAG_16 :
                return DEBUG_LOGGER_NAME;
            case LEVEL_FLAG_32 :
                return "";
            default :
                throw new InvalidInputException( StringDecoder.decode( "" ) );
        }
    }

    // Private so that it cannot be referenced outside this class
    private LogLevelManager()
    {
    }

    private Logger getLogger( int levelFlag )
        throws InvalidInputException
    {
        return Logger.getLogger( getLoggerName( levelFlag ) );
    }
    
    /**
     * Return true if the specified log level is enabled; false otherwise.
     */
    public boolean isLevelEnabled( int levelFlag ) throws InvalidInputException
    {
        return getLogger( levelFlag ).isDebugEnabled();
    }
    
    public static void main(String[] args) 
    {
        LogLevelManager manager = new LogLevelManager();
        manager.runLoggingTest();
        LoggingFW.terminate();
    }

    /**
     * Set the specified log levels
     */
    public void setEnabledLevels( int levelPack )
    {
        try
        {
            setLevelEnabled( LEVEL_FLAG_1, ( levelPack & LEVEL_FLAG_1 ) == LEVEL_FLAG_1 );
            setLevelEnabled( LEVEL_FLAG_2, ( levelPack & LEVEL_FLAG_2 ) == LEVEL_FLAG_2 );
            setLevelEnabled( LEVEL_FLAG_4, ( levelPack & LEVEL_FLAG_4 ) == LEVEL_FLAG_4 );
            setLevelEnabled( LEVEL_FLAG_8, ( levelPack & LEVEL_FLAG_8 ) == LEVEL_FLAG_8 );
            setLevelEnabled( LEVEL_FLAG_16, ( levelPack & LEVEL_FLAG_16 ) == LEVEL_FLAG_16 );
            setLevelEnabled( LEVEL_FLAG_32, ( levelPack & LEVEL_FLAG_32 ) == LEVEL_FLAG_32 );
            
            AppConfig.getInstance().setConfigValue( StringDecoder.decode( "" ), levelPack + "" );
        }
        catch ( InvalidInputException e )
        {
            // Will not occur.
            LoggingFW.log( 40000, this, e.getMessage(), e );
        }
    }

    private String getAppenderName( int level )
        throws InvalidInputException
    {
        switch ( level )
        {
            case LEVEL_FLAG_1 :
                return APPENDER_PREFIX + DEFAULT_LOGGER_NAME + APPENDER_SUFFIX;
            case LEVEL_FLAG_2 :
                return "";
            case LEVEL_FLAG_4 :
                return "";
            case LEVEL_FLAG_8 :
                return "";
            case LEVEL_FLAG_16 :
                return APPENDER_PREFIX + DEBUG_LOGGER_NAME + APPENDER_SUFFIX;
            case LEVEL_FLAG_32 :
                return "";
            default :
                throw new InvalidInputException( StringDecoder.decode( "" ) );
        }
    }
    
    private String getLogFilePath( int level )
        throws InvalidInputException
    {
        String logPath = System.getProperty( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
        switch ( level )
        {
            case LEVEL_FLAG_1 :
                return logPath + StringDecoder.decode( "" );
            case LEVEL_FLAG_2 :
                return logPath + StringDecoder.decode( "" );
            case LEVEL_FLAG_4 :
                return logPath + StringDecoder.decode( "" );
            case LEVEL_FLAG_8 :
                return logPath + StringDecoder.decode( "" );
            case LEVEL_FLAG_16 :
                return logPath + StringDecoder.decode( "" );
            case LEVEL_FLAG_32 :
                return logPath + StringDecoder.decode( "" );
            default :
                throw new InvalidInputException( StringDecoder.decode( "" ) );
        }
    }

    /**
     * @return the instance
     */
    public static LogLevelManager getInstance()
    {
        if ( instance == null )
        {
            instance = new LogLevelManager();
        }
        return instance;
    }

    private void logToAllLevels( String msg )
    {
        LoggingFW.log( 10000, this, StringDecoder.decode( "" ) + msg );
        LoggingFW.log( 20000, this, StringDecoder.decode( "" ) + msg );
        LoggingFW.log( 30000, this, StringDecoder.decode( "" ) + msg);
        LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + msg);
     
        LoggingFW.log( 10000, DEFAULT_LOGGER_NAME, StringDecoder.decode( "" ) + msg );
        LoggingFW.log( 10000, DEBUG_LOGGER_NAME, StringDecoder.decode( "" ) + msg );
        LoggingFW.log( 10000, "", StringDecoder.decode( "" ) + msg );
        LoggingFW.log( 10000, "", StringDecoder.decode( "" ) + msg );
    }
    
    /**
     * Enable or disable a log level.
     *
     * TODO: What if an appender with the appender name already exists? Will the logger write two
     * lines in log files if there are two appenders with two different log file names?
     */
    public void setLevelEnabled( int levelFlag, boolean enabled ) 
        throws InvalidInputException
    {
        if ( enabled )
        {
            // Set log level to debug
            Logger.getLogger( getLoggerName( levelFlag ) ).setLevel( Level.DEBUG );

            // Set logger additivity to false. This will ensure that the messages
            // do not get propagated to the root handler. Hence, the messages will
            // be logged only once to this handler.
            Logger.getLogger( getLoggerName( levelFlag ) ).setAdditivity( false );

            try
            {
                // Check if an appender exists. If it does exist, there is nothing to do.
                if ( Logger.getLogger( getLoggerName( levelFlag ) ).getAppender( getAppenderName( levelFlag ) ) != null )
                {
                    return;
                }
                else
                {
                    // Otherwise, create an appender and attach it to this logger.
                    Logger.getLogger( getLoggerName( levelFlag ) ).addAppender( 
                                                    new RollingFileAppender( 
                                                            new PatternLayout( StringDecoder.decode( "" ) ), 
                                                            getLogFilePath( levelFlag ), true ) {
                                                        {
                                                            setName( getAppenderName( levelFlag ) );
                                                            setMaxFileSize( System.getProperty( StringDecoder.decode( "" ), StringDecoder.decode( "" ) ) );
                                                        }
                                                        
                                                    } );
                }
            }
            catch ( IOException e )
            {
                LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + e.getMessage() );
            }

        }
        else
        {
            // TODO: Before disabling a level, should we check if any console appender has been
            // added?

            // Set log level to WARN, which in-effect stops log messages of debug
            Logger.getLogger( getLoggerName( levelFlag ) ).setLevel( Level.WARN );

            // Set logger additivity to false. This will ensure that the messages
            // do not get propagated to the root handler. Hence, the messages will
            // be logged only once to this handler.
            Logger.getLogger( getLoggerName( levelFlag ) ).setAdditivity( false );
        }
    }

    private void runLoggingTest()
    {
        System.setProperty( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );

        int i = 0;
        while ( i < 50000 )
        {
            LoggingFW.log( 20000,	this, StringDecoder.decode( "" ) );
            LoggingFW.log( 30000, this, StringDecoder.decode( "" ) );
            LoggingFW.log( 40000, this, StringDecoder.decode( "" )  );

            if ( i % 1000 == 0 )
            {
                try
                {
                    Thread.sleep( 1000 );
                    System.out.println( i + StringDecoder.decode( "" ) );
                }
                catch ( InterruptedException e )
                {
                    // Ignore
                }
            }

            i++;
        }
    }

}
