/*
 * Counts requests per id and time unit in an in-memory table and reports them to an optional
 * DataStore listener, whose getCount is the limit and whose getSize is the idle lifetime in
 * minutes. record adds one to the entry for the id and unit and calls listener.save,
 * isLimitReached counts further only once an existing entry has reached the limit and then calls
 * listener.load, and consume removes an entry and hands back its count. getInstance creates the
 * singleton on first use and on every call lets cleanupIfDue purge, at most every ten minutes, the
 * entries idle longer than the lifetime.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

public class HitTracker {
  /**
   * Request counters, keyed by the id combined with the time unit (see {@link #buildKey(String, byte)}).
   */
  private Hashtable<String, CacheEntry> entries = new Hashtable<>();

  /**
   * The listener that is notified when requests are recorded.
   */
  private DataStore listener;

  /**
   * Time unit: minute
   */
  public final static byte PERIOD_MINUTE = 1;

  /**
   * Time unit: hour
   */
  public final static byte PERIOD_HOUR = 2;

  /**
   * Time unit: day
   */
  public final static byte PERIOD_DAY = 3;

  /**
   * Time unit: week
   */
  public final static byte PERIOD_WEEK = 4;

  /**
   * Time unit: month
   */
  public final static byte PERIOD_MONTH = 5;

  /**
   * Instance of this singleton
   */
  private static HitTracker instance = null;

  /**
   * This class is a singleton, Access it via {@link HitTracker#getInstance()}
   *
   */
  private HitTracker() {
  }

  /**
   * Either consumes the counter for the given id or records a new request, depending on <code>consume</code>.
   * 
   * @param id
   *          Any string. If you are rate limiting user sessions, use the session ID
   * @param party
   *          Identifies the party
   * @param c
   *          Comments
   * @param timeUnit
   *          A time unit. {@link HitTracker#PERIOD_MINUTE}, {@link HitTracker#PERIOD_HOUR}, {@link HitTracker#PERIOD_DAY},
   *          {@link HitTracker#PERIOD_WEEK}, {@link HitTracker#PERIOD_MONTH} etc.
   * @param consume
   *          <code>true</code> to remove the entry and return its count, <code>false</code> to record a request
   * @return The count for the given id
   */
  public int count(String id, String party, String c, byte timeUnit, boolean consume) {
    // With consume set the request is not recorded; the entry is removed instead.
    if (consume) {
      return consume(id, timeUnit);
    }

    return record(id, party, c, timeUnit);
  }

  private int consume(String id, byte timeUnit) {
    // The key is built exactly as record builds it, so both address the same entry.
    id = buildKey(id, timeUnit);

    CacheEntry entry;
    // An unknown key gives 0 and removes nothing.
    if ((entry = entries.get(id)) == null) {
      return 0;
    }

    // Removing the entry resets the counter: the next record for this id and unit starts again at
    // 1.
    entries.remove(id);
    return entry.count;
  }

  /**
   * Returns <code>true</code> if the id has already reached the limit. In that case the request is counted and the listener is notified.
   * 
   * @param id An ID associated w/ each request
   * @param party information
   * @param c comments
   * @param timeUnit The time unit
   * @return <code>true</code> if <code>id</code> has reached the limit
   */
  public boolean isLimitReached(String id, String party, String c, byte timeUnit) {
    // Without a listener there is no limit, so nothing is ever reported as reached.
    if (listener == null) {
      return false;
    }

    String key = buildKey(id, timeUnit);
    CacheEntry entry;
    // This method never creates entries, so an id only becomes limited after record has counted it
    // at least once.
    if ((entry = entries.get(key)) == null) {
      return false;
    }

    boolean reached;
    // Reached means count is at least the listener's limit; with a limit of 5, a count of 5
    // becomes 6 and is passed to listener.load, while a count of 4 is left unchanged and false is
    // returned.
    if (reached = reachedLimit(entry.count)) {
      entry.count++;
      entry.lastAccess = System.currentTimeMillis();
      // The listener gets the raw id, not the combined cache key.
      listener.load(id, party, c, entry.count, timeUnit);
    }

    return reached;
  }

  /**
   * Returns the id part of a key, without the time unit.
   * 
   * @param id
   *          A key built using {@link #buildKey(String, byte)}
   * @return The id part of the key
   */
  String baseKey(String id) {
    if (id == null) {
      return "";
    }

    int last;
    // The split is at the last '-', so "a-b-3" gives "a-b" and a key without any '-' is returned
    // whole.
    if ((last = id.lastIndexOf('-')) == -1) {
      return id;
    }

    return id.substring(0, last);
  }

  /**
   * Returns a breakdown of the cache contents. In each string array, following elements are present:
   *
   * <pre>
   * ID, Time Unit, Creat Time, Last Access, Count, Reached Limit, Key Value
   * </pre>
   *
   * @return The snapshot
   */
  public List<String[]> snapshot() {
    List<String[]> snapshots = new ArrayList<>();
    for (Enumeration<String> keys = entries.keys(); keys.hasMoreElements();) {
      String key = keys.nextElement();
      CacheEntry value = entries.get(key);

      // Columns follow the order given in the Javadoc; the last one is the full cache key, which
      // remove accepts.
      String[] item = new String[] { baseKey(key), levelOf(key), FileUtil2.formatTime(value.created), FileUtil2.formatTime(value.lastAccess),
          "" + value.count, "" + reachedLimit(value.count), key };
      snapshots.add(item);
    }

    return snapshots;
  }

  /**
   * Returns the number of sessions that exceeded the limit. This method returns immediately if there is no DataStore listening for the RateLimiter
   * events.
   * 
   * @return The number of capacity exceeded session
   */
  public int countExceeded() {
    if (listener == null) {
      return 0;
    }

    int count = 0;
    int max = listener.getCount();
    for (CacheEntry entry : entries.values()) {
      // Exceeded is strictly greater than the limit, unlike reachedLimit: with a limit of 5 a
      // count of 5 has reached it but is not counted here, while 6 is both.
      if (entry.count > max) {
        count++;
      }
    }

    return count;
  }

  /**
   * Returns the singleton instance of this class.
   * 
   * @return Instance of this class
   */
  public static HitTracker getInstance() {
    // Created on first use; later calls return the same object.
    if (instance == null) {
      instance = new HitTracker();
    }

    // Expiry only happens as a side effect of getInstance, so entries age out only while callers
    // keep asking for the instance.
    instance.cleanupIfDue();
    return instance;
  }

  /**
   * Returns the instance of the listener.
   * 
   * @return The listener
   */
  public DataStore getListener() {
    return listener;
  }

  /**
   * Returns the level description.
   * 
   * @param timeUnit
   *          The time unit
   * @return The human readable string describing the level
   */
  public String describeLevel(byte timeUnit) {
    // Values outside the five known units match no case and fall through to the empty result.
    switch (timeUnit) {
      case PERIOD_MINUTE:
        return StringDecoder.decode("");

      case PERIOD_HOUR:
        return StringDecoder.decode("");
      case PERIOD_DAY:
        return StringDecoder.decode("");
      case PERIOD_WEEK:
        return StringDecoder.decode("");
      case PERIOD_MONTH:
        return "";
    }

    return "";
  }

  /**
   * Returns a text dump of the cache, one entry per line.
   * 
   * @return A string dump of the cache
   */
  public String dump() {
    StringBuffer buffer = new StringBuffer();
    for (Enumeration<String> keys = entries.keys(); keys.hasMoreElements();) {
      String key = keys.nextElement();
      // Each line is the cache key followed by the entry's toString, which joins created time,
      // last access and count.
      buffer.append(key).append("").append(entries.get(key).toString()).append("\r\n");
    }
    return buffer.toString();
  }

  /**
   * Returns the level, such as {@link HitTracker#PERIOD_DAY}, extracted from the key.
   * 
   * <p>
   * See {@link HitTracker#buildKey(String, byte)}
   * 
   * @param id Id built using the {@link HitTracker#buildKey(String, byte)}
   * @return The description of the time unit it was built for
   */
  String levelOf(String id) {
    if (id == null) {
      return "";
    }

    int last;
    // A key with no '-' has no unit part, so it is described as the invalid unit -1 and gets the
    // default description.
    if ((last = id.lastIndexOf('-')) == -1) {
      return describeLevel((byte) -1);
    }

    // The text after the last '-' is parsed with -1 as the fallback and cast to byte, so a parsed
    // 258 would wrap to 2 and be described as an hour.
    byte num = (byte) FileUtil2.parseIntOrDefault(id.substring(last + 1), -1);
    return describeLevel(num);
  }

  /**
   * Clears the cache.
   */
  public void clear() {
    entries.clear();
  }

  /**
   * Records the request in the cache.
   * <p>
   * If the <code>listener</code> is not null, {@link DataStore#save(String, String, String, int, byte)} is called.
   * </p>
   * <p>
   * Returns the number of times <code>id</code> was seen for time unit <code>timeUnit</code>. Ids matched by the {@link HostFilterList} are not
   * counted and return 0.
   * </p>
   * 
   * @param id An ID associated w/ each request, User ID, Session ID etc.
   * @param party information
   * @param c comments
   * @param timeUnit A time unit. {@link HitTracker#PERIOD_MINUTE}, {@link HitTracker#PERIOD_HOUR}, {@link HitTracker#PERIOD_DAY},
   *        {@link HitTracker#PERIOD_WEEK}, {@link HitTracker#PERIOD_MONTH} etc.
   */
  private int record(String id, String party, String c, byte timeUnit) {
    // Ids matched by the host filter are never stored; the listener still hears about them, with a
    // count of 0.
    if (HostFilterList.getInstance().matchesHost(id)) {
      if (listener != null) {
        listener.save(id, party, c, 0, timeUnit);
      }

      return 0;
    }

    String key = buildKey(id, timeUnit);
    CacheEntry entry;
    // A first request creates the entry with count 0, which the increment below turns into 1.
    if ((entry = entries.get(key)) == null) {
      entry = new CacheEntry();
      entries.put(key, entry);
    }

    entry.lastAccess = System.currentTimeMillis();
    entry.count++;
    if (listener != null) {
      listener.save(id, party, c, entry.count, timeUnit);
    }

    return entry.count;
  }

  /**
   * Remove the given <code>id</code> from the cache.
   * 
   * @param id The cache key to remove
   */
  public void remove(String id) {
    // The argument must be a full cache key as buildKey makes it (the last column of snapshot); a
    // bare id matches nothing.
    if (id == null) {
      return;
    }

    entries.remove(id);
  }

  /**
   * Returns <code>true</code> if <code>count</code> has reached the maximum limit defined by the <code>listener</code>.
   * 
   * @param count Number of times a session was noted
   * @return Returns <code>true</code> if <code>count</code> has reached the maximum limit
   */
  private boolean reachedLimit(int count) {
    // Needs a non-null listener; every caller in this class checks for one before getting here.
    if (count < listener.getCount()) {
      return false;
    }

    return true;
  }

  /**
   * Builds and returns key for the given ID
   * 
   * @param id An ID associated w/ each request, User ID, Session ID etc.
   * @param timeUnit The time unit
   * @return The key
   */
  private String buildKey(String id, byte timeUnit) {
    // baseKey and levelOf take this key apart again at its last '-'.
    return id + "" + timeUnit;
  }

  /**
   * Starting at 0 makes the first getInstance call run a cleanup at once.
   */
  long lastCleanup = 0;

  /**
   * Cleans up expired cache entries every 10 minutes
   */
  private void cleanupIfDue() {
    // 10 * 60 * 1000 is 600,000 ms, so a cleanup runs at most once every ten minutes.
    if (lastCleanup + 10 * 60 * 1000 < System.currentTimeMillis()) {
      // The time is recorded before purging, so a purge that throws is logged and not attempted
      // again for another ten minutes.
      lastCleanup = System.currentTimeMillis();

      try {
        purgeExpired();
      } catch (Throwable e) {
        LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
      }
    }
  }

  /**
   * Cleans up expired cache entries
   */
  private void purgeExpired() {
    long timeToLive;
    Enumeration<String> eEntries = entries.keys();
    List<String> purgeQueue = new ArrayList<>();

    if (listener == null) {
      // Without a listener the lifetime in minutes comes from a system property with a built-in
      // default; a value that is not a number throws here and cleanupIfDue logs it.
      timeToLive = Integer.parseInt(System.getProperty(StringDecoder.decode(""),
          StringDecoder.decode("")));
    } else {
      timeToLive = listener.getSize();
    }

    while (eEntries.hasMoreElements()) {
      String key = eEntries.nextElement();
      CacheEntry entry = entries.get(key);
      // The lifetime is a long, so the multiplication cannot overflow; with 30 minutes, entries
      // not touched in the last 1,800,000 ms are dropped.
      if (entry.lastAccess < System.currentTimeMillis() - (timeToLive * 60 * 1000)) {
        purgeQueue.add(key);
      }
    }

    // Keys are collected first and removed only after the enumeration is done.
    for (String key : purgeQueue) {
      entries.remove(key);
    }
  }

  /**
   * Request counter of one cache key.
   */
  private class CacheEntry {
    int count = 0;
    long created = System.currentTimeMillis();
    /**
     * A new entry counts as accessed at the moment it was created.
     */
    long lastAccess = created;

    @Override
    public String toString() {
      return created + "" + lastAccess + "" + count;
    }
  }

  /**
   * Sets the reference to listener that will be notified when events occur.
   * 
   * @param l The listener to register
   */
  public void setListener(DataStore l) {
    // Passing null turns off limits and listener notifications; countExceeded then reports 0.
    listener = l;
  }

}
