package com.velronia.util;

import com.velronia.logging.Logger2;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Use this class to obtain the address of the client that sent a request.
 */
public class ClientAddress
{	
	private static final String CLASS_NAME = "com.velronia.x.v.Na";
	
	/**
	 * Return the IP address of the client. If the header named by a system property is present,
	 * another system property allows it and the header holds a valid address, that address is used.
	 * Otherwise request.getRemoteAddr() is returned.
	 *
	 * @param request
	 * @return
	 */
	public static String getClientAddress(HttpServletRequest request)
	{
		try
		{
			// Find out the header where we expect to query forwarded for address
			String clientAddress = request.getHeader(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
			
			if ( clientAddress != null && System.getProperty(StringDecoder.decode(""), "false").equalsIgnoreCase(StringDecoder.decode("")) )
			{
				clientAddress = FileUtils.cleanHeader(clientAddress, true);
				if ( FileUtils.isValidAddress(clientAddress, true) )
				{
					return clientAddress;
				} else
				{
					Logger2.log(20000, CLASS_NAME, StringDecoder.decode("") + clientAddress );
				}	
			}
			
		/* Something wrong happened when trying to extract IP address from the request. Log the
		 * error message so we can later see what happened.
		 */
		} catch (Throwable e)
		{
			Logger2.log(40000, CLASS_NAME, StringDecoder.decode("") + e.getMessage() );
		}

		return request.getRemoteAddr();
	}
}
