/*
 * Records which user viewed which page on which site and from which address, and stamps each entry
 * with the time addEntry appends it. The single instance registers itself with the task scheduler
 * when first built. Each scheduled run drops entries older than ten minutes unless told to
 * suspend. getEntriesFor reads the list, either whole or filtered by site name.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Keeps track of who is currently on the website.
 *
 */
public class WhoIsOnRegistry implements ScheduledTask {
   public static class WhoIsOnEntry {
      public String userName, page, site, ip;
      public long time;

      public String formattedTime() {
         return FileUtils.formatDate(time);
      }

      public String elapsed() {
         return FileUtils.formatDuration(System.currentTimeMillis()
               - this.time);
      }
   }

   private List<WhoIsOnEntry> entries = new  Vector<WhoIsOnEntry>(100);
   private static WhoIsOnRegistry instance = null;
   private static String LOCK_NAME = "mymutex";

   private WhoIsOnRegistry() {
      TaskScheduler.getInstance().addTask(this);
   }

   /**
    * ScheduledTask method that prunes expired entries unless suspended.
    */
   @Override
   public void runScheduledTask(boolean shallSuspend) {
      if (shallSuspend) {
         return;
      }
      pruneExpired();
   }

   public static WhoIsOnRegistry getInstance() {
      // Locking here keeps concurrent first calls from building and scheduling two registries.
      synchronized (LOCK_NAME) {
         if (instance == null) {
            instance = new WhoIsOnRegistry();
         }
         return instance;
      }
   }

   /**
    * Removes any entries that have expired.
    */
   private void pruneExpired() {
      // Remove entries that are older than 10 minutes.
      final long TEN_MINUTES = 10l * 60 * 1000;
      List<WhoIsOnEntry> temp = new Vector<WhoIsOnEntry>(300);
      // Only entries newer than the threshold survive: an entry 599,999 ms old is kept, while one
      // exactly 600,000 ms old is dropped.
      long threshold = System.currentTimeMillis() - TEN_MINUTES;

      for (int i = 0; i < entries.size(); i++) {
         if (entries.get(i).time > threshold) {
            temp.add(entries.get(i));
         }
      }
      // Clearing the old list also empties any list a caller got earlier from getEntriesFor with
      // no site name, since that call hands out this same list.
      entries.clear();
      entries = temp;
   }

   public List<WhoIsOnEntry> getEntriesFor(String siteName) {
      if (siteName == null || siteName.length() == 0) {
         // With no site name, the live list itself is returned rather than a copy.
         return entries;
      }
      List<WhoIsOnEntry> tmp = new ArrayList<WhoIsOnEntry>(50);
      for (int i = 0; i < entries.size(); i++) {
         if (entries.get(i).site.equals(siteName)) {
            tmp.add(entries.get(i));
         }
      }
      return tmp;
   }

   /**
    *
    * @param ip String
    * @param page String
    * @param userName String
    * @param siteName String
    * @return Number of users reported in the list.
    */
   public int addEntry(String ip, String page, String userName, String siteName) {
      WhoIsOnEntry e = new WhoIsOnEntry();
      e.ip = ip;
      e.page = page;
      e.userName = userName;
      e.site = siteName;
      e.time = System.currentTimeMillis();
      // Repeat visits by the same user add further entries, and the returned count includes them.
      entries.add(e);
      return entries.size();
   }

   @Override
   public String getScheduledTaskName() {
      return unnamed.M.B("");
   }
}
