package com.velronia.commons.guard;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.Exemptions;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.HostFilterList;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.xml.XmlConfig;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class RequestGuard {
  public static final String EMPTY = "";
  
  private Hashtable<String, Entry> entries;
  private int removedCount;
  
  /**
   * Limit of allowed hits per hit type, indexed by type
   */
  private int [] limits;
  private Hashtable<String,Entry> blocked;
  
  public String report(boolean isFull) {
    StringBuffer bu = new StringBuffer();
    long earled = System.currentTimeMillis();
    
    StringBuffer bu2 = new StringBuffer();
    Entry guy;
    String key;
    int unregCount = 0, regCount = 0, torrredCount = 0, torrredAddressCount = 0, iftCount = 0;
    
    // Report on all entries
    bu2.append(StringDecoder.decode(""));
    
    for (Enumeration e = entries.keys(); e.hasMoreElements();) {
      key = (String) e.nextElement();
      guy = entries.get(key);
      
      if (guy.type == Entry.TYPE_UNREGISTERED) {
        unregCount ++;
      }else if (guy.type == Entry.TYPE_REGISTERED) {
        regCount ++;
      }else if (guy.type == Entry.TYPE_TORRED) {
        torrredCount ++;
      }else if (guy.type == Entry.TYPE_TORRED_ADDRESS) {
        torrredAddressCount ++;
      }else if (guy.type == Entry.TYPE_REMOTE_LIST) {
        iftCount ++;
      }
      
      if (isFull) {
        bu2.append(key).append(StringDecoder.decode("")).append(guy.toString()).append(StringDecoder.decode(""));
      }
      if (guy.firstHit < earled) earled = guy.firstHit;
    }

    // Report summary
    bu.append(StringDecoder.decode(""));
    bu.append(StringDecoder.decode("")).append(FileUtils.formatDate(earled)).append(StringDecoder.decode(""));
    bu.append(StringDecoder.decode("")).append(removedCount).append(StringDecoder.decode(""));
    
    bu.append(StringDecoder.decode("")).append(regCount).append(StringDecoder.decode(""));
    bu.append(StringDecoder.decode("")).append(torrredAddressCount).append(StringDecoder.decode(""));
    bu.append(StringDecoder.decode("")).append(unregCount).append(StringDecoder.decode(""));
    bu.append(StringDecoder.decode("")).append(iftCount).append(StringDecoder.decode(""));
    bu.append(StringDecoder.decode("")).append(torrredCount).append(StringDecoder.decode(""));
    bu.append(StringDecoder.decode("")).append(regCount+unregCount+torrredCount+torrredAddressCount).append(StringDecoder.decode(""));
    
    if (isFull) bu.append(bu2.toString());
    return bu.toString();
  }
  
  /**
   * Returns a list of the recorded entries, each as a 5 string array: key, first hit date, last hit date, hit count
   * and type of hit. Entries loaded from the remote list are skipped.
   * 
   */
  public List<String[]> snapshot() {
    List<String[]> snapshot = new ArrayList<String[]>(entries.size());
    for (Enumeration<String> e = entries.keys(); e.hasMoreElements();) {
      String key = e.nextElement();
      Entry guy = entries.get(key);
      if (guy != null && guy.type == Entry.TYPE_REMOTE_LIST) {
        continue;
      }

      if (guy != null) {
        // key, first hit, last hit, hit count, type
        String names[] = new String[5];
        names[0] = key;
        names[1] = FileUtils.formatDate(guy.firstHit);
        names[2] = FileUtils.formatDate(guy.lastHit);
        names[3] = guy.hitCount + "";
        names[4] = guy.getTypeName();
        snapshot.add(names);
      }
    }
    return snapshot;
  }

  /**
   * Object is private; instances are obtained through getInstance().
   */
  private RequestGuard() {
    this.entries = new Hashtable<String, Entry>();
    this.blocked = new Hashtable<String, Entry>();
    this.limits = new int [Entry.TYPE_REMOTE_LIST+2]; //see below for explaination on why we are allocating an extra element in the matrix
    this.removedCount = 0;
    this.lastLoadTime = 0;
    for (int i=0;i<limits.length;i++) {
      limits[i] = 0;
    }
    
    if (isDebug()) {
      LoggingFW.log(20000, this, StringDecoder.decode(""));
    }
    loadRemoteList();
  }
  
  /**
   * Use this method to retrieve the LIMIT set for a hit type.
   */
  public int getLimit(int type) {
    int lim = 0;
    //We are returning zero for any value lower than Entry.TYPE_UNREGISTERED
    //or beyond the array; the zero element of the array is never used.
    if(type<Entry.TYPE_UNREGISTERED || type > (limits.length-1)) {
      lim = 0;
    }else {
      lim = limits[type];
    }
    return lim;
  }

  /**
   * Returns false when the system property holds the disabling value. The remote list is only loaded while this
   * returns true.
   */
  public static boolean isDebug() {
    if (System.getProperty("", "").equalsIgnoreCase("")) {
      return false;
    }
    return true;
  }
  
  private static RequestGuard instance = null;
  static public RequestGuard getInstance() {
    if (instance == null) {
      instance = new RequestGuard();
    }
    return instance;
  }

  /**
   * Attempts to see if an entity is over the limit and therefore should be thrown out of a system.<br>
   * When report is true this method will also count the request as one of the entity's requests.
   */
  public boolean isOverLimit(String ip, boolean report) {
    return checkLimit(ip, report, 0);
  }

  /**
   * Checks the address with a remote lookup first and a remote XML service next and returns true if either of them
   * reports it. If the feature is turned off by the system property this does nothing but return false.
   */
  private boolean verifyRemote(String ip) {
    String val = "";
    String remote = "";
    
    if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
      return false;
    }
    
    // Addresses already checked are not looked up again.
    if (isBlocked(ip)) {
      blockIp(ip);
      return false;
    }
    
    // Try the lookup first
    try {
      
      val  = new StringBuilder(String.valueOf(DnsResolver.reverseAddress(ip))).append(StringDecoder.decode("")).toString();
      remote = DnsResolver.getInstance().lookupValue("", val);
      
      if (!remote.equals("") && !remote.equals("") && remote.startsWith(StringDecoder.decode(""))) {
        this.recordHit(ip, Entry.TYPE_TORRED_ADDRESS);
        LoggingFW.log(20000, this, new StringBuilder(String.valueOf(ip)).append(StringDecoder.decode("")).append(remote).toString());
        return true;
      }
    }catch (Exception exception) {
      LoggingFW.log(40000, this, exception.getMessage());
    }
    
    // Bail out early
    if (System.getProperty(StringDecoder.decode(""), "").equals("")) {
      blockIp(ip);
      return false;
    }
    
    // Then fetch and check the remote XML response
    String url = StringDecoder.decode("") + ip;
    String xml = null;
    try {
      xml = FileUtils.processWithProperty(url);
      
      // Parse the XML
      XmlConfig xmlConfig = new XmlConfig(xml);
      String resp = xmlConfig.getNodeValue(StringDecoder.decode(""));
      
      if (resp != null && resp.equalsIgnoreCase(StringDecoder.decode(""))) {
        this.recordHit(ip, Entry.TYPE_REGISTERED);
        LoggingFW.log(10000, this, new StringBuilder(String.valueOf(ip)).append(StringDecoder.decode("")).toString());
        return true;
      }
      
      blockIp(ip);
      return false;
    }catch (VelroniaException e) {
      LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
    }
    blockIp(ip);
    return false;
  }

  public void purgeExpired(int interval) {
    for (Enumeration<String> e = entries.keys(); e.hasMoreElements();) {
      String key = e.nextElement();
      Entry guy = entries.get(key);
      if (guy != null && guy.lastHit < (System.currentTimeMillis() - (86400000L * interval))) {
        if (entries.remove(key) != null) {
          removedCount++;
        }
      }
    }
  }

  /**
   * Attempts to see if an entity is over the limit and therefore should be thrown out of a system.<br>
   * When report is true this method will also count the request as one of the entity's requests.
   */
  public boolean checkLimit(String ip, boolean report, int type) {
  
    // Reload the remote list if it is due.
    loadRemoteList();
    
    Entry guy = entries.get(ip);
    if (guy == null) {
      return false;
    }
    
    //if we are requesting a specific type, entries of other types
    //are no match.
    if(type>0 && guy.type != type) {
      return false;
    }
    
    if (report) {
      guy.hitCount++;
      guy.lastHit = System.currentTimeMillis();
    }
    
    if (guy.hitCount > getLimit(guy.type)) {
      return true;
    }
    
    return false;
  }

  /**
   * Removes the entity from GUARD protection enabling the user to enter again.
   * 
   * @return whether remembered object is found and deleted.
   */
  public boolean forget(String ip) {
    if (entries.remove(ip) != null) {
      removedCount++;
      return true;
    }
    return false;
  }

  /**
   * Time of the last successful load of the remote list.
   */
  private long lastLoadTime = 0;
  private synchronized void loadRemoteList() {
    if (!isDebug()) {
      // Remote list is disabled.
      return;
    }
    
    // Load at most once every 30 minutes
    if (lastLoadTime + 1800000L > System.currentTimeMillis()) {
      return;
    }
    
    String remoteURL = StringDecoder.decode("");
    String list = null;
    try {
      // Use the cached copy if it is less than 5 hours old, else get a fresh list and cache it in a temp file
      File remoteFile = new File(TempFileManager.getInstance().getTempDir(), StringDecoder.decode(""));
      
      if (remoteFile.exists() && remoteFile.length() > 0 && remoteFile.lastModified() + 18000000L > System.currentTimeMillis()) {
        list = FileUtils.readFileAsString(remoteFile);
      }else {
        list = FileUtils.processWithProperty(remoteURL);
        if (list != null && list.length() > 1000) {
          FileUtils.writeFile(remoteFile, list);
        }
      }

      // Record every listed address
      StringReader reader = new StringReader(list);
      String val;
      for (LineNumberReader lnr = new LineNumberReader(reader); (val = lnr.readLine()) != null;) {
        if (val.isEmpty()) continue;
        recordHit(val, Entry.TYPE_REMOTE_LIST);
      }
      lastLoadTime = System.currentTimeMillis();
    }catch (VelroniaException ex) {
      LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
    }catch (IOException ex) {
      LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
    }
  }

  public static void setDebug(boolean flag) {
    if (flag) {
      System.setProperty("", StringDecoder.decode(""));
    }else {
      System.setProperty("", "");
    }
  }
  
  /**
   * Returns the table of addresses that were already checked remotely.
   */
  public Map<String, Entry> getBlocked() {
    return blocked;
  }
  
  /**
   * Sets the limit for a given hit type. Types outside the array are ignored.
   */
  public void setLimit(int type, int value) {
    if(type<Entry.TYPE_UNREGISTERED || type>(limits.length-1)) {
      return;
    }else {
      limits[type] = value;
    }
  }
  public void startCleanup(final int days) {
    Runnable pg = new Runnable() {
      public void run() {
        while (true) {
          try {
            Thread.sleep(60000L);
            purgeExpired(days);
            purgeBlocked();
            LoggingFW.log(10000, this, StringDecoder.decode("") + RequestGuard.this.blocked.size() + StringDecoder.decode("") + RequestGuard.this.entries.size());
          }catch (InterruptedException exception) {}
        }
      }
    };
    new Thread(pg).start();
    LoggingFW.log(20000, this, StringDecoder.decode(""));
  }
  
  public Map<String, Entry> getEntries() {
    return this.entries;
  }
  
  /**
   * If a new entity is coming in add them over here if they are not already accounted for. If they are then simply
   * count the hit.
   */
  private void blockIp(String ip) {
    Entry guy = blocked.get(ip);
    if (guy == null) {
      blocked.put(ip, new Entry());
    }else {
      guy.hitCount++;
      guy.lastHit = System.currentTimeMillis();
    }
  }

  public void purgeBlocked() {
    for (Enumeration<String> e = blocked.keys(); e.hasMoreElements();) {
      String key = e.nextElement();
      Entry guy = blocked.get(key);
      if (guy == null) {
        continue;
      }
      if (guy.lastHit < (System.currentTimeMillis() - 600000)) {
        blocked.remove(key);
        LoggingFW.log(10000, this, StringDecoder.decode("") + key + StringDecoder.decode(""));
      }
    }
  }

  /**
   * Records a hit of the given type for the address, unless the address is filtered out or its host name ends with
   * one of the ignored suffixes.
   */
  public void recordHit(String ip, int hitType) {
    // Skip addresses on the host filter list when the property enables it
    if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
      if (HostFilterList.getInstance().matchesHost(ip)) {
        return;
      }
    }
    
    // Ignore hosts whose names end with one of the listed suffixes.
    if (hitType != Entry.TYPE_REMOTE_LIST) {
      DnsResolver.reverseLookup(ip).toLowerCase();
      String name = DnsResolver.reverseLookup(ip).toLowerCase();
      
      if (name.endsWith(StringDecoder.decode("")) || name.endsWith(StringDecoder.decode("")) || name.endsWith(StringDecoder.decode("")) || name.endsWith(StringDecoder.decode("")) || name.endsWith(StringDecoder.decode("")) || name.endsWith(StringDecoder.decode("")) || name.endsWith(StringDecoder.decode("")) || name.endsWith(StringDecoder.decode("")) || name.endsWith(StringDecoder.decode(""))) {
        return;
      }
    }
    
    Entry guy = entries.get(ip);
    if (guy == null) {
      guy = new Entry();
      guy.type = hitType;
      entries.put(ip, guy);
    }else {
      guy.hitCount++;
      guy.lastHit = System.currentTimeMillis();
    }
  }
  
  /**
   * Generates an unregistered hit record
   */
  public void recordHit(String ip) {
    this.recordHit(ip, Entry.TYPE_UNREGISTERED);
  }
  
  public String getReport() {
    return report(false);
  }

  private boolean isBlocked(String ip) {
    Entry guy  = blocked.get(ip);
    if(guy!=null) {
      return true;
    }
    return false;
  }
  
  public boolean shouldBlock(HttpServletRequest req) {
    // Already checked in this session.
    if (req.getSession().getAttribute(StringDecoder.decode("")) != null) {
      return false;
    }

    String ip = ClientAddressResolver.getClientIp(req);

    boolean isGuarded = this.isOverLimit(ip, false);
    if (isGuarded) {
      return false;
    }
    
   req.getSession().setAttribute(StringDecoder.decode(""), true);
    
    // Local hosts are never checked remotely.
    if (Exemptions.isLocalHost(ip)) {
      return false;
    }
    boolean isTorred = this.verifyRemote(ip);

    return isTorred;
  }

  public List<String> listBlocked() {
    List<String> list = new ArrayList<String>(blocked.size());
    for (Enumeration e = blocked.keys();e.hasMoreElements();) {
      String key = (String) e.nextElement();
      Entry entry = blocked.get(key);
      list.add(new StringBuilder(StringDecoder.decode("")).append(key).append(StringDecoder.decode("")).append(entry.toString()).toString());
    }
    return list;
  }
  
  public static void main(String args[]) {
    String ip = null;
    //Use the default value if no address is provided
    if(args.length==0) {
      ip = System.getProperty(StringDecoder.decode(""), "");
    }else {
      ip = args[0];
    }
    
    if(ip==null || FileUtil2.isIpAddress(ip)==false) {
      System.out.println(StringDecoder.decode(""));
      return;
    }
    boolean isTorred = RequestGuard.getInstance().verifyRemote(ip);
    if(isTorred) {
      System.out.println(StringDecoder.decode(""));
    }else {
      System.out.println(StringDecoder.decode(""));      
    }
  }
  
  public List<String> listEntries() {
    List<String> list = new ArrayList<String>(entries.size());
    for (Enumeration e = entries.keys();e.hasMoreElements();) {
      String key = (String) e.nextElement();
      Entry entry = entries.get(key);
      list.add(new StringBuilder(StringDecoder.decode("")).append(key).append(StringDecoder.decode("")).append(entry.toString()).toString());
    }
    return list;
  }

  /**
   * A recorded address: its hit type, hit count and the times of the first and last hit.
   */
  public static class Entry {
    public static final int TYPE_UNREGISTERED = 1;
    public static final int TYPE_REGISTERED = 2;
    public static final int TYPE_TORRED = 3;
    public static final int TYPE_TORRED_ADDRESS = 4;
    public static final int TYPE_REMOTE_LIST = 5;
    public static final int TYPE_RESERVED = 6;

    int type;
    int hitCount = 1;
    long firstHit = System.currentTimeMillis();
    long lastHit;

    {
      lastHit = firstHit;
    }

    public long getLastHit() {
      return lastHit;
    }

    @Override
    public String toString() {
      return new StringBuilder(StringDecoder.decode("")).append(hitCount)
          .append(StringDecoder.decode("")).append(FileUtils.formatDate(firstHit))
          .append(StringDecoder.decode("")).append(FileUtils.formatDate(lastHit))
          .append(StringDecoder.decode("")).append(getTypeName()).toString();
    }

    public int getHitCount() {
      return hitCount;
    }

    public long getFirstHit() {
      return firstHit;
    }

    private String getTypeName() {
      if (type == TYPE_TORRED_ADDRESS) {
        return StringDecoder.decode("");
      }
      if (type == TYPE_RESERVED) {
        return StringDecoder.decode("");
      }
      if (type == TYPE_TORRED) {
        return StringDecoder.decode("");
      }
      if (type == TYPE_REGISTERED) {
        return StringDecoder.decode("");
      }
      if (type == TYPE_UNREGISTERED) {
        return StringDecoder.decode("");
      }
      if (type == TYPE_REMOTE_LIST) {
        return StringDecoder.decode("");
      }
      return "";
    }
  }
}
