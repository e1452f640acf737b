package com.velronia.commons.net;

import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Used to match IP addresses to a CIDR subnet. The IP is specified as a {@code String} and the CIDR
 * as a {@code String} in this format xxx.xxx.xxx.xxx/n where xxx.xxx.xxx.xxx is the IP and /n is the number
 * of left-most bits of the IP to validate
 */
public final class CidrMatcher  {
	  private final int prefixLength;
	   private final InetAddress address;
	   
	   /**
	    * Resolves the provided IP
	    * @param ipString
	    * @return
	    */
	   private InetAddress resolveAddress(String ipString)
	   {
	      try 
	      {
	         return InetAddress.getByName(ipString);
	      }
	      catch (UnknownHostException e)
	         {
	            throw new IllegalArgumentException(unnamed.M.B("") + ipString, e);
	         }
	   }
	   
	   public CidrMatcher(String cidrNotation)
	   {
	      if (cidrNotation.indexOf('/') > 0) 
	      {
	         Tokenizer tok = new Tokenizer(cidrNotation, "");
	         cidrNotation = tok.getToken(0);
	         prefixLength = Integer.parseInt(tok.getToken(1));
	      }
	      else prefixLength = -1;
	      
	      address = resolveAddress(cidrNotation);
	   }
	   
	   public boolean matches(String addressString)
	   {
	      
	      try
	      {
		      InetAddress address = resolveAddress(addressString);
		      if (!this.address.getClass().equals(address.getClass())) {
		         return false;
		      }
		      
		      if (prefixLength < 0){
		         return address.equals(this.address);
		      }
		      
		      byte[] remAddr = address.getAddress();
		      byte[] cidrAddr = this.address.getAddress();
		      
		      int addrMask = prefixLength / 8;
		      int addrPref = prefixLength % 8;
		      
		      byte bits = (byte) (0xff00 >> addrPref);
		      
		      for (int i = 0; i < addrMask; ++i)
		      {
		         if (cidrAddr[i] != remAddr[i]){
		        	 return false;
		         }
		      }
	
		      if (bits != 0)
		      {
		         if ((cidrAddr[addrMask] & bits) != (remAddr[addrMask] & bits)){
		        	 return false;  
		         }
		      }
			      return true;
	      } catch(IllegalArgumentException e){
	    	  LoggingFW.log(10000, this, unnamed.M.B("") + addressString);
	    	  return false;
	      }
	      
	   }

}
