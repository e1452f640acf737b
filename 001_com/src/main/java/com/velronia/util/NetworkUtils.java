package com.velronia.util;

import com.velronia.core.util.dns.IpAddressUtil;
import com.velronia.logging.Logger2;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class NetworkUtils
{
	private static final String EMPTY_TEXT = "";
	private static long cacheTime = 0;
	private static final boolean cacheEnabled = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
	private static final String emptyValue = ""; 
	private static String[] cachedAddresses = null;
	
	public static void main(String[] args)
	{
		getHostAddresses();
	}
	
	/**
	 * Returns All addresses associated with local host. This list is parsed from the output of a native command.
	 * @return
	 */
	public static List<String> getIpAddresses()
	{
		if ( Platform.isWindows() )
		{
			return parseIpConfigFields();
		}
		else if( Platform.isLinux() || Platform.isMac() )
		{
			return parseIpConfig();
		}
		else if( Platform.isUnix() )
		{
			return parseIpConfig();			
		}
		else
		{
			return new ArrayList<String>(1);
		}
	}

	/**
	 * Returns an array of IP addresses assigned to this node.
	 * <br><br>
	 * <b>IMPORTANT: </b> This call caches the addresses. Changes to the list of addresses will not be picked up until
	 * an hour has passed or the JVM has been restarted. 
	 * 
	 * @return
	 */
	public static String[] getHostAddresses()
	{
		if( cachedAddresses != null && cacheEnabled )
		{
			if( cacheTime > System.currentTimeMillis() - 1000*60*60 )
			{
				return cachedAddresses;
			}
		}
		
		// Add all the IP Addresses to the list
		cachedAddresses = listAddresses(false, false, false, 0);
		cacheTime =  System.currentTimeMillis();
		return cachedAddresses;
	}
	

    /**
     * Returns the host name of the host on which this JVM is running.
     * @param log - TRUE to log exceptions, FALSE to surpress errors
     * @return
     */
    public static String getHostName2( boolean log )
    {
        try 
        {
			return InetAddress.getLocalHost().getHostName();
		} 
        catch (Exception e) 
        {
        	if( log )
        	{
            	 Logger2.log(40000, emptyValue, StringDecoder.decode("") + e.getMessage());
			}
	        return emptyValue;
		}
    }
    
    /**
     * Returns the MAC address of the local host. If more than one MAC address is found, returns the first MAC address
     * found. Returns an empty String if no MAC address found.
     * @return
     */
    public static String getMacAddress() 
    {
    	String retval = "";
        try {

    		for (Enumeration enumIF = NetworkInterface.getNetworkInterfaces(); enumIF.hasMoreElements();) 
    		{
    			NetworkInterface thisIF = (NetworkInterface) enumIF.nextElement();
    			
    			// Various tests to exclude certain interfaces
    			if( thisIF.isLoopback() ) // Loopback interface
    			{
    				Logger2.log(10000, "", StringDecoder.decode("") + thisIF.getName() + StringDecoder.decode(""));
    				continue;
    			}
    			
    			if( thisIF.isPointToPoint() )
    			{
    				Logger2.log(10000, "", StringDecoder.decode("") + thisIF.getName() + StringDecoder.decode(""));
    				continue;
    			}
    			
    			if( !thisIF.isUp() )
    			{
    				Logger2.log(10000, "", StringDecoder.decode("") + thisIF.getName() + StringDecoder.decode(""));
    				continue;
    			}

    			if( thisIF.isVirtual() )
    			{
    				Logger2.log(10000, "", StringDecoder.decode("") + thisIF.getName() + StringDecoder.decode(""));
    				continue;
    			}
    			
    			byte[] mac = thisIF.getHardwareAddress();
    			if ( mac != null)
    			{

    				return retval = Digests.toHex(mac).toUpperCase();
    			}
    		}

        } catch (SocketException e) {
        	Logger2.log(40000, "", e.getMessage());
        }
        
        return retval;
    }
    
    
    /**
     * Checks if the literal address is loop back or a site local address.
     * 
     * @param address can be host name or IP address.
     * @return TRUE if loop back or site local address, FALSE otherwise.
     */
    public static boolean isLocalAddress(String address)
    {
		if( address == null || address.trim().length() == 0 )
		{
			return false;
		}

    	if ( address.toLowerCase().startsWith(StringDecoder.decode("")))
    	{
    		return true;
    	}

    	try
        {
	    	InetAddress ia = InetAddress.getByName(address);
	        if (ia.isAnyLocalAddress() || ia.isLoopbackAddress()) 
	        {
	            return true;
	        }
        }
        catch( UnknownHostException e)
        {
        	return false;
        }
        
        // Check the IP address range now
        if( address.startsWith(StringDecoder.decode("")) || address.startsWith(StringDecoder.decode("")) )
        {
        	return true;
        }
        else
        {
        	
        	try
        	{
	        	// Check the address range now
	        	long from = ipToLong(StringDecoder.decode(""));
	        	long to = ipToLong(StringDecoder.decode(""));
	        	long target = ipToLong(address); 
	
	        	if( target >= from && target <= to )
	        	{
	        		return true;
	        	}
	        	else
	        	{
	        		return false;
	        	}
        	}
        	catch( Throwable ee )
        	{
        		return false;
        	}
        }
    }


    
    /**
     * Runs a native command and returns the IP addresses found in its output.
     * 
     * @return
     */
    private static List<String> parseIpConfig()
    {
    	ProcessRunner runner = new ProcessRunner();

        String[] ipConfig = null; 
        
    	ipConfig = new String[]{ StringDecoder.decode(""), StringDecoder.decode("") };

        StringBuffer sb = new StringBuffer();

        int retval = runner.runCapture(ipConfig, sb, null);
        if( retval >= 0 && sb.length() != 0 )
        {
    		String dataString = sb.toString();
    		List<String> results = new ArrayList<String>();
    		LineNumberReader lnr = new LineNumberReader( new StringReader(dataString));
    		
        	while( true )
        	{
        		try 
        		{
        			String line = lnr.readLine();
        			if( line == null )
        			{
        				break;
        			}

        			int pos0 = line.toLowerCase().indexOf(StringDecoder.decode(""));
        			int pos1 = line.indexOf(StringDecoder.decode(""));

	        		if (  pos0 >= 0 || pos1 >= 0 )
	        		{
	        			// Extract only the IP address from the string
	        			Tokenizer tokens = new Tokenizer(line, StringDecoder.decode(""));
	        			String ipAddress = tokens.getToken(1);
	    		    	if ( FileUtils.isValidIpAddress(ipAddress) && !ipAddress.equals(StringDecoder.decode("")) )
	    		    	{
	    		    		results.add(ipAddress);

	    		    	} 
	        		}
				} 
        		catch (Exception e) 
				{
					Logger2.log(40000, "", StringDecoder.decode("") + e.getMessage());
				}
        	}
    		
    		return results;
        }
        else
        {
        	return new ArrayList<String>(1);
        }
    } 

	
	/**
	 * Returns an array of IP addresses assigned to this computer.
	 * @param excludeLoopbackAddresses - TRUE to exclude any loopback interface addresses
	 * @param excludeDownAddresses - TRUE to exclude all IP addresses from "down" interfaces
	 * @param excludePointToPointAddresses - TRUE to exclude any point to point address
	 * @param addressType - 1 for IPV4, 2 for IPV6 and 0 for either
	 * @return
	 */
	public static String[] listAddresses( boolean excludeLoopbackAddresses, boolean excludeDownAddresses, boolean excludePointToPointAddresses, int addressType )
	{
		Object addrWrapper = null;
		Enumeration<?> addresses = null;
		InetAddress address = null;	
		List<String> results = new ArrayList<String>(10);

		// Add all the IP Addresses to the list
		try 
		{
			
			String[] retval = new String[1];

			for (Enumeration<?> enumNICs = NetworkInterface.getNetworkInterfaces(); enumNICs.hasMoreElements();) 
			{
				addresses = ((NetworkInterface)( addrWrapper = enumNICs.nextElement())).getInetAddresses();
				if (((NetworkInterface)addrWrapper).isLoopback() && excludeLoopbackAddresses)
				{
					continue;
				}
				
				if( !((NetworkInterface)addrWrapper).isUp() && excludeDownAddresses )
				{
					continue;
				}
				
				if( ((NetworkInterface)addrWrapper).isPointToPoint() && excludePointToPointAddresses )
				{
					continue;
				}

				for (Enumeration<?> enumInet = addresses; enumInet.hasMoreElements();) 
				{
					address = (InetAddress)enumInet.nextElement();
					if( addressType == 1 )
					{
						if( address instanceof Inet4Address )
						{
							results.add(address.getHostAddress());
						}
					}
					else if( addressType == 2 )
					{
						if( address instanceof Inet6Address )
						{
							results.add(address.getHostAddress());
						}
					}
					else
					{
						results.add(address.getHostAddress());
					}
				}
			}

			return results.toArray(retval);
		}
		
		catch (SocketException e) 
		{
			return null;
		}
	}
    
    
    public static String getLocalHostName()
    {
    	return getHostName2(false);
    }
    
	
    /**
     * Converst an IP address to a 4-byte long representation
     * @param address
     * @return
     */
    public static long ipToLong(String address)
    {
		Tokenizer f = new Tokenizer(address, StringDecoder.decode(""));
		return (Long.parseLong(f.getToken(0))*256*256*256) + (Long.parseLong(f.getToken(1))*256*256) + (Long.parseLong(f.getToken(2))*256) + Long.parseLong(f.getToken(3));
    }

	
	public static String formatAddressTable(String host)
	{
		return formatAddressList(host, true);
	}
	
    
	/**
	 * Returns the local InetAddress instnace
	 * @return
	 */
	public static InetAddress getLocalInetAddress()
	{
		try 
        {
			return InetAddress.getByName("");
		} 
        catch (UnknownHostException e) 
        {
           	 Logger2.log(40000, EMPTY_TEXT, StringDecoder.decode("") + e.getMessage());
           	 return null;
		}
	}
	
	
    /**
     * Takes a MAC Address (in string format without colons) and returns a match for that MAC address if one of the
     * interface addresses match it. If no match is found, or the given MAC address is null or empty, it returns the
     * first MAC address found.
     * @param mac
     * @return
     */
	public static String getMatchingMacAddress(String mac)
	{
		if( mac == null || mac.trim().length() == 0 )
		{
			return getMacAddress();
		}

		Enumeration<?> outEnum;
		// The outer loop to iterate all interfaces
		try {
			for (Enumeration<?> enumIF = outEnum = NetworkInterface.getNetworkInterfaces(); outEnum.hasMoreElements();) 
			{
				// Reset the outer loop
				outEnum = enumIF;

				NetworkInterface thisIF = (NetworkInterface) outEnum.nextElement();

				byte[] macbytes = thisIF.getHardwareAddress();
				if( macbytes != null )
				{
					String thisMac = Digests.toHex(macbytes);
					if( thisMac.equalsIgnoreCase(mac))
					{
						return thisMac.toUpperCase();
					}
				}
			}
		}
		catch (SocketException e) 
		{
        	Logger2.log(40000, "", e.getMessage());
        }
		
        return getMacAddress();
	}
	
	
    /**
     * Runs a native command and returns the trimmed values of the matching "name: value" lines in its output.
     * 
     * @return
     */
    private static List<String> parseIpConfigFields()
    {
    	ProcessRunner r = new ProcessRunner();

        StringBuffer sb = new StringBuffer();

        int retval = r.runSingleCapture(StringDecoder.decode(""), sb, null);
        if( retval >= 0 && sb.length() != 0 )
        {
    		String dataString = sb.toString();

    		List<String> results = new ArrayList<String>();
    		LineNumberReader lnr = new LineNumberReader( new StringReader(dataString));
    		
        	while( true )
        	{
        		try 
        		{
        			String line = lnr.readLine();
        			if( line == null )
        			{
        				break;
        			}

        			int pos0 = line.toLowerCase().indexOf(StringDecoder.decode(""));
        			if (  pos0 >= 0 )
	        		{
	        			// Extract the value after the colon
	        			int pos1 = line.indexOf(':');
	        			if( pos1 > 0 )
		        		{
	        				results.add(line.substring(pos1+1).trim());
		        		}
	        		}
				} 
        		catch (Exception e) 
				{
					Logger2.log(40000, "", StringDecoder.decode("") + e.getMessage());
				}
        	}
    		
    		return results;
        }
        else
        {
        	return new ArrayList<String>(1);
        }
    }


		
	/**
	 * Formats an address list for logging purposes
	 * @param host - the host name if one is known, else it should be NULL
	 * @param html - TRUE if the return string is used in an HTML report
	 * @return
	 */
	public static String formatAddressList( String host, boolean html )
	{
		boolean found = false;

		String [] addresses = getHostAddresses();
		StringBuffer sb = new StringBuffer(512);
		
		// Check whether the host name is null or empty
		if( html )
		{
			if( host == null || host.trim().length() == 0 )
			{
				sb.append(StringDecoder.decode(""));
				found = true;
			}
			else
			{
				sb.append(StringDecoder.decode(""));
			}
		}

		if( addresses != null )
		{
			for( int i = 0; i < addresses.length; i++)
			{
				// Print all the addresses even if host name is unknown
				if( host != null && addresses[i].equals(host) )
				{
					// HOST KNOWN!!
					sb.append(StringDecoder.decode("")).append(addresses[i]).append(StringDecoder.decode("")).append(addresses[i]).append(StringDecoder.decode(""));
					found = true;
				}
				else
				{
					// HOST UNKNOWN!!
					sb.append(StringDecoder.decode("")).append(addresses[i]).append(StringDecoder.decode("")).append(addresses[i]).append(StringDecoder.decode(""));				
				}
					
			}
		}

		// HOST NOT FOUND IN ADDRESS LIST!!! PRINT AN EXTRA LINE FOR HOST NAME!
		if( !found && host != null)
		{
			sb.append(StringDecoder.decode("")).append(host).append(StringDecoder.decode("")).append(host).append(StringDecoder.decode(""));
		}

        return sb.toString();
	}

	
	/**
	 * Returns all possible network prefixes on the host, except the loop back address prefix. These prefixes
	 * are for internal subnets used for networks.
	 * @return
	 */
	public static List<String> getNetworkPrefixes()
	{
		List<String> retval = new ArrayList<String>();
		try 
        {
			  for (Enumeration<?> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();  ) 
			  {
		            NetworkInterface n = (NetworkInterface) interfaces.nextElement();
		            Iterator<?> iterator = n.getInterfaceAddresses().iterator();

		            while ( iterator.hasNext() ) 
		            {
		            	InterfaceAddress o = (InterfaceAddress) iterator.next();
		            	if ( o.getAddress().isLoopbackAddress()) {
		                    continue;
		                }

		                short prefix = o.getNetworkPrefixLength();
		                
		                // Check if the mask is a valid IP
		                IpAddressUtil ipu = new IpAddressUtil();
		                String maskStr = ipu.prefixToMask(prefix).trim(); 
		                if( FileUtils.isValidIpAddress(maskStr) && !maskStr.equals(StringDecoder.decode("")) )
		                {
		                	retval.add(ipu.prefixToMask(prefix));
		                }
		            }
			  }
        }
		catch( Exception e )
		{
			 Logger2.log(40000,EMPTY_TEXT, StringDecoder.decode("") + e.getMessage());
		}
		
		return retval;
	}
	
	
	/**
     * Returns true, if the given IP is pointing to the local host.
     * @param ipOrName IP address or host name
     * @return true, if this is the server
     */
    public static boolean isLocalHost(String ipOrName) 
	{
        boolean isLocal = false;
        
        if( ipOrName == null || ipOrName.trim().length() < 1) 
        {
        	return false;
        }
        else if( ipOrName.indexOf('%') > 0 )
        {
        	// IPV6 address has a zone index that needs to be stripped
        	ipOrName = ipOrName.substring(0, ipOrName.indexOf('%'));
        }
        
        try
        {
        	InetAddress ia = InetAddress.getByName(ipOrName);
        	        
	        if (ia.isAnyLocalAddress() || ia.isLoopbackAddress()) 
	        {
	            isLocal = true;
	        }
        }
        catch( UnknownHostException uhe )
        {
        	return false;
        }

        if( isLocal )
        {
        	// do nothing, we have already made our determination
        }
        else if ( ipOrName.equals("") ) 
        {
            isLocal = true  ;
            
        } 
        else if ( ipOrName.startsWith(StringDecoder.decode("")) )
        {
        		isLocal = true  ;
        	
        }
        else
        {
            String [] address = getHostAddresses(); 
            
            if ( address == null )
            { 
                isLocal = false;
            }
            else 
            {
                for (int i = 0; i < address.length; ++i) 
                {
                	
                	if ( address [i].equals(ipOrName)) 
                	{
                		return true;
                    }
                    else
                    {
                    	int pos;
                    	// WARNING! WARNING! WARNING! - IPV6 ADDRESSES CAN HAVE A ZONE INDEX - THAT NEEDS TO BE STRIPPED
                    	// %23 or %eth0 etc.
                    	if( address[i].indexOf(':') >= 0 )
                    	{
                    		// This is IPV6 address.
                    		if( ( pos = address[i].indexOf('%') ) > 0 )
                    		{
                    			// This is IPV6 address with zone index. Strip it.
                    			String stripped = address[i].substring(0, pos);

                    			if( stripped.equalsIgnoreCase(ipOrName)) 
                    			{
                    				return true;
                    			}
                    		}
                    	}
                    }
                }
            } 
	    }
        
        return isLocal;
    }
    
    
    /**
     * Returns first valid IP address found on this computer. Used mostly in case a computer has
     * more than one IP address and we want to use the one that is valid and attached to a NIC.
     * @return
     */
    public static String getFirstValidAddress()
    {
    	String [] addresses = listAddresses(true, true, true, 1);
    	if( addresses == null )
    	{
    		return "";
    	}
    	else
    	{
    		for( int i = 0; i < addresses.length; i++ )
    		{
    			if( FileUtils.isValidIpAddress(addresses[i]) )
    			{
    				return addresses[i];
    			}
    		}
    		
    		return "";
    	}
    }
}
