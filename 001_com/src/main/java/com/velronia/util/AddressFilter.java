package com.velronia.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.net.Ipv4Utils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import unnamed.StringDecoder;

/**
 * Maintains a list of permitted addresses that is read from a file.
 * Use {@link #matches(String)} to check whether an address is permitted.
 */
public class AddressFilter extends CachedFileList
{	
	/**
	 * lazy-load singleton instance 
	 */
	private static AddressFilter instance = null;

	/**
	 * Read the file and prepare the list of strings
	 */
	@Override
	protected void load ()
	{
		super.load();

		Collection entryList = null;
		
		// Keep the entries unique if required
		if ( uniqueEntries)
		{
			entryList = new HashSet();
		} else
		{
			entryList = new ArrayList();
		}
				
		// Entries with this prefix are read and split into the addresses they hold
		for ( Iterator i = entries.iterator(); i.hasNext(); )
		{
			String key = (String) i.next();
			if ( key.toLowerCase().startsWith( StringDecoder.decode("") ) )
			{
				try
				{
					String value = FileUtil2.fetchUrlContent(key.trim(), 5000, "", null);
					String[] addresses = FileUtil2.split(value);
					for ( int j = 0; j < addresses.length; j++ )
					{
						String address = addresses[j];
						if ( FileUtil2.isIpAddress(address, true) )
						{
							entryList.add(address);
						}
					}
					
				} catch (VelroniaException e)
				{
					LoggingFW.log(40000, this, StringDecoder.decode("") + key + StringDecoder.decode("") + e.getMessage() );
				}
				
			} else
			{
				entryList.add(key);
			}
		}
		entries = entryList;
	}

	
	
	/**
	 * Returns the default content that is written to a new filter file
	 *
	 * @return the String to be used as the filter file
	 */
	@Override
	protected String getSeedContent ()
	{
		String LASep = FileUtil2.SEPARATOR;
		StringBuilder sb = new StringBuilder();
		
		sb.append(StringDecoder.decode(""));
		sb.append(LASep).append(StringDecoder.decode(""));
		sb.append(LASep).append(StringDecoder.decode(""));
		sb.append(LASep).append(StringDecoder.decode(""));
		sb.append(LASep).append(StringDecoder.decode(""));
		sb.append(LASep).append(StringDecoder.decode(""));
		sb.append(LASep).append(StringDecoder.decode(""));
		sb.append(LASep);
		
		return sb.toString();
	}
	
	/**
	 * Returns true if the specified address matches ones specified in this filter 
	 * @param address
	 * @return
	 */
	public boolean matches ( String address )
	{
		reloadIfStale();
		
		for ( Iterator i = getEntries(false).iterator(); i.hasNext(); )
		{
			String authorizedAddress = (String) i.next();
			if ( Ipv4Utils.matchesHostPattern(address, authorizedAddress) )
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * Return the singleton instance of this class 
	 */
	public static AddressFilter getInstance ()
	{
		if ( instance == null )
		{
			instance = new AddressFilter();
		}
		return instance;
	}

	/**
	 * Returns the file that holds the address filter entries
	 * 
	 * @see com.velronia.util.CachedFileList#getFile()
	 */
	@Override
	public File getFile()
	{
		return new File(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
	}
	
	private AddressFilter ()
	{
		super(false, false, true);
		load();
	}

}
