/*
 * Manages UPnP port mappings. initLogging shuts the UpnpPortMapper down, and applyLogLevels maps
 * up to three configured ports for the address from getWorkDirectory. scheduleInit is the entry
 * point: with the governing config flag off it only shuts mapping down; with the flag on, a
 * background thread shuts down, waits 5000 ms, then remaps.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.Exemptions;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.upnp.UpnpPortMapper;

import unnamed.StringDecoder;

public class LogInitializer
{
	
	public void initLogging()
	{
		try
		{
			// Any Throwable from shutdown is logged at level 40000, so callers never see it.
			UpnpPortMapper.getInstance().shutdown();
		}
		catch ( Throwable th )
		{
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + th.getMessage() );
		}
	}

	public String getWorkDirectory()
	{
		String workDir;
		// A null or blank config value falls back to the machine's local IPv4 address.
		if ( ( workDir = AppConfig.getInstance().getStringValue( "" ) ) == null || workDir.trim().length() == 0 )
		{
			workDir = Exemptions.getLocalIpv4Address();
		}
		return workDir;
	}
	
	public void scheduleInit()
	{
		if ( ! AppConfig.getInstance().getBooleanValue( "" ) )
		{
			initLogging();
			return;
		}
			
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				initLogging();
				// scheduleInit has already returned while this thread waits.
				FileUtil2.sleep( 5000 );
				applyLogLevels();
			}
		};
		
		( new Thread( runnable ) ).start();
	}

	public void applyLogLevels()
	{
		// The flag is read again, so turning it off during the wait leads to a shutdown instead of
		// mapping.
		if ( ! AppConfig.getInstance().getBooleanValue( "" ) )
		{
			initLogging();
			return;
		}

		String workDir = getWorkDirectory();
		// An empty address means no ports are mapped.
		if ( workDir.equals( "" ) ) return;

		int httpPort, activityPort, appPort;
		// Missing ports default to -1; only positive values are mapped, so 0 or -1 skips that
		// port, and each mapping is logged at level 20000 first.
		if ( ( httpPort = AppConfig.getInstance().getIntValue( "", -1 ) ) > 0 )
		{
			LoggingFW.log( 20000, this, StringDecoder.decode( "" ) + httpPort + StringDecoder.decode( "" ) + workDir );
			UpnpPortMapper.getInstance().mapPort( workDir, httpPort, StringDecoder.decode( "" ) );
		}

		if ( ( activityPort = AppConfig.getInstance().getIntValue( "", -1 ) ) > 0 )
		{
			LoggingFW.log( 20000, this, StringDecoder.decode( "" ) + activityPort + StringDecoder.decode( "" ) + workDir );
			UpnpPortMapper.getInstance().mapPort( workDir, activityPort, StringDecoder.decode( "" ) );
		}

		if ( ( appPort = AppConfig.getInstance().getIntValue( "", -1 )) > 0 )
		{
			LoggingFW.log( 20000, this, StringDecoder.decode( "" )+ appPort + StringDecoder.decode( "" ) + workDir );
			UpnpPortMapper.getInstance().mapPort( workDir, appPort, StringDecoder.decode( "" ) );
		}
	}
}
