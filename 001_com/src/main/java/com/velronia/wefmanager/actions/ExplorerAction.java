package com.velronia.wefmanager.actions;

import com.velronia.sradef.config.Settings;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheEntry2;
import com.velronia.wefmanager.cache.CacheFolder;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.recycle.RecycleBin;

import java.io.File;
import java.util.ArrayList;

import unnamed.StringDecoder;

public class ExplorerAction extends BaseDiagnosticServlet {


   @Override
   public boolean process() {
      storeString(StringDecoder.decode("")); //$NON-NLS-1$
      storeTable( new String[][] {
            {"",                                    //$NON-NLS-1$
                  StringDecoder.decode("") }, //$NON-NLS-1$
            {StringDecoder.decode(""),                 //$NON-NLS-1$
                  response.encodeURL(StringDecoder.decode("")),  //$NON-NLS-1$
            },
            {StringDecoder.decode(""), //$NON-NLS-1$
                  StringDecoder.decode("") //$NON-NLS-1$
            },
      } );
      super.process();
      String a = request.getParameter(StringDecoder.decode("")); //$NON-NLS-1$
      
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
      for (CacheFolder folder : AccountManager.getCache().getFolders()) {
         folder.setEnabled(true);
      } 
      AccountManager.getCache().persist();
      request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
      
      showStatus();
   }
   private void revokeAllSessions() {
      for (CacheEntry2 entry : AccountManager.getCache().getFileEntries()) {
         entry.setArchived(true);
      } 
      AccountManager.getCache().persist();
      request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
      
      showStatus();
   }
   
   private void showStatus() {
      
      if ( LicenseLimits.getInstance().getLevel() < 3 ) {
         redirectTo(StringDecoder.decode("")); //$NON-NLS-1$
         return;
      } 
      boolean enabled = Settings.getInstance().getBoolean( "" );
      request.setAttribute(StringDecoder.decode(""), RecycleBin.getInstance().getRetentionDays() );       //$NON-NLS-1$ 
      request.setAttribute(StringDecoder.decode(""), RecycleBin.getRecycleDir().getAbsolutePath() );      //$NON-NLS-1$
      request.setAttribute(StringDecoder.decode(""), enabled ? StringDecoder.decode("") : "" );         //$NON-NLS-1$ //$NON-NLS-2$
      request.setAttribute(StringDecoder.decode(""), Settings.getInstance().getValue("", StringDecoder.decode("") ) );          //$NON-NLS-1$
      request.setAttribute(StringDecoder.decode(""), Settings.getInstance().getBoolean("") ? StringDecoder.decode("") : "" ); //$NON-NLS-1$  //$NON-NLS-2$
      ArrayList<String> lockedFolders = new ArrayList<String>();
      ArrayList<String> activeSessions = new ArrayList<String>();
      RecycleBin.getInstance().collectSummaries(lockedFolders, activeSessions);
      request.setAttribute(StringDecoder.decode(""), lockedFolders); //$NON-NLS-1$      
      request.setAttribute(StringDecoder.decode(""), activeSessions); //$NON-NLS-1$
      request.setAttribute(StringDecoder.decode(""), System.getProperty("", StringDecoder.decode(""))); //$NON-NLS-1$ //$NON-NLS-2$
      
      redirectTo(StringDecoder.decode("")); //$NON-NLS-1$
   }
   
   private void saveFolderSettings() {
      String sMsg = null;  
      boolean isEnabled;
      int days = FileUtils.parseIntOrDefault(request.getParameter(StringDecoder.decode("")), 7);         //$NON-NLS-1$
      File recycleBinLoc = new File(request.getParameter(StringDecoder.decode(""))); //$NON-NLS-1$
      isEnabled = request.getParameter(StringDecoder.decode("")) != null;     //$NON-NLS-1$
      String prefix = request.getParameter(StringDecoder.decode(""));           //$NON-NLS-1$
      boolean archiveOnly = request.getParameter(StringDecoder.decode("")) != null;   //$NON-NLS-1$
      if ( prefix == null ) {
         prefix = StringDecoder.decode(""); //$NON-NLS-1$
      }
      if ( !recycleBinLoc.exists() ) {
         if ( recycleBinLoc.mkdirs() ) {
            sMsg = StringDecoder.decode("") + recycleBinLoc.getAbsolutePath(); //$NON-NLS-1$
         }  
      }
      if ( days < 0 ) {
         sMsg = StringDecoder.decode(""); //$NON-NLS-1$
         days = 7;
      }
      try {
         Settings.getInstance().setOrDefine("", recycleBinLoc.getAbsolutePath(), (short) 1);
         Settings.getInstance().setOrDefine("", ""+isEnabled, (short) 4);
         Settings.getInstance().setOrDefine("", ""+days, (short) 2);
         Settings.getInstance().setOrDefine("", prefix, (short) 1);
         Settings.getInstance().setOrDefine("", ""+archiveOnly, (short) 4);
         Settings.getInstance().save();
      } catch (InvalidInputException e) {
         LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
      }
      if ( sMsg != null ){
         request.setAttribute("", sMsg);    //$NON-NLS-1$
      } else {
         request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));  //$NON-NLS-1$//$NON-NLS-2$
      }
      
      showStatus();
   }

}
