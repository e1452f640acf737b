/*
 * Converts IPv4 addresses between dotted text, 32-bit long values and bit strings, derives subnet
 * values (masks, network, broadcast, first and last host, host count), matches addresses against
 * patterns and resolves host names that may carry a port. The subnet methods share one path:
 * prefixMask builds a 32-bit mask, addressToLong turns the text into a number, the two are
 * combined with AND, OR or invert, and longToAddress turns the result back into text. Parse
 * failures surface as StoreException, which most callers catch and turn into a fallback string or
 * 0. No state is kept between calls.
 */
package com.velronia.dns;

import com.velronia.common.store.StoreException;
import com.velronia.common.util.FileUtil;
import com.velronia.util.Tokenizer;
import com.velronia.logging.Logger2;
import com.velronia.common.web.FixedMatcher;
import com.velronia.web.IpMatcher;
import com.velronia.web.SubnetInfo;
import unnamed.StringDecoder;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.StringTokenizer;

public class IpAddressUtil {
   private static final String EMPTY = "";
   
   /**
    * A host with exactly one colon is split so the port, colon included, can be appended again to
    * whatever address is returned.
    */
   public String resolveHostPort(String host) {
      if ( host == null) {
         return null;
      }
      
      String portSuffix = EMPTY;
      if( FileUtil.countOccurrences(host, ':') == 1) {
         int colon = host.indexOf(':');
         portSuffix = host.substring( colon);
         host = host.substring( 0, colon);
      }
      
      // Literal addresses skip the DNS lookup.
      if( FileUtil.isIpAddress(host, true)) {
         return host + portSuffix;
      } 

      // The test is > 0, so a string that starts with a comma is not treated as a list.
      if( host.indexOf(',') > 0) {
         // Comma-separated list: one entry is picked
         List list = FileUtil.toList(host);
         String entry = (String) list.get(FileUtil.randomInt(0, list.size()-1));
         return entry + portSuffix;
      } 
      
      // More than one colon means an IPv6 address, which is not looked up
      if( FileUtil.countOccurrences(host, ':') > 1) {
         return host;
      }
      
      // The lookup result is used only when it is an IPv4 address; otherwise the original host and
      // port are returned.
      String resolved = DnsLookup.getInstance().lookupAny(null, host);
      if( FileUtil.isIpv4Address(resolved)) {
         return resolved + portSuffix;
      }

      return host + portSuffix;
   }
   
  /**
   * The checks run in a fixed order: suffix-prefix match, property-selected FixedMatcher, plain
   * wildcard or case-insensitive equality when there is no slash after the first character, then a
   * subnet match. Null input, a subnet that fails to parse (logged at level 40000) and an
   * IllegalArgumentException all yield false.
   */
  public static boolean matchesAddress(String address, String pattern)
  {
    if ((pattern == null) || (address == null))
      return false;
    try
    {
      if (pattern.endsWith(StringDecoder.decode("")))
      {
        // The match compares only the text before the first '*' as a prefix of the address.
        int star = pattern.indexOf('*');
        return address.startsWith(pattern.substring(0, star));
      }
      if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")))
      {
        FixedMatcher matcher = new FixedMatcher(pattern);
        return matcher.matches(address);
      }
      if (pattern.indexOf('/') <= 0)
      {
        if (FileUtil.containsWildcard(pattern))
          return FileUtil.matchesWildcard(address, pattern);
        return address.equalsIgnoreCase(pattern);
      }
      try
      {
        SubnetInfo subnetInfo = new SubnetInfo(pattern);
        // Inclusive mode is set before getInfo so the subnet matcher is built with it.
        subnetInfo.setInclusive(true);
        IpMatcher ipMatcher = subnetInfo.getInfo();
        return ipMatcher.matches(address);
      }
      catch (Exception e)
      {
        Logger2.log(40000, "", StringDecoder.decode("") + pattern + StringDecoder.decode("") + e.getMessage());
      }
    }
    catch (IllegalArgumentException e)
    {
    }
    return false;
  }

   public static String normalizeAddress(String address, boolean blankWildcards) {
      if ( address == null) return null;

      // The last character is dropped before splitting on '.'. Exactly four parts are always
      // written, and an empty part becomes either blank or a placeholder, depending on
      // blankWildcards.
      if ( address.endsWith(StringDecoder.decode(""))) {
         Tokenizer tokenizer = new Tokenizer( address.substring(0, address.length()-1), '.', true);
         StringBuffer buffer = new StringBuffer();
         for( int part = 0, count = 0; count < 4; part++) {
            if (part > 0) buffer.append(StringDecoder.decode(""));

            String token = tokenizer.getToken(part);
            if( token.isEmpty()) {
               buffer.append(blankWildcards? "" : StringDecoder.decode(""));
            } else {
               buffer.append(token);
            }

            count++;
         }
         return buffer.toString();
      } else if ( address.indexOf('/') > 0) {
         try {
            SubnetInfo subnetInfo = new SubnetInfo( address);
            subnetInfo.setInclusive(true);
            IpMatcher ipMatcher = subnetInfo.getInfo();
            // For a slash pattern, blankWildcards selects the prefix form and false selects the
            // wildcard form.
            return blankWildcards? ipMatcher.getPrefixForm() : ipMatcher.getWildcardForm();
         } catch (Exception e) {
            Logger2.log( 40000, "", StringDecoder.decode("")+ address + StringDecoder.decode("") + e.getMessage());
            return StringDecoder.decode("");
         }
      } else {
         return address;
      }
   }    
   
   /**
    * Returns address AND mask as text, or a fallback string if either one fails to parse.
    */
   private String maskAddress(final String address, final String mask) {
      try {
         long masked = bitwiseAnd(addressToLong(address), addressToLong(mask));
         return longToAddress(masked);
      } catch (StoreException e) {
         return StringDecoder.decode(""); 
      } 
   }
   
   /**
    * For prefix 24 the mask is 0xFFFFFF00, so its inverse 0xFF is returned as octets 0, 0, 0, 255.
    * Prefixes outside 1 to 32 are echoed back with extra text appended.
    */
   public String wildcardMask(int prefix) {
      if (prefix > 32 || prefix <= 0) {
         return prefix + StringDecoder.decode(""); 
      } else {
         return invertAddress(prefixToMask(prefix));
      } 
   }
   
   /**
    * Expects exactly 32 bit characters and parses each 8-bit group in base 2, so "11000000"
    * becomes 192.
    */
   public String binaryToAddress(String bits ) {
      if (bits == null || bits.length() != 32) {
         return StringDecoder.decode(""); 
      } else {
         StringBuffer sb = new StringBuffer( 20);
         sb.append( Integer.parseInt(bits.substring( 0, 8), 2)).append( StringDecoder.decode(""))
            .append( Integer.parseInt(bits.substring( 8, 16), 2)).append( StringDecoder.decode(""))
            .append( Integer.parseInt(bits.substring( 16, 24), 2)).append( StringDecoder.decode(""))
            .append( Integer.parseInt(bits.substring( 24, 32), 2));
         return sb.toString();
      } 
   }    
   
   public static long parseAddressLong(String address) throws StoreException { 
      if( address == null || address.length() == 0) {
         throw new StoreException( StringDecoder.decode(""));
      }

      address = address.trim(); 
      StringTokenizer tokenizer = new StringTokenizer( address, StringDecoder.decode("")); 
      if( tokenizer.countTokens() != 4) {
         throw new StoreException( StringDecoder.decode(""));
      }    

      // Only the first three octets are summed
      long value = 0; 
      int count =0; 
      for( int power=3; count<3; ) { 
         // Tokens 10, 1, 2, 3 give 10*256^3 + 1*256^2 + 2*256 = 167838208. The += casts the double
         // product back to long.
         value+= Long.parseLong(tokenizer.nextToken()) * Math.pow( 256, power--);
         count++; 
      }

      return value; 
   }      
   /**
    * XOR with all ones flips every bit, and the mask keeps the low 32, so 0xFFFFFF00 becomes 0xFF.
    */
   private long invert( long value) { 
      value = value ^ 0xFFFFFFFFFFFFFFFFL; 
      value = value & 0xFFFFFFFFL; 
      return value; 
   }

  public static String toIpv4Address(String host) {
    InetAddress address;
    try {
      // getByName is the static InetAddress lookup, so a name may be resolved. IPv6 results and
      // unknown hosts both give null.
      if ((address = Inet6Address.getByName(host)) instanceof Inet6Address)
        return null;
      if (!(address instanceof Inet4Address))
        return null;
      return address.getHostAddress();
    }
    catch (UnknownHostException e) {
      return null;
    }
  }
     public static String longToAddress(long value) {
       if (value == 0L) {
         return StringDecoder.decode(""); 
       }
       // Zero is returned as fixed text. Any value whose hex form is not exactly 8 digits after
       // padding, such as a negative long with 16 digits, is rejected.
       String hex = FileUtil.padLeft(Long.toHexString(value), 8, '0');

       if (hex.length() != 8) {
         return StringDecoder.decode(""); 
       }
       StringBuffer stringBuffer = new StringBuffer(20);
       stringBuffer.append(Integer.parseInt(hex.substring(0, 2), 16)).append(StringDecoder.decode(""))
         .append(Integer.parseInt(hex.substring(2, 4), 16)).append(StringDecoder.decode(""))
         .append(Integer.parseInt(hex.substring(4, 6), 16)).append(StringDecoder.decode(""))
         .append(Integer.parseInt(hex.substring(6, 8), 16));
       return stringBuffer.toString();
     }
     public String firstHost(String address, int prefix) {
       if (prefix == 32) {
         return address;
       }
       long first;
       try {
         long network = bitwiseAnd(addressToLong(address), prefixMask(prefix));
         first = network + 1;
       } catch (StoreException e) {
         return StringDecoder.decode(""); 
       } 
       return longToAddress(first);
     }
  public long prefixMask(int prefix)
  {
    if ((prefix > 32) || (prefix <= 0))
      return 0L;
    long allBits = 4294967295L;
    // For prefix 24, 0xFFFFFFFF << 8 is 0xFFFFFFFF00, and masking to 32 bits leaves 0xFFFFFF00.
    // Out-of-range prefixes return mask 0.
    long shifted = allBits << 32 - prefix;
    return shifted & 0xFFFFFFFFL;
  }
     private long bitwiseAnd(long first, long second) {
       return first & second;
     }    
  
   public String addressToBinary(String address, String separator) throws StoreException { 
      if( address == null || address.length() == 0) {
         throw new StoreException( StringDecoder.decode(""));
      }
      
      StringTokenizer tokenizer = new StringTokenizer( address, StringDecoder.decode("")); 
      if( tokenizer.countTokens() != 4) {
         throw new StoreException( StringDecoder.decode(""));
      }
      
      String bits = "";
      try {
         // Each token is written as 8 binary digits padded on the left, and the separator goes
         // between octets but not after the fourth. A non-numeric token becomes a StoreException.
         for( int octet=0, count=0; count<4; octet++) { 
            int value = Integer.parseInt(tokenizer.nextToken());
            if( octet == 3) {
               bits += FileUtil.padLeft(Integer.toBinaryString(value), 8, '0');
            } else {
               bits += FileUtil.padLeft(Integer.toBinaryString(value), 8, '0') +  separator ;
            }
            count++; 
         } 
      } catch ( Exception e) {
         throw new StoreException( StringDecoder.decode(""));
      }
      return bits;
   }


  public static long addressToLong(String address) throws StoreException  {
    if (address == null || address.length() == 0) {
      throw new StoreException(StringDecoder.decode(""));
    }
    
    // Wildcard addresses have '*' replaced by '0' and up to three suffixes appended until the text
    // passes the IPv4 check. If it still fails, the method throws.
    if (address.contains(StringDecoder.decode("")) ) {
        // Wildcard parts become zeros
        address = address.replace('*', '0');
        if (!FileUtil.isIpv4Address(address)) address += StringDecoder.decode("");
        if (!FileUtil.isIpv4Address(address)) address += StringDecoder.decode("");
        if (!FileUtil.isIpv4Address(address)) address += StringDecoder.decode("");
        if (!FileUtil.isIpv4Address(address)) {
            throw new StoreException(StringDecoder.decode(""));
        }
    }    
    if (address.indexOf('/') > 0) {
        address = address.substring(0, address.indexOf('/'));
    }
    address = address.trim();
    StringTokenizer stringTokenizer = new StringTokenizer(address, StringDecoder.decode(""));
    int tokenCount = stringTokenizer.countTokens();
    int n = 4;
    if (tokenCount != n) {
      throw new StoreException(StringDecoder.decode(""));
    }
    
    long value;
    // Each token is weighted by 256^(n-1) with n counting down from 4, so tokens 10, 1, 2, 3 give
    // 167838211.
    for (value = 0L; n > 0;) {
      value = (long) (value + (Long.parseLong(stringTokenizer.nextToken()) * 
        Math.pow(256.0D, n - 1)));
      n--;
    }
    return value;
  }
   /**
    * Converts a prefix mask into an address mask.
    * @param prefix such as 24, 32, etc.
    * @return an address mask in the dot decimal format.
    */       
   public String prefixToMask(int prefix) {
      return longToAddress(prefixMask(prefix));
   }
   
   /**
    * Parse failures give an empty string, not an exception.
    */
   private String invertAddress(String address) {
      try {
         long value = addressToLong( address);
         long inverted = invert(value);
         return longToAddress(inverted);
      } catch (StoreException e) {
         return ""; 
      } 
   }
   
   /**
    * Compute the network address.
    * @param subnetAddress can be a subnet address, such as 127.0.0.0 or a fully qualified 
    * IP address with a trailing network prefix, such as 127.0.0.1/8. The trailing prefix is 
    * ignored if one is supplied.
    * @param maskCIDR is the network prefix length
    * @return network address, such as 127.0.0.0 for 127.0.0.2 with prefix 24.
    */    
   public String networkAddress(final String subnetAddress, int maskCIDR) { 
      // The mask goes through text and is parsed back by maskAddress before the AND.
      final String maskAddress = prefixToMask( maskCIDR);
      return maskAddress( subnetAddress, maskAddress);
   }
   
   public String lastHost(String address, int prefix) {
      if (prefix == 32) {
         return address;
      }
      try {
         long mask = prefixMask(prefix);
         // OR with the inverted mask gives the broadcast address, and the decrement steps back
         // one. For /24 on ...1.77 this gives ...1.255 and then ...1.254.
         long last = addressToLong(address) | invert(mask);
         last--;
         return longToAddress(last);
      } catch (StoreException e) {
         return StringDecoder.decode("");
      } 
   }   
   
  /**
   * Unlike lastHost, this has no decrement and no prefix-32 shortcut. With prefix 32 the inverted
   * mask is 0, so the address is returned unchanged. Any exception yields the fallback text.
   */
  public String broadcastAddress(String address, int prefix)
  {
    try {
      long mask = prefixMask(prefix);
      long value = addressToLong(address);
      return longToAddress(value | invert(mask));
    } catch (Exception e) {
      return StringDecoder.decode("");
    }
  }
   
   /**
    * Determines the total number of hosts.
    * @param nets a subnet address
    * @param maskCIDR is the network prefix length
    * @return total number of hosts within the network defined by nets/maskCIDR.
    */    
   public long hostCount(final String nets, final int maskCIDR) {
      final String firstHost = firstHost(nets, maskCIDR);
      final String lastHost = lastHost(nets, maskCIDR);
      try {
         // For /24, hosts ...1.1 through ...1.254 give 254. For /32, first and last are the same
         // address, so the count is 1. If either string fails to parse, the result is 0.
         return addressToLong(lastHost) - addressToLong(firstHost) + 1;
      } catch (StoreException e) {
         return 0;
      }
   }   
}
