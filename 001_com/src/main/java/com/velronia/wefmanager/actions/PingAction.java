package com.velronia.wefmanager.actions;

import com.velronia.sradef.backup.ShutdownManager;
import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.watchdog.api.KennelKeeper;
import com.velronia.wefmanager.license2.ScheduledCheck;

import unnamed.StringDecoder;

/**
 * Answers ping calls from the watchdog. When asked to, the scheduled check is
 * reset and run before the ping response is sent.
 */
public class PingAction extends BaseHandler {

   @Override
   public boolean process() {

      if (request.getParameter(StringDecoder.decode("")) != null) { //$NON-NLS-1$
         ScheduledCheck.getInstance().resetState();
         ScheduledCheck.getInstance().runCheck(false);
      }

      KennelKeeper keeper = new KennelKeeper();
      boolean keepers = System.getProperty("hide.watchdog.stats", "false").equals(StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      dispatchTo(keeper.createPingResponse(keepers, ShutdownManager.getInstance().getStartTime()));
      return true;
   }

}
