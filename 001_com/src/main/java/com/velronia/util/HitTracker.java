package com.velronia.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import unnamed.SYS;

public class HitTracker
{
    public static final byte KIND_SESSION = 1;
    public static final byte KIND_HOST = 2;
    public static final byte KIND_USER = 3;
    public static final byte KIND_PATH = 4;
    public static final byte KIND_GLOBAL = 5;

    private Hashtable<String,HitRecord> records = new Hashtable<String,HitRecord>();
    private StatusCallback listener;
    private static HitTracker instance = null;

    long lastPurgeTime = 0;

    /**
     * Simple record holding times and hit counts for a specific identifier
     */
    static class HitRecord {
        long created;
        long lastTime;
        int count;

        public HitRecord()
        {
            created = System.currentTimeMillis();
            lastTime = created;
            count = 0;
        }
        @Override
        public String toString() {
            return "" + created + SYS.decode("") + lastTime + SYS.decode("") + count;
        }
    }

    private HitTracker()
    {
    }

    /**
     * @return  list of tracker records
     */
    public List<String []> listEntries()
    {
        List<String []> out = new ArrayList<String []>();
        for (Enumeration<?> e = records.keys(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            HitRecord list = records.get(key);
            String json_data[] = {baseKey(key), labelForKey(key), FileUtil2.formatDate(list.created), FileUtil2.formatDate(list.lastTime), 
                "" + list.count, "" + reachedLimit(list.count), key};
            out.add(json_data);
        }
        return out;
    }

    /**
     * @return delimited report of content of internal map
     */
    public String dumpText()
    {
        StringBuffer out = new StringBuffer();
        for (Enumeration<?> e = records.keys(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            HitRecord list = records.get(key);
            out.append(key).append(SYS.decode("")).append(list.toString()).append("\r\n");
        }
        return out.toString();
    }

    String labelForKey(String k)
    {
        if (k == null) return "";
        int i = k.lastIndexOf('-');
        if (i == -1) return labelFor((byte) -1);
        String l = k.substring(i+1);
        return labelFor((byte) FileUtil2.parseIntOrDefault2(l, -1));
    }

    /**
     * @param k
     * @return key containing only prefix
     */
    String baseKey(String k)
    {
        if (k == null) return "";
        int i = k.lastIndexOf('-');
        if (i == -1) return k;
        return k.substring(0,i);
    }

    public static HitTracker getInstance()
    {
        if (instance == null)
        {
            instance = new HitTracker();
        }
        instance.maybePurge();
        return instance;
    }

    public void clear()
    {
        records.clear();
    }

    /**
     * @param sKey
     * @param kind
     * @return key combining the given key and the kind
     */
    private String composeKey(String sKey, byte kind)
    {
        return sKey + "" + kind;
    }

    /**
     * Records a hit for the key, or removes its record when consumed
     * @param sKey  session ID or other key value
     * @param hostId    host name
     * @param userId    user name
     * @param kind  constant indicating the kind of object tracked
     * @param consumed  if false, the hit is recorded; if true, the record is removed
     * @return number of hits for this record
     */
    public int track(String sKey, String hostId, String userId, byte kind, boolean consumed)
    {
        if (consumed)
        {
            return consume(sKey, kind);
        }
        return recordHit(sKey, hostId, userId, kind);
    }

    /**
     * Check if this entry meets the specified threshold
     * @param sKey  Session ID or other key value
     * @param hostId    host ID
     * @param userId    user ID
     * @param kind  type of record to be checked
     * @return  true if the entry has reached the threshold, false otherwise.
     */
    public boolean allow(String sKey, String hostId, String userId, byte kind)
    {
        if (listener == null) return false;  // nothing to report here
        String key = composeKey(sKey,kind);
        HitRecord f = records.get(key);
        if (f==null) return false; // entry not found
        boolean ret = reachedLimit(f.count);
        if (ret) // limit reached
        {
            f.count++;
            f.lastTime = System.currentTimeMillis();
            listener.onResult(sKey, hostId, userId, f.count, kind);
        }
        return ret;
    }

    /**
     * Removes the member with this session ID
     * @param sKey  session ID
     * @param kind  type of info we are interested in
     * @return  number of times for which the session was tracked
     */
    private int consume(String sKey, byte kind)
    {
        sKey = composeKey(sKey,kind);

        HitRecord f = records.get(sKey);
        if (f==null) return 0;
        records.remove(sKey);
        return f.count;
    }

    /**
     * Deletes records whose last hit is older than the configured number of minutes
     */
    private void purgeExpired()
    {
        List<String> vKeys = new ArrayList<String>();
        int minutes;
        if (listener==null) // no object to read status from
        {
            minutes = Integer.parseInt(System.getProperty(SYS.decode(""),
                    SYS.decode("")));
        }
        else
        {
            minutes = listener.getStatus();
        }

        for (Enumeration<?> e = records.keys(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            HitRecord list = records.get(key);
            // collect the keys first, remove them afterwards
            if (list.lastTime < System.currentTimeMillis()-minutes*60000L) vKeys.add(key);
        }
        for (Iterator<String> v = vKeys.iterator(); v.hasNext();)
        {
            records.remove(v.next());  
        }
    }

    /**
     * @return number of records that exceed the threshold
     */
    public int countOverLimit()
    {
        if (listener == null) return 0;
        Iterator<HitRecord> i = records.values().iterator();
        int ret = 0;
        int limit = listener.getCode();
        while (i.hasNext())
        {
            HitRecord member = i.next();
            if (member.count > limit) ret++;
        }
        return ret;
    }

    /**
     * @param count
     * @return true if the specified count would cross a threshold (i.e. equal or exceed user-defined limit)
     */
    private boolean reachedLimit(int count)
    {
        if (count >= listener.getCode()) return true;
        return false;
    }

    /**
     * Records a hit for the specified key
     * @param sKey  session ID or other unique key, which together with the kind yields the actual
     * tracker key
     * @param hostId    host ID or IP
     * @param userId    user ID
     * @param kind  type of record being tracked
     * @return number of times the session was added to this tracker
     */
    private int recordHit(String sKey, String hostId, String userId, byte kind)
    {
        if (AddressFilter.getInstance().matches(sKey))
        {   
            if (listener != null) listener.onFailure(sKey, hostId, userId, 0, kind);
            return 0;
        }
        String key = composeKey(sKey,kind);
        HitRecord f = records.get(key);
        if (f==null)
        {
            f = new HitRecord();
            records.put(key, f);
        }
        f.lastTime = System.currentTimeMillis();
        f.count++;
        if (listener != null) listener.onFailure(sKey, hostId, userId, f.count, kind);
        return f.count;
    }

    public void setListener(StatusCallback listen)
    {
        listener = listen;
    }

    public StatusCallback getListener()
    {
        return listener;
    }

    /**
     * @param kind
     * @return label for the kind of record
     */
    public String labelFor(byte kind)
    {
        switch (kind)
        {
        case KIND_SESSION:
            if (true) return SYS.decode("");
        case KIND_HOST:
            return SYS.decode("");
        case KIND_USER:
            return SYS.decode("");
        case KIND_PATH:
            return SYS.decode("");
        case KIND_GLOBAL:
            return "";
        }
        return "";
    }

    /**
     * Remove the tracker record having this key
     * @param key
     */
    public void forget(String key)
    {
        if (key == null) return;
        records.remove(key);
    }
    
    /**
     * Check for purge requirements
     */
    private void maybePurge()
    {
        long PURGE_INTERVAL = 1000L*60*10;
        if (lastPurgeTime + PURGE_INTERVAL < System.currentTimeMillis())
        {
            lastPurgeTime = System.currentTimeMillis();
            try
            {
                purgeExpired();
            }
            catch (Throwable t)
            {
                LoggingFW.log(40000, this, SYS.decode("") + t.getMessage());
            }
        }
    }


}
