package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * Used to store properties in the properties file and load them into System Properties.
 */
public class PropertiesFile 
{
	/** The default properties file */
	private static File propertiesFile;

	/** Name of the system property used to store the timestamp */
	private static String timestampKey = "";
	static 
	{
		propertiesFile =new File("", StringDecoder.decode(""));
	}

	

// ------------------------------------------------------------------------///
// ---------------- P U B L I C   M E T H O D S -------------------///
// ------------------------------------------------------------------------///

	public String getTimestampText()
	{
		try
		{
			String str = System.getProperty(timestampKey, "");
			long lastModified = Long.parseLong(str);
			return FileUtils.formatTimestamp(lastModified);
		}
		catch (Throwable t)
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
			return "";
		}
	}

	public void scheduleReload() 
	{
		TaskScheduler.getInstance().addTask(
				new ScheduledTask()
				{
					@Override
					public String getScheduledTaskName() 
					{
						return StringDecoder.decode("");
					}
					
					@Override
					public void runScheduledTask(boolean fullSystemBackup) 
					{
						reloadIfChanged();
					}

				});
	}
	
	public boolean reloadIfChanged()
	{
		if (isStale())
		{
			loadIntoSystem();
			return true;
		}
		return false;
	}
	
	private boolean isStale()
	{
		boolean changed = false;
		if (propertiesFile.exists())
		{
			try
			{
				String str = System.getProperty(timestampKey, "");
				long lastModified = Long.parseLong(str);
				if (propertiesFile.lastModified() > lastModified)
					changed = true;
			}
			catch (Throwable t)
			{
				LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
			}
		}

		return changed;
	}
	
	/**
	 * Returns a property from the properties file.
	 * @param propName Name of the property.
	 * @return Value of the property.
	 */
	public String getProperty(String propName)
	{
		Properties props = new Properties();
		if (fileExists())
		{
			try
			{
				InputStream inputStream = new BufferedInputStream(new FileInputStream(propertiesFile));
				props.load(inputStream);
				inputStream.close();
			}
			catch (Throwable t)
			{
				LoggingFW.log(40000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
				return null;	
			}
			return props.getProperty(propName);
		}
		return null;
	}
 
	/**
	 * Get the File object associated with the properties file
	 * @return a file associated with the Properties file
	 */
	public static File getFile()
	{
		return propertiesFile;
	}

	/**
	 * Sets a property in the properties file.
	 * @param	propName Name of the property.
	 * @param 	propValue Value of the property.
	 * @param	updateSystemProps Whether or not to set the System properties themselves.
	 * @return	boolean; true if property was successfully set, otherwise false.
	 */
	public boolean setProperty(String propName, String propValue, boolean updateSystemProps)
	{
		Properties props = new Properties();
		if (fileExists())
		{
			try
			{
				InputStream inputStream = new BufferedInputStream(new FileInputStream(propertiesFile));
				props.load(inputStream);
				inputStream.close();
			}
			catch (Throwable t)
			{
				LoggingFW.log(40000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
				return false;	
			}
		}
		props.setProperty(propName, propValue);
		
		if (updateSystemProps)
		{
			System.setProperty(propName, propValue);
		}

		try
		{
			OutputStream outputStream = new FileOutputStream(propertiesFile);
			props.store(outputStream, StringDecoder.decode(""));
			outputStream.close();			
		}
		catch (Throwable t)
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Checks to see if the properties file already exists.
	 * @return true if the properties file exists
	 */
	public boolean fileExists()
	{
		return propertiesFile.exists();
	}

	/**
	 * Load properties file into System Properties if the file is present.
	 * If it is absent, logs a warning when another known file exists.
	 */
	public void loadIfPresent()
	{
		if (!fileExists())
		{
			if (new File("", StringDecoder.decode("")).exists())
			{
				LoggingFW.log(
						30000,
						this,
						StringDecoder.decode(""));
			} 
			return;
		}
		loadIntoSystem();
	}
	

	private void loadIntoSystem()
	{
		try
		{
			InputStream propertiesStream = new BufferedInputStream(new FileInputStream(propertiesFile));
			System.getProperties().load(propertiesStream);
			propertiesStream.close();
			System.setProperty(timestampKey, System.currentTimeMillis() + "");
		}
		catch (IOException e)
		{
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}		
	}
	
	/**
	 * Use this method to force PropertiesFile to use a different properties file.
	 */
	public static void setFile(File propsFile)
	{
		propertiesFile = propsFile;
	}

} // class PropertiesFile
