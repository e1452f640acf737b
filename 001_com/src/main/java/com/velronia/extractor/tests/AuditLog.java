package com.velronia.extractor.tests;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.AddressFilter;
import com.velronia.util.ClientAddress;
import com.velronia.util.NetworkUtils;
import com.velronia.util.TempFileManager;
import com.velronia.dns.DnsLookup;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.common.config.XmlConfig;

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

/**
 * Keeps track of how many times someone has unsuccessfully tried to log into the
 * application.
 * 
 * Also checks whether the client exists in external blacklists.
 */
public class AuditLog {

    private int expiredCount;
    private Hashtable<String, Entry> pending;
    private long lastLoadTime;
    private int[] thresholds;
    public static final String EMPTY = "";
    private Hashtable<String, Entry> entries;

    private static final class Entry  {
        public static final int TYPE_4 = 4;
		public static final int TYPE_1 = 1;
		public static final int TYPE_6 = 6;
		long lastSeen;
        int count = 1;
        int type;
        public static final int TYPE_3 = 3;
        public static final int TYPE_5 = 5;
        long createdAt;
        public static final int TYPE_2 = 2;
        
        Entry() {
            createdAt = System.currentTimeMillis();
            lastSeen = createdAt;
        }
        
        private String describe() {
        	if ( type == TYPE_4)
        		return StringDecoder.decode("");
        	else if ( type == TYPE_6)
        		return StringDecoder.decode("");
        	else if ( type == TYPE_3)
        		return StringDecoder.decode("");
        	else if ( type == TYPE_2)
        		return StringDecoder.decode("");
        	else if ( type == TYPE_1)
        		return StringDecoder.decode("");
        	else if ( type == TYPE_5)
        		return StringDecoder.decode("");
        	else
        		return EMPTY;
        }
        
        @Override
		public String toString() {
        	return new StringBuilder()
                .append(StringDecoder.decode("")).append(count)
                .append(StringDecoder.decode("")).append(FileUtil2.formatTime(createdAt))
                .append(StringDecoder.decode("")).append(FileUtil2.formatTime(lastSeen))
                .append(StringDecoder.decode("")).append(describe())
                .toString();
        }

        public long getLastSeen() {
            return lastSeen;
        }

        public int getCount() {
            return count;
        }

        public long getCreatedAt() {
            return createdAt;
        }
        
    }

    private static AuditLog instance = null;

    /**
     * Checks if the user parameter value, if any, should be checked against 
     * blocked lists
     * @param args      optional address to be checked
     */
    public static void main(String args[]) {
    	String source = null;
    	if ( args.length == 0) {
    		source = FileUtil2.getOrDefault(StringDecoder.decode(""), EMPTY); 
    	} else
    		source = args[0];

    	if ( source == null || !FileUtil2.isValidPath(source)) {
    		System.out.println(StringDecoder.decode(""));
    		return;
    	}
    	
        // Check the address against the blacklists
        if ( AuditLog.getInstance().checkListed(source)) {
        	System.out.println(StringDecoder.decode(""));
        	
        } else {
        	System.out.println(StringDecoder.decode(""));
        }
    }
    
    /**
     * Removes pending entries which are older than ten minutes
     */
    public void expirePending() {
        String key;
        Entry entry;
        Enumeration<?> keys = pending.keys();

        while ( keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            if (( entry = pending.get(key)) == null)
                continue;
            if ( entry.lastSeen < System.currentTimeMillis() - 600000L) {
                pending.remove(key);
                LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(key).append(StringDecoder.decode("")).toString());
            }
        }
    }

    /**
     * Return the threshold for the type specified
     * @param type      entry type
     * @return          the threshold, or 0 for an unknown type
     */
    public int getThreshold(int type) {
        if ( type < 1 || type >= thresholds.length)
            return 0;
        return thresholds[type];
    }

    /**
     * checks whether or not the AuditLog has been enabled
     * 
     * @return  if true then the AuditLog has been enabled
     */
    public static boolean isEnabled() {
        return System.getProperty("", EMPTY).equalsIgnoreCase(EMPTY) ? false : true;
    }

    /**
     * returns a list of pending entries
     */
    public List<String> listPending() {
        List<String> values = new ArrayList<String>(pending.size());
        String key;
        Entry entry;
        Enumeration<?> keys = pending.keys();
        
        while ( keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            entry = (Entry) pending.get(key);
            values.add(new StringBuilder(StringDecoder.decode("")).append(key).append(StringDecoder.decode("")).append(entry.toString()).toString());
        }
        return values;
    }
    
    /**
     * Removes the entry bearing the IP address specified in the input
     * 
     * @param source            IP Address to be removed
     * @return                  true if removal was successful
     */
    public boolean removeEntry( String source) {
        Object o = this.entries.remove(source);
        if ( o != null) {
            expiredCount++;
            return true;
        }
        return false;
    }
    
    /**
     * Returns true if the client with the given source address exists in the 
     * audit log AND exceeds the threshold. In the process it may increment the
     * counter in case <i>increment</i> is true.
     *  
     * @param source            address of the client
     * @param increment         if true will increment the count
     * @param type              entry type to match, or 0 for any type
     * @return                  true if the remote client address exists in the
     *                          audit log AND exceeds the trigger threshold
     */
    public boolean isBlocked( String source, boolean increment, int type) {
        refresh();
        Entry entry;
        if (( entry = this.entries.get(source)) == null)
            return false;
        
        if ( type > 0) {
            if ( entry.type != type)
                return false;
        }
        if ( increment) {        	
            entry.count++;
            entry.lastSeen = System.currentTimeMillis();
        }
        if ( entry.count > getThreshold(entry.type))
            return true;
        return false;
    }

    /**
     * Returns true if the client with the given source address exists in the 
     * audit log AND exceeds the threshold. In the process it may increment the
     * counter in case <i>increment</i> is true.
     *  
     * @param source            address of the client
     * @param increment         if true will increment the count
     * @return                  true if the remote client address exists in the
     *                          audit log AND exceeds the trigger threshold
     */
    public boolean isBlocked( String source, boolean increment) {
        return isBlocked(source, increment, 0);
    }

    /**
     * Starts the independent maintenance thread, which runs once a minute
     * @param daysToExpire      days after which unused entries are removed
     */
    public void startCleanup( final int daysToExpire) {       
        Runnable r = new Runnable() {
            public void run() {
                while ( true) {
                    try {
                       Thread.sleep(60000L);
                        expireEntries(daysToExpire);
                        expirePending();
                        LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(pending.size()).append(StringDecoder.decode("")).append(entries.size()).toString());
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        new Thread( r).start();
        LoggingFW.log(20000, this, StringDecoder.decode(""));
    }

    public Map<String, Entry> getPending() {
        return pending;
    }
    
    /**
     * Sets the threshold for the specified type
     * @param type          entry type
     * @param threshold     new threshold
     */
    public void setThreshold( int type, int threshold) {
        if ( type < 1 || type >= thresholds.length)
            return;
        thresholds[type] = threshold;
    }
    
    private boolean isPending( String source) {
        return pending.get(source) != null ? true : false;
    }
    
    /**
     * Removes entries which have not been serviced for longer than specified days
     * 
     * @param daysToExpire      how many days are to elapse before considered to be
     *                          expired from the audit log
     */
    public void expireEntries( int daysToExpire) {
        String key;
        Entry entry;
        Enumeration<?> keys = entries.keys();

        while ( keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            if (( entry = entries.get(key)) == null)
                continue;                
            if ( entry.lastSeen < System.currentTimeMillis() - 86400000L * daysToExpire) {
                if ( entries.remove(key) != null)
                    expiredCount++;
            }
        }
    }
    
   
    public String buildReport(boolean extended) {
        StringBuffer report = new StringBuffer();        
        int ip = 0;
        int dns = 0;
        int signature = 0;
        int blacklistForums = 0;
        int blacklist40in = 0;
        long oldest = System.currentTimeMillis();
        StringBuffer values = new StringBuffer();
        values.append(StringDecoder.decode(""));

        String key;
        Entry entry;
        Enumeration<?> keys = entries.keys();
        while ( keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            entry = (Entry) entries.get(key);
            
            if ( entry.type == 1) {
                ip++;
            } else if ( entry.type == Entry.TYPE_2) {
                signature ++;
            } else if ( entry.type == Entry.TYPE_3) {
            	blacklist40in++;
            } else if ( entry.type == Entry.TYPE_4) {
            	dns++;
            } else if ( entry.type == Entry.TYPE_5) {
            	blacklistForums++;
            }
            if ( extended)
                values.append(key).append(StringDecoder.decode("")).append(entry.toString()).append(StringDecoder.decode(""));
            
            if ( entry.createdAt < oldest )
                oldest = entry.createdAt;                
        }
        report.append(StringDecoder.decode(""));
        report.append(StringDecoder.decode("")).append(FileUtil2.formatTime(oldest)).append(StringDecoder.decode(""));
        report.append(StringDecoder.decode("")).append(expiredCount).append(StringDecoder.decode(""));
        report.append(StringDecoder.decode("")).append(signature).append(StringDecoder.decode(""));
        report.append(StringDecoder.decode("")).append(dns).append(StringDecoder.decode(""));
        report.append(StringDecoder.decode("")).append(ip ).append(StringDecoder.decode(""));
        report.append(StringDecoder.decode("")).append(blacklistForums).append(StringDecoder.decode(""));
        report.append(StringDecoder.decode("")).append(blacklist40in).append(StringDecoder.decode(""));
        report.append(StringDecoder.decode("")).append(ip + signature + blacklist40in + dns).append(StringDecoder.decode(""));
        if ( extended)
            report.append(values.toString());
        return report.toString();
    }

    /**
     * Determines whether the client attempting to log in must be checked against
     * the Audit Log
     * @param req                   request from client
     * @return                      if true that the client must be checked
     *                              against the audit log
     */
    public boolean shouldCheck( HttpServletRequest req) {
        // If already checked for this session, don't come back
        if ( req.getSession().getAttribute(StringDecoder.decode("")) != null)
            return false;
        
        // Check if already blocked -- no point in doing remaining checks
        String source = ClientAddress.getClientAddress(req);
        if ( isBlocked(source, false)) 
            return false;
        
        // Mark as checked and return the result
        req.getSession().setAttribute(StringDecoder.decode(""), true);
        if ( NetworkUtils.isLocalHost(source))
            return false;
        return checkListed(source);
    }

    private AuditLog() {
        this.entries = new Hashtable<String, Entry>();
        this.pending = new Hashtable<String, Entry>();
        this.thresholds = new int[7];
        for ( int i=0; i<thresholds.length; i++)
            thresholds[i] = 0;
        expiredCount = 0;
        lastLoadTime = 0;
        if (isEnabled())
            LoggingFW.log(20000, this, StringDecoder.decode(""));
        refresh();
    }

    /**
     * Returns list of current entries
     */
    public List<String> listEntries() {
        List<String> values = new ArrayList<String>(entries.size());
        String key;
        Entry entry;
        Enumeration<?> keys = entries.keys();
        
        while ( keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            entry = (Entry) entries.get(key);
            values.add(new StringBuilder(StringDecoder.decode("")).append(key).append(StringDecoder.decode("")).append(entry.toString()).toString());
        }
        return values;
    }
    
    private void recordAttempt( String source) {
        Entry entry;
        if (( entry = pending.get(source)) == null) {
            entry = new Entry();
            pending.put(source, entry);
        } else {        	
            entry.count++;
            entry.lastSeen = System.currentTimeMillis();
        }
    }
    
    
    private boolean checkListed(String source) {
        
    	String key = EMPTY;    	    	
        String result;
            
        // Checking is switched off
        if ( System.getProperty(StringDecoder.decode(""), EMPTY).equals(StringDecoder.decode("")))
        	return false;

        // Already recorded as pending
        if ( isPending(source)) {
            recordAttempt(source);
            return false;
        }
        
        // *** DNS-based black listing
        
        try { // Look up the reversed address
            key = DnsLookup.getReverseName(source) + StringDecoder.decode(""); 
            result = DnsLookup.getInstance().lookupAny(EMPTY, key);
            if ( !result.equals(EMPTY) && !result.equals(EMPTY)) {
                if ( result.startsWith(StringDecoder.decode(""))) {
                    add(source, Entry.TYPE_4);
                    LoggingFW.log(20000, this, new StringBuilder().append(source).append(StringDecoder.decode("")).append(result).toString());
                    return true;
                }
            }
        } catch ( Exception e) {
            LoggingFW.log(40000, this, e.getMessage());
        }

        
        // *** List based Blacklisting ***

        // If system property not specified, record the attempt and return
        if ( System.getProperty(StringDecoder.decode(""), EMPTY).equals(EMPTY)) {
            recordAttempt(source);
            return false;
        }
        
        // Build the URL to be queried
        key = new StringBuilder().append(StringDecoder.decode("")).append(source).toString();
        try {
            result = FileUtil2.fetchContent(key);
            // Load XML from string
            XmlConfig xml = new XmlConfig(result);
            String yes = xml.getText(StringDecoder.decode(""));
            if ( yes != null && yes.equalsIgnoreCase(StringDecoder.decode(""))) {
                // Add to audit log and return true
                add(source, Entry.TYPE_2);
                LoggingFW.log(10000, this, new StringBuilder().append(source).append(StringDecoder.decode("")).toString());
                return true;
            }
        } catch (VelroniaException e) {
            LoggingFW.log(10000, this, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString());
            recordAttempt(source);
            return false;
        }
        recordAttempt(source);
        return false;
   }
 
    private synchronized void refresh() {
        String content = null;
        String url = null;
        File f = null;
        if ( !isEnabled())
            return;
        if ( lastLoadTime + 1800000L > System.currentTimeMillis())
            return;

        
        url = StringDecoder.decode("");
        try {
            f = new File( TempFileManager.getInstance().getTempDir(), StringDecoder.decode(""));
            // If file exists and if it is not more than 5 hours old, use it
            if (f.exists() && f.length() > 0l && f.lastModified() + 18000000L > System.currentTimeMillis() ) {
                content = FileUtil2.readFile( f);
            } else {
                // Download the list and store it in the file
                content = FileUtil2.fetchContent(url);  // Blocks
                if ( content != null && content.length() > 1000)
                FileUtil2.writeFile(f, content);
            }

            StringReader sr = new StringReader( content);
            LineNumberReader lr = new LineNumberReader( sr);
            String line;
            while ( (line = lr.readLine()) != null) {
                if ( line.isEmpty())
                    continue;
                add( line, Entry.TYPE_5);
            }
            lastLoadTime = System.currentTimeMillis();
        } catch (VelroniaException e) {
            LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString());
        } catch (IOException e) {
            LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString());
        }
        
    }


    
    /**
     * Returns the textual report
     */
    public String getReport() {
        return buildReport(false);
    }
    
    /**
     * Returns singleton instance of the class
     */
    public static AuditLog getInstance() {
        if ( instance == null) {
            instance = new AuditLog();
        }
        return instance;
    }

    /**
     * Adds an entry to the Audit Log of type {@link Entry#TYPE_1}
     * @param source        IP Address
     */
    public void add( String source) {
        add( source, Entry.TYPE_1);
    }
     
    /**
     * Returns entries in the Audit Log in terms of details
     */
    public List<String[]> listDetails() {
        List<String[]> list = new ArrayList<String[]>(entries.size());
        String[] row;
        Entry e;
        String key;
        Enumeration<?> keys = entries.keys();
        while ( keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            e = (Entry) entries.get(key);
            if ( e.type == Entry.TYPE_5)
                continue;
            if ( e != null) {
                row = new String[5];
                row[0] = key;
                row[1] = FileUtil2.formatTime(e.createdAt);
                row[2] = FileUtil2.formatTime(e.lastSeen);
                row[3] = new StringBuilder().append(e.count).toString();
                row[4] = e.describe();
                list.add(row);
            }
        }
        return list;
    }
    
    /**
     * Enables / disables the Audit Log
     * @param enable                    if true enables the Audit Log
     */
    public static void setEnabled( boolean enable) {
        if ( enable)
            System.setProperty("", StringDecoder.decode(""));
        else
            System.setProperty("", EMPTY);
    }
    
    /**
     * Add an entry to the audit log
     * @param source                    the IP Address
     * @param type                      one of the {@link Entry} types
     */
    public void add(String source, int type) {

        if ( System.getProperty(StringDecoder.decode(""), EMPTY).equals(StringDecoder.decode("")))
            if ( AddressFilter.getInstance().matches(source))
                return;
        if ( type != Entry.TYPE_5) {
	        String host = DnsLookup.resolveName(source).toLowerCase();
	        host = DnsLookup.resolveName(source).toLowerCase();
	        if (    host.endsWith(StringDecoder.decode("")) || 
	                host.endsWith(StringDecoder.decode("")) ||
	                host.endsWith(StringDecoder.decode("")) || 
	                host.endsWith(StringDecoder.decode("")) ||
	                host.endsWith(StringDecoder.decode("")) || 
	                host.endsWith(StringDecoder.decode("")) ||
	                host.endsWith(StringDecoder.decode("")) || 
	                host.endsWith(StringDecoder.decode("")) || 
	                host.endsWith(StringDecoder.decode(""))) {
	            return;        
	        }
        }
        Entry e;
        if (( e = this.entries.get(source)) == null) {
            e = new Entry();
            e.type = type;        
            entries.put(source, e);
        } else {
            e.count ++;
            e.lastSeen = System.currentTimeMillis();
        }
    }

    /**
     * gets the entries in the AuditLog
     */
    public Map<String, Entry> getEntries() {
        return entries;
    }

}
