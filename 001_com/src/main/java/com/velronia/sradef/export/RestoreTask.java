package com.velronia.sradef.export;

import com.velronia.commons.util.FileUtil2;
import com.velronia.config.ProcessingException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.net.http.HttpFetcher;
import com.velronia.common.config.AbstractConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.PageProcessor;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.handlers.FileUploadAction;
import com.velronia.sradef.records.ConfigSource;
import com.velronia.sradef.records.PageRecord;
import com.velronia.sradef.template.Template;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class RestoreTask extends AbstractConfig {

	public boolean restoreEntries(Connection connection, String userName, 
	    String indexPath, List<SourceHolder> holders) {
	  
	  if (!loadDocument(FileUtil2.readFile(indexPath))) {
      Logger2.log(40000, this, StringDecoder.decode(""));
      return false;
    }
    
    Document xDoc = document;
    NodeList configList = xDoc.getDocumentElement().getChildNodes();

    for (int idx=0;idx<configList.getLength();idx++){
      Node pageEntry = configList.item(idx);
      
      if (pageEntry.getNodeType() != Node.ELEMENT_NODE)
        continue;
        
      Element pageElem = (Element)pageEntry;
      String nodeName = pageEntry.getNodeName();
      if (!nodeName.equals(StringDecoder.decode("")))
        continue;
        
      String orgKey = pageElem.getAttribute(StringDecoder.decode(""));
  
      SourceHolder cptHolder = new SourceHolder();
      cptHolder.getDefaultSource().setWidth(new Integer(pageElem.getAttribute(StringDecoder.decode(""))));
      cptHolder.getDefaultSource().setHint(orgKey);
      cptHolder.getDefaultSource().setCode(new Integer(pageElem.getAttribute(StringDecoder.decode(""))));
      cptHolder.getDefaultSource().setLabel(pageElem.getAttribute(StringDecoder.decode("")));

      // Now check if this key is already available in database
      // if so, then use the stored entry as the current source of the holder
      ConfigSource curSource = new ConfigSource(connection);
      try {
        if (curSource.loadByHint(orgKey, userName)){
          curSource.clearChanges();
          cptHolder.setCurrentSource(curSource);
        }
      }
      catch (SQLException x) {
        LoggingFW.logException(40000, this, x.getMessage(), x);
      }
  
      holders.add(cptHolder);
    }
    
    return true;
	}
	
	
  private int resolveParentId(List<SourceHolder> holders, int pid) {
    if (pid == -1)
      return -1;
      
    for (int idx=0; idx<holders.size(); idx++) {
      if (holders.get(idx).getDefaultSource().getWidth().intValue() == pid) {
        return holders.get(idx).getCurrentSource().getWidth();
      }
    }

    return -1;
  }

  /**
  * Ensures that the path of the given source matches the path calculated out of
  * the parent ID. By this approach, we do not rely on the path variable to calculate
  * path, instead we chain them together
  */
  private boolean linkParentPath(List<SourceHolder> holders, ConfigSource source, int hldrIdx) {
    
    int parentId = holders.get(hldrIdx).getDefaultSource().getCode().intValue();
    
    for (int idx=0; idx<holders.size(); idx++) {
      if (holders.get(idx).getDefaultSource().getWidth().intValue() == parentId) {
        source.setCode(new Integer(holders.get(idx).getCurrentSource().getWidth()));
        source.setLabel(holders.get(idx).getCurrentSource().getLabel() + StringDecoder.decode("") + source.getCode().toString());
        return true;
      }
    }

    return false;
  }

  
  /**
  * Opens up the XML file and lays out the values given in the header
  */
  public void readHeaderFields(
    String xmlPath, 
    StringBuffer id, 
    StringBuffer admEmail, 
    StringBuffer expDate, 
    StringBuffer elpTimeT,
    List<String> sequences)

  {
    if (!loadDocument(FileUtil2.readFile(xmlPath))) {
      Logger2.log(40000, this, StringDecoder.decode(""));
    }

    id.append(readTag(StringDecoder.decode("")));
    admEmail.append(readTag(StringDecoder.decode("")));
    expDate.append(readTag(StringDecoder.decode("")));
    elpTimeT.append(readTag(StringDecoder.decode("")));
    
    NodeList secList = findElement(StringDecoder.decode(""), 3).getChildNodes();


    for (int idx=0;idx<secList.getLength();idx++){
      Node seqNode = secList.item(idx);
      if (seqNode.getNodeType() != Node.ELEMENT_NODE)
        continue;
      sequences.add(getNodeText(seqNode));
    }
  }
	
	public boolean markStaleFiles(
	    Connection connection, 
	    String userName, 
	    String changeIndexPath, 
	    List<ChangeRecord> impact) {
	  
    if (!loadDocument(FileUtil2.readFile(changeIndexPath))) {
      Logger2.log(40000, this, StringDecoder.decode(""));
      return false;
    }
    
    Document xDoc = document;
    NodeList changeList = xDoc.getDocumentElement().getChildNodes();
    
    // Now read the records in the change-index one by one
    // and collect the ones that have to be applied
    PageProcessor pageProcessor = new PageProcessor(); 

    for (int idx=0;idx<changeList.getLength();idx++){
      Node changeEntry = changeList.item(idx);
      
      if (changeEntry.getNodeType() != Node.ELEMENT_NODE)
        continue;
        
      Element changeElem = (Element)changeEntry;
      String nodeName = changeEntry.getNodeName();
      if (!nodeName.equals(StringDecoder.decode("")))
        continue;
      
      String hint = changeElem.getAttribute(StringDecoder.decode(""));
      String seq = changeElem.getAttribute("");
      
      // If this key is not found in database, then the record is marked as deleted
      PageRecord pageRecord = pageProcessor.findPage(connection, hint, userName);
      if (pageRecord == null){
        ChangeRecord rec = new ChangeRecord();
        rec.setSequence(Integer.parseInt(seq));
        rec.setDeleted(true);
        impact.add(rec);
      }
      else {
        // check if the time stamp of the entry from change-index is more recent than the one in database
        // Time stamp is in milli-seconds
        Timestamp modificationTimeInIndex = new Timestamp(Long.parseLong(changeElem.getAttribute(StringDecoder.decode(""))));

        // if so, then mark content record as modified
        if (pageRecord.getModified().before(modificationTimeInIndex)){
          ChangeRecord rec = new ChangeRecord();
          rec.setSequence(Integer.parseInt(seq));
          rec.setDeleted(false);
          impact.add(rec);
        }
      }
    }
    
	  return true;
	}

	
  public boolean downloadFiles(Connection connection, String userName, String filesIdxPath) {
    if (!loadDocument(FileUtil2.readFile(filesIdxPath))) {
      Logger2.log(40000, this, StringDecoder.decode(""));
      return false;
    }
    
    Document xDoc = document;
    NodeList fileList = xDoc.getDocumentElement().getChildNodes();

    for (int idx=0;idx<fileList.getLength();idx++){
      Node fileEntry = fileList.item(idx);
      
      if (fileEntry.getNodeType() != Node.ELEMENT_NODE)
        continue;
        
      Element recElem = (Element)fileEntry;
      String nodeName = fileEntry.getNodeName();
      if (!nodeName.equals(""))
        continue;
        
      String filePath = recElem.getAttribute("");
      long fileModified = Long.parseLong(recElem.getAttribute(StringDecoder.decode("")));
      
      // If the local file is missing or older, get it from the backup location
      String localPath = new FileUploadAction().getProfilePath("", userName) + filePath.substring(filePath.lastIndexOf('/'));
      File f = new File(localPath);
      if (!f.exists() || f.lastModified() < fileModified){
        // Download the file content
        if (!HttpFetcher.downloadToPath(f.getAbsolutePath(), getBackupRoot() + filePath)){
          LoggingFW.log(40000, this, StringDecoder.decode("") + getBackupRoot() + filePath);
        }
      }

    }
    return true;
  }
  

	// Load the templates listed in an XML file under the backup root
  public boolean loadSourceFiles(List<Template> templates){
    
    final String fileName = StringDecoder.decode("");
    String templatePath;
    try {
      templatePath = FileUtil2.fetchFile(getBackupRoot() + fileName);
    } catch (ProcessingException x) {
      Logger2.logException(40000, this, x.getMessage(), x);
      return false;
    }
    
    if (!loadDocument(FileUtil2.readFile(templatePath))) {
      Logger2.log(40000, this, StringDecoder.decode(""));
      return false;
    }
    
    Document xDoc = document;
    NodeList tmpList = xDoc.getDocumentElement().getChildNodes();

    for (int idx=0;idx<tmpList.getLength();idx++){
      Node tmpElement = tmpList.item(idx);
      if (tmpElement.getNodeType() != Node.ELEMENT_NODE)
        continue;
      if (!tmpElement.getNodeName().equals(StringDecoder.decode("")))
        continue;
        
      Template template = new Template();

      template.setInPlace(false);
      template.setMainCategory(getChildText(tmpElement, StringDecoder.decode("")));
      template.setSubCategory(getChildText(tmpElement, StringDecoder.decode("")));
      template.setTemplateName(getChildText(tmpElement, ""));
      template.setDirectory(new File(getChildText(tmpElement, StringDecoder.decode(""))));
      templates.add(template);
      LoggingFW.log(10000, this, StringDecoder.decode("") + template.getTemplateName() + StringDecoder.decode(""));
    }
    return true;
  }
	

	 /**
   * Iterates through changed entries and applies each of them to the database.
   */
  public boolean applyChanges(
      String indexRoot, 
      Connection connection,
      String userName, 
      List<SourceHolder> holders, 
      List<ChangeRecord> impact) throws VelroniaException {
    
    for(int idx=0;idx<impact.size();idx++) {
      
      final String changeIndex = StringDecoder.decode("") + impact.get(idx).getSequence();

      final String changeIndexPath = FileUtil2.fetchFile(indexRoot + changeIndex);

      if (!loadDocument(FileUtil2.readFile(changeIndexPath))){
        Logger2.log(40000, this, StringDecoder.decode("") + impact.get(idx).getSequence());
        return false;
      }
      
      String hint = readTag(StringDecoder.decode(""));
      String storagePath = readTag(StringDecoder.decode(""));
      String pageTitle = readTag(StringDecoder.decode(""));
      String keywords = readTag(StringDecoder.decode(""));
      String auxParentKey = readTag(StringDecoder.decode(""));
      String fileName = readTag(StringDecoder.decode(""));
      String cachePath = readTag(StringDecoder.decode(""));
      String modified = readTag(StringDecoder.decode(""));
      
      if (cachePath != null && cachePath.trim().length() == 0)
        cachePath = null;
      if (pageTitle != null && pageTitle.trim().length() == 0)
        pageTitle = null;
      if (keywords != null && keywords.trim().length() == 0)
        keywords = null;
      
      PageRecord pageRecord = new PageRecord(connection);
      
      try {
        // Entries marked as deleted are inserted, the others are loaded and updated.
        // If it is not marked to be deleted and it is not available in database, then this will log an error message
        if (impact.get(idx).isDeleted() || pageRecord.loadByFileName(fileName, userName)) {
          
          // Note that cross-reference keys point to the old database. We need to 
          // convert them into the key values of the new database
          pageRecord.setParentId(new Integer(resolveParentId(holders, Integer.parseInt(auxParentKey))));
          pageRecord.setKeywords(keywords);
          pageRecord.setTitle(pageTitle);
          pageRecord.setModified(new Timestamp(Long.parseLong(modified)));
          pageRecord.setFileName(fileName);
          pageRecord.setCachePath(cachePath);
          pageRecord.setHint(hint);

          if (impact.get(idx).isDeleted()) {
            LoggingFW.log(10000, this, StringDecoder.decode("") + impact.get(idx).getSequence() + StringDecoder.decode("") + hint);
            pageRecord.insert();
          }
          else {
            LoggingFW.log(10000, this, StringDecoder.decode("") + impact.get(idx).getSequence() + StringDecoder.decode("") + hint);
            pageRecord.update();
          }
          
          // Store the cache entry information of the page
          PageProcessor pageProcessor = new PageProcessor();
          pageProcessor.storeCacheEntry(pageRecord.getId().intValue(), storagePath, cachePath);
        }
        else {
          LoggingFW.log(40000, this, StringDecoder.decode("") + fileName);
        }
      }
      catch (SQLException x) {
        LoggingFW.logException(40000, this, x.getMessage(), x);
      }
      
    }
    
	  return true;
	}
	

  public boolean saveNewEntries(Connection connection, List<SourceHolder> entries) {
    
    // now iterate through the entries and add the ones that do not exist yet to database.
    // Entries whose parent cannot be resolved are skipped
    for (int idx=0;idx<entries.size();idx++){
      
      // Entries that already exist in database are left as they are
      if (entries.get(idx).getCurrentSource() != null){
        continue;
      }

      ConfigSource source = new ConfigSource(connection);
      source.setHint(entries.get(idx).getDefaultSource().getHint());
      source.setCaption(entries.get(idx).getDefaultSource().getCaption());
      
      // Root entries take their own values, the others are linked
      // through the parent entry identified by the code of the default source
      if (entries.get(idx).getDefaultSource().getCode().intValue() == -1) {
        source.setCode(entries.get(idx).getDefaultSource().getCode());
        source.setLabel(entries.get(idx).getDefaultSource().getLabel());
      }
      else if (!linkParentPath(entries, source, idx)){
        LoggingFW.log(40000, this, StringDecoder.decode("") + source.getHint());
        continue;
      }
    
      // Now apply the entry into the database
      try {
        source.insert();
        LoggingFW.log(20000, this, StringDecoder.decode("") + source.getHint() + StringDecoder.decode("") + source.getCode() + StringDecoder.decode("") + source.getLabel());
        
      } catch (SQLException x1) {
        LoggingFW.logException(40000, this, x1.getMessage(), x1);
      }
      
      // Clear the changes that were introduced to the entry
      source.clearChanges();
      // And now put it back and use it as the current source
      entries.get(idx).setCurrentSource(source);
    }

    return true;
  }
	
  // Return folder where backup and restore should happen
  public static String getBackupRoot(){
    String bkupHost = Settings.getInstance().getValue(StringDecoder.decode(""), "");
    if (bkupHost.length() == 0)
      return null;
    String bkupFolder = Settings.getInstance().getValue(StringDecoder.decode(""), "");
    if (bkupFolder.length() > 0)
      bkupHost += StringDecoder.decode("") + bkupFolder;

    return StringDecoder.decode("") + bkupHost + "";
  }

	
}
