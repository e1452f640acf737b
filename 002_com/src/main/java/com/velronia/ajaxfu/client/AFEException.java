/*
 * Checked, serializable exception that pairs its message with a flag telling callers whether a
 * reconnect is needed; the no-argument constructor leaves the flag false.
 */
package com.velronia.ajaxfu.client;

import java.io.Serializable;

public class AFEException extends Exception implements Serializable
{
   boolean reconnectRequired;

   public AFEException(String message, boolean reconnectRequired)
   {
      super(message);
      this.reconnectRequired = reconnectRequired;
   }

   public AFEException()
   {
   }

   public boolean isReconnectRequired()
   {
      return reconnectRequired;
   }
}
