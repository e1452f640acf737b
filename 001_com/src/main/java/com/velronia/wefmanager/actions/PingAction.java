package com.velronia.wefmanager.actions;

import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.watchdog.api.WatchdogClient;
import com.velronia.wefmanager.util.SupportExpiryCheck;

import unnamed.StringDecoder;

/**
 * Answers ping calls from the watchdog. When asked to, the scheduled check is
 * reset and run before the ping response is sent.
 */
public class PingAction extends RequestHelper {

   @Override
   public boolean handle() {

      if (request.getParameter(StringDecoder.decode("")) != null) { //$NON-NLS-1$
         SupportExpiryCheck.getInstance().expireVerification();
         SupportExpiryCheck.getInstance().runScheduledTask(false);
      }

      WatchdogClient keeper = new WatchdogClient();
      boolean keepers = System.getProperty("hide.watchdog.stats", "false").equals(StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      displayXML(keeper.createPingResponse(keepers, ShutdownManager.getInstance().getStartTime()));
      return true;
   }

}
