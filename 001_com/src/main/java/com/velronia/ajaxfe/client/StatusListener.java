/*
 * Receives status text, either alone through onStatus or together with a title through
 * onStatusDetail.
 */
package com.velronia.ajaxfe.client;

public interface StatusListener {
   // ------------------------------------------------------------------
   public void onStatus(  String text);

   // ------------------------------------------------------------------
   public void onStatusDetail( String text, String title);

}
