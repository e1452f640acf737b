package com.velronia.sradef.export;

import com.velronia.commons.util.FileUtil2;
import com.velronia.config.ProcessingException;
import com.velronia.logging.Logger2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.SiteManager;
import com.velronia.sradef.config.ServerConfig;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class RestoreJob extends ReportServlet {

	/**
	* If a single content entry is missing, then we cannot continue since we cannot
	* resolve parent cross-reference key 
	*/
	private boolean validateEntries(List<SourceHolder> entries){
    for (int idx=0;idx<entries.size();idx++){
      if (entries.get(idx).getCurrentSource() == null){
        LoggingFW.log(40000, this, entries.get(idx).getDefaultSource().getHint() + StringDecoder.decode(""));
        return false;
      }
      // Every entry needs its code and label
      if (entries.get(idx).getCurrentSource().getCode() == null || entries.get(idx).getCurrentSource().getLabel() == null){
        LoggingFW.log(40000, this, StringDecoder.decode("") + entries.get(idx).getDefaultSource().getHint() + StringDecoder.decode(""));
        return false;
      }
    }
	  
    return true;
	}
	
	

	/**
	 * Runs the restore for the user read from the request.
	 */
	@Override
	public boolean process() {
	  
	  String userName = SiteManager.getInstance().readHeader(request);
	  runRestore(userName);
	  
		return true;
  }
	
  private void runRestore(String userName)
  {

    String bkupRoot = RestoreTask.getBackupRoot();
    if (bkupRoot == null) {
      setStatus(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }
    
    
    // First get content entries
    final String confDef = ServerConfig.getInstance().getAdminEmail() + StringDecoder.decode("");

    try {
      final String indexPath = FileUtil2.fetchFile(bkupRoot + confDef);
      RestoreTask restore = new RestoreTask();
      List<SourceHolder> entries = new ArrayList<SourceHolder>(10);

      restore.restoreEntries(connection, userName, indexPath, entries);
      
      restore.saveNewEntries(connection, entries);
      
      if (!validateEntries(entries)) {
        LoggingFW.log(40000, this, StringDecoder.decode(""));
        return;
      }
    
      // Now resolve change-list
      final String chgDef = ServerConfig.getInstance().getAdminEmail() + StringDecoder.decode("");
    
      final String changeIndexPath = FileUtil2.fetchFile(bkupRoot + chgDef);
      List<ChangeRecord> impact = new ArrayList<ChangeRecord>();
      restore.markStaleFiles(connection, userName, changeIndexPath, impact);
      
      // Now process one by one all of the cache entries that are on the list of change-index
      restore.applyChanges(bkupRoot, connection, userName, entries, impact);
    
      // Download the content files that are missing locally or have a newer time-stamp
      final String fileIndexName = ServerConfig.getInstance().getAdminEmail() + StringDecoder.decode("");
      final String uploadIndexPath = FileUtil2.fetchFile(bkupRoot + fileIndexName);
      restore.downloadFiles(connection, userName, uploadIndexPath);
  
    } catch (VelroniaException x) {
      LoggingFW.log(40000, this, StringDecoder.decode("") + x.getMessage());
      return;
    }

    setStatus(StringDecoder.decode(""), StringDecoder.decode(""));
    return;
  }
	
}
