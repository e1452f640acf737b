/*
 * Callback interface that receives an index, a text value and a code.
 */
package com.velronia.mail.test;

public interface Handler { 
      
  public void onIndex ( int values ) ;
  
  public void onText ( String data ) ;
  
  public void onCode ( int values ) ;
  
}
