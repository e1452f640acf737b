/*
 * Singleton that starts a UDP receiver on the configured port and installs FileResolver as the
 * FileCache locator, so remote transfers resolve files through it. connect returns without
 * starting anything when the port is zero or negative. It sets connected only after the listener
 * starts and logs any failure. disconnect stops the listener if connect created one.
 */
package com.velronia.wefmanager.client2;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.Settings;
import com.velronia.transfer.DatagramBlockTransfer;
import com.velronia.transfer.FileCache;
import com.velronia.transfer.UdpReceiver;

import java.io.IOException;

public class RemoteClient {
   private static RemoteClient instance = null;

   private boolean connected;
   private UdpReceiver listener;

   private RemoteClient(){

   }

   public void connect(){
      try {
         // Falls back to 21000 when the setting is absent.
         int port = Settings.getInstance().getInt("", 21000);
         if(port<=0){
        	 return ;
         }
         final DatagramBlockTransfer dbt = new DatagramBlockTransfer();
         listener = new UdpReceiver(port, dbt);
         listener.start(true);
         // connected is already true before the locator is installed, so a non-IO failure there is
         // only logged and leaves the flag set.
         connected = true;
         FileCache.getInstance().setLocator(new FileResolver());
      } catch (final IOException e) {
         LoggingFW.log(40000, this, unnamed.D.k("") + e.getMessage());
         connected = false;
         return ;
      } catch (final Throwable e) {
         LoggingFW.log(40000, this, unnamed.D.k("") + e.getClass().getName() + unnamed.D.k("") + e.getMessage());
      }

   }

   public void disconnect(){
      if(listener != null){
         // Does nothing if connect never created a listener.
         listener.stop();
      }

   }

   public boolean isConnected(){
      return connected;
   }

   public static RemoteClient getInstance(){
      if(instance == null){
         instance = new RemoteClient();
      }
      return instance;
   }
}
