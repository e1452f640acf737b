/*
 * Event passed to protocol listeners. It is built either as a numeric reply, with a code, or as a
 * textual command, with a value; both kinds carry a message. Its source is the object given to the
 * constructor.
 */
package com.velronia.commons.util.net;

import java.util.EventObject;

public class ProtocolCommandEvent extends EventObject {
   private boolean textual;
   private String value;
   private int code;
   private String message;
   
   public String getMessage() {
      return message;
   }
   public boolean isTextual() {
      return textual;
   }

   /**
    * A numeric reply: value stays null and isTextual is false.
    */
   public ProtocolCommandEvent( Object source, int code, String message) {
      super(source);
      this.code = code;
      this.message = message;
      textual = false;
      value = null;
   }    
   public String getValue() {
      return value;
   }
   public int getCode() {
      return code;
   }
   
   
   /**
    * A textual command: code is 0 and isTextual is true.
    */
   public ProtocolCommandEvent(Object source, String value, String message) {
      super( source);
      code = 0;
      this.message = message;
      textual = true;
      this.value = value;
   }
   public boolean isNumeric() {
      // Always the opposite of isTextual.
      return isTextual()? false : true;
   }
}
