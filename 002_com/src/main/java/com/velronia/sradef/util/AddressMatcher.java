package com.velronia.sradef.util;

public interface AddressMatcher {
   /**
    * Determines whether the specified address is matched by this matcher.
    * @param address IP address
    * @return true if the IP address matches the filter, false otherwise
    */
   public boolean matches(String address);
}
