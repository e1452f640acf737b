/*
 * Handles a recycle bin administration page: it sets the page title and breadcrumbs, runs the
 * parent handler, then picks one of three actions by a request parameter or just shows the status.
 * saveFolderSettings writes recycle bin options from the form into AppConfig. revokeAllLocks and
 * revokeAllSessions enable the recycling bin on every user or on every folder held by UserManager
 * and then save. Each path ends in showStatus, which fills request attributes and forwards to a
 * JSP, so the status page is rendered after any change.
 */
package com.velronia.wefmanager.actions;

import com.velronia.sradef.config.AppConfig;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.RbSummaryBean;
import com.velronia.wefmanager.handler.SynaManHandler;
import com.velronia.wefmanager.recycler.RecycleBinManager;

import java.io.File;
import java.util.ArrayList;

import unnamed.StringDecoder;

public class ExplorerAction extends SynaManHandler {


   @Override
   public boolean handle() {
      setDeeperPageTitle(StringDecoder.decode("")); //$NON-NLS-1$
      // Each breadcrumb entry is a label and a target; only the second target goes through
      // encodeURL, which can add the session id when cookies are not used.
      setBreadcrumbs( new String[][] {
            {"",                                    //$NON-NLS-1$
                  StringDecoder.decode("") }, //$NON-NLS-1$
            {StringDecoder.decode(""),                 //$NON-NLS-1$
                  response.encodeURL(StringDecoder.decode("")),  //$NON-NLS-1$
            },
            {StringDecoder.decode(""), //$NON-NLS-1$
                  StringDecoder.decode("") //$NON-NLS-1$
            },
      } );
      // The parent handler runs before the action dispatch; its result is ignored, and this method
      // always returns true.
      super.handle();
      String a = request.getParameter(StringDecoder.decode("")); //$NON-NLS-1$
      
      // A missing parameter, or any value other than the three matched ones, falls through to
      // showStatus.
      if ( a != null && a.equals(StringDecoder.decode("")) ) { //$NON-NLS-1$
         saveFolderSettings();
      } else if ( a != null && a.equals(StringDecoder.decode("")) ) { //$NON-NLS-1$
         revokeAllLocks();
      } else if ( a != null && a.equals(StringDecoder.decode("")) ) { //$NON-NLS-1$
         revokeAllSessions();
      } else {
         showStatus();
      }
      return true;
   }
   
   private void revokeAllLocks() {
      // Sets the recycling bin flag to true on every user whatever its current value, then saves
      // once after the loop and sets a message attribute.
      for (UserHolder folder : UserManager.getInstance().getUsers()) {
         folder.setRecyclingBinEnabled(true);
      } 
      UserManager.getInstance().save();
      request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
      
      showStatus();
   }
   private void revokeAllSessions() {
      // Same as the user loop above, but over every folder held by UserManager.
      for (FolderHolder entry : UserManager.getInstance().getFolders()) {
         entry.setRecyclingBinEnabled(true);
      } 
      UserManager.getInstance().save();
      request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
      
      showStatus();
   }
   
   private void showStatus() {
      
      // License types below 3 get a different JSP and none of the status attributes, so that JSP
      // cannot rely on them.
      if ( LicBean.getInstance().getLicType() < 3 ) {
         dispatchToJsp(StringDecoder.decode("")); //$NON-NLS-1$
         return;
      } 
      boolean enabled = AppConfig.getInstance().getBooleanValue( "" );
      request.setAttribute(StringDecoder.decode(""), RecycleBinManager.getInstance().getRetentionDays() );       //$NON-NLS-1$ 
      request.setAttribute(StringDecoder.decode(""), RecycleBinManager.getRecycleBinDir().getAbsolutePath() );      //$NON-NLS-1$
      // Boolean settings are passed as a decoded string when true and as a literal otherwise, so
      // the JSP compares text values.
      request.setAttribute(StringDecoder.decode(""), enabled ? StringDecoder.decode("") : "" );         //$NON-NLS-1$ //$NON-NLS-2$
      request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("", StringDecoder.decode("") ) );          //$NON-NLS-1$
      request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "" ); //$NON-NLS-1$  //$NON-NLS-2$
      ArrayList<RbSummaryBean> lockedFolders = new ArrayList<RbSummaryBean>();
      ArrayList<RbSummaryBean> activeSessions = new ArrayList<RbSummaryBean>();
      // collectSummaries fills both empty lists in place; they are then exposed as request
      // attributes.
      RecycleBinManager.getInstance().collectSummaries(lockedFolders, activeSessions);
      request.setAttribute(StringDecoder.decode(""), lockedFolders); //$NON-NLS-1$      
      request.setAttribute(StringDecoder.decode(""), activeSessions); //$NON-NLS-1$
      request.setAttribute(StringDecoder.decode(""), System.getProperty("", StringDecoder.decode(""))); //$NON-NLS-1$ //$NON-NLS-2$
      
      dispatchToJsp(StringDecoder.decode("")); //$NON-NLS-1$
   }
   
   private void saveFolderSettings() {
      String sMsg = null;  
      boolean isEnabled;
      // A missing or unparsable days value becomes 7.
      int days = FileUtil2.parseIntOrDefault(request.getParameter(StringDecoder.decode("")), 7);         //$NON-NLS-1$
      // The location parameter must be present, because constructing a File from a null String
      // throws NullPointerException.
      File recycleBinLoc = new File(request.getParameter(StringDecoder.decode(""))); //$NON-NLS-1$
      // Checkbox fields count as checked when the parameter is present at all, whatever its value.
      isEnabled = request.getParameter(StringDecoder.decode("")) != null;     //$NON-NLS-1$
      String prefix = request.getParameter(StringDecoder.decode(""));           //$NON-NLS-1$
      boolean archiveOnly = request.getParameter(StringDecoder.decode("")) != null;   //$NON-NLS-1$
      if ( prefix == null ) {
         prefix = StringDecoder.decode(""); //$NON-NLS-1$
      }
      // A missing directory is created along with its parents. The message naming the path is set
      // only when creation succeeds, and the path is still saved if mkdirs fails.
      if ( !recycleBinLoc.exists() ) {
         if ( recycleBinLoc.mkdirs() ) {
            sMsg = StringDecoder.decode("") + recycleBinLoc.getAbsolutePath(); //$NON-NLS-1$
         }  
      }
      // A negative count replaces any creation message and is reset to 7, so for example -3 is
      // stored as 7; zero passes through unchanged.
      if ( days < 0 ) {
         sMsg = StringDecoder.decode(""); //$NON-NLS-1$
         days = 7;
      }
      try {
         // An InvalidInputException from any set skips the remaining sets and saveConfig. It is
         // logged, and the method still sets a message and shows the status.
         AppConfig.getInstance().setConfigValue("", recycleBinLoc.getAbsolutePath(), (short) 1);
         AppConfig.getInstance().setConfigValue("", ""+isEnabled, (short) 4);
         AppConfig.getInstance().setConfigValue("", ""+days, (short) 2);
         AppConfig.getInstance().setConfigValue("", prefix, (short) 1);
         AppConfig.getInstance().setConfigValue("", ""+archiveOnly, (short) 4);
         AppConfig.getInstance().saveConfig();
      } catch (InvalidInputException e) {
         LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
      }
      // sMsg is set only in the directory-creation and negative-days cases; otherwise a fixed
      // message is shown.
      if ( sMsg != null ){
         request.setAttribute("", sMsg);    //$NON-NLS-1$
      } else {
         request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));  //$NON-NLS-1$//$NON-NLS-2$
      }
      
      showStatus();
   }

}
