package com.velronia.sradef.util;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.HostFilterList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtils;
import com.velronia.sradef.web.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Maintains a map of users who recently attempted a login. Allows users to
 * design rules using which the user would be blocked from attempting a login
 * for the time.
 *
 */
public class LoginWatcher {
   private List<LoginAttempt> userAttempts, ipAttempts;
   private boolean enabled = false;
   private static LoginWatcher instance = null;
   private static final String LOG_TAG = "LoginWatcher";

   private static final String DISABLE_IP_BLOCKING_PROPERTY = "disable.ip.blocking.by.lw";

   private List<Action> watchers = new ArrayList<Action>();

   private LoginWatcher() {
      ipAttempts = new Vector<LoginAttempt>();
      userAttempts = new Vector<LoginAttempt>();
   }

   private void pruneUserAttempts() {
      final int DEFAULT_LOGIN_WATCHER_TIMEOUT_MINUTES = 10;
      int minutes = DEFAULT_LOGIN_WATCHER_TIMEOUT_MINUTES;
      LoginAttempt la;
      try {
         minutes = Integer.parseInt(System.getProperty(unnamed.M.B(""), unnamed.M.B("")));
      } catch (NumberFormatException nfe) {
         LoggingFW.log(40000, this,
               new StringBuilder(unnamed.M.B(""))
                     .append(System.getProperty(unnamed.M.B(""))).toString());
      }

      long threshold = System.currentTimeMillis() - minutes * 60l * 1000l;

      for (int i = userAttempts.size() - 1; i >= 0; i--) {
         la = userAttempts.get(i);
         if (la.firstSeen < threshold) {
            userAttempts.remove(i);
         }
      }
   }

   private void pruneIpAttempts() {
      final int DEFAULT_LOGIN_WATCHER_TIMEOUT_MINUTES = 10;
      int minutes = DEFAULT_LOGIN_WATCHER_TIMEOUT_MINUTES;
      LoginAttempt la;
      try {
         minutes = Integer.parseInt(System
               .getProperty(unnamed.M.B(""), unnamed.M.B("")));
      } catch (NumberFormatException nfe) {
         LoggingFW.log(40000, this,
               new StringBuilder(unnamed.M.B(""))
                     .append(System.getProperty(unnamed.M.B(""))).toString());
      }

      long threshold = System.currentTimeMillis() - minutes * 60l * 1000l;

      for (int i = ipAttempts.size() - 1; i >= 0; i--) {
         la = ipAttempts.get(i);
         if (la.firstSeen < threshold) {
            ipAttempts.remove(i);
         }
      }
   }

   public boolean isEnabled() {
      return enabled;
   }

   /**
    * Adds username to the watch list.
    *
    * @param username
    */
   public void recordAttempt(HttpServletRequest request, String username,
         String password, boolean success) {
      if (!success) {
         // Do not count legitimate users
         LoggingFW.log(10000, LOG_TAG, new StringBuilder(unnamed.M.B(""))
               .append(username).append(unnamed.M.B(""))
               .append(ClientAddressResolver.getClientIp(request)).toString());
         recordIpAttempt(ClientAddressResolver.getClientIp(request));
         recordUserAttempt(username);
      }

      // Go through watchers and let them know about the attempt

      // Send instructions related to the IP address
      LoginAttempt la = findIpAttempt(ClientAddressResolver
            .getClientIp(request));
      for (int i = 0; i < watchers.size(); i++) {
         int hits = 0;
         if (la != null) {
            hits = la.hits;
         }
         watchers.get(i).applyChange(request, username, password, success,
               hits, false);
      }

      // Send instructions related to the user
      // Do not filter out legitimate or failed logins, the Action in the list
      // may be relevant for either case
      if (isEnabled()) {
         la = findUserAttempt(username);
         for (int i = 0; i < watchers.size(); i++) {
            int hits = 0;
            if (la != null) {
               hits = la.hits;
            }
            watchers.get(i).applyChange(request, username, password, success,
                  hits, true);
         }
      }

      if (success) {
         // Now check whether this app block is currently being tracked and if
         // so, clear it from the list.
         if (com.velronia.commons.guard.RequestGuard.getInstance().forget(
               ClientAddressResolver.getClientIp(
               request))) {
            LoggingFW.log(20000, this, new StringBuilder(
                  unnamed.M.B("")).append(
                  ClientAddressResolver.getClientIp(request))
                  .append(unnamed.M.B("")).toString());
         }
      }
   }

   private void recordIpAttempt(String address) {
      if (System.getProperty(DISABLE_IP_BLOCKING_PROPERTY, "false").equals(
            unnamed.M.B(""))) {
         // Do not withhold a particular IP address from future logins.
         return;
      }
      // If the IP is a part of the list of hosts that can be accessed
      // unconditionally, do not block it
      if (HostFilterList.getInstance().matchesHost(address)) {
         return;
      }

      LoginAttempt la = null;
      // Do not check for enabled.
      if ((la = findIpAttempt(address)) == null) {
         la = new LoginAttempt(address);
         ipAttempts.add(la);
      }
      la.lastSeen = System.currentTimeMillis();
      la.hits++;
      LoggingFW.log(20000, this, new StringBuilder(String.valueOf(address))
            .append(unnamed.M.B("")).toString());
   }

   public static LoginWatcher getInstance() {
      if (instance == null) {
         instance = new LoginWatcher();
      }
      instance.pruneIpAttempts();
      instance.pruneUserAttempts();
      return instance;
   }

   /**
    * Adds the specified watcher to the list of recipients that are notified
    * whenever any user attempts a login.
    *
    * @param w Watcher
    */
   public void addWatcher(Action w) {
      watchers.add(w);
   }

   /**
    * Removes all actions that return a description that matches the
    * description of the specified action. Note that for this to work properly,
    * the Action objects should have a unique description.
    *
    * @param w the action to remove
    */
   public void removeWatcher(Action w) {
      for (int i = watchers.size() - 1; i >= 0; i--) {
         if (watchers.get(i).describe().equals(w.describe())) {
            watchers.remove(i);
         }
      }
   }

   /**
    * Removes the item from the list
    *
    * @param userName
    */
   public void removeUserAttempt(String userName) {
      for (int i = 0; i < userAttempts.size(); i++) {
         if (userAttempts.get(i).key.equalsIgnoreCase(userName)) {
            userAttempts.remove(i);
            break;
         }
      }
   }

   /**
    * Returns the LoginAttempt object associated with the username
    *
    * @param username
    */
   private LoginAttempt findUserAttempt(String username) {
      for (int i = 0; i < userAttempts.size(); i++) {
         if (userAttempts.get(i).key.equals(username)) {
            return userAttempts.get(i);
         }
      }
      return null;
   }

   /**
    * Clears all entries from the watch list.
    *
    * @return Number of entries that were deleted.
    */
   public int clearAll() {
      int size = ipAttempts.size() + userAttempts.size();
      ipAttempts.clear();
      userAttempts.clear();
      return size;
   }

   /**
    * Returns the LoginAttempt object associated with the IP address
    *
    * @param ip
    */
   private LoginAttempt findIpAttempt(String ip) {
      for (int i = 0; i < ipAttempts.size(); i++) {
         if (ipAttempts.get(i).key.equals(ip)) {
            return ipAttempts.get(i);
         }
      }
      return null;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   /**
    * Returns the details of all tracked user names.
    */
   public List<String[]> getUserAttemptList() {
      List<String[]> v = new ArrayList<String[]>();
      for (LoginAttempt a : userAttempts) {
         v.add(a.getDetails());
      }
      return v;
   }

   /**
    * Removes the item from the list
    *
    * @param ip
    */
   public void removeIpAttempt(String ip) {
      for (int i = 0; i < ipAttempts.size(); i++) {
         if (ipAttempts.get(i).key.equalsIgnoreCase(ip)) {
            ipAttempts.remove(i);
            break;
         }
      }
   }

   private void recordUserAttempt(String userName) {
      if (System.getProperty(DISABLE_IP_BLOCKING_PROPERTY, "false").equals(
            unnamed.M.B(""))) {
         return;
      }

      LoginAttempt la = null;
      if (!isEnabled()) {
         return;
      }
      if ((la = findUserAttempt(userName)) == null) {
         la = new LoginAttempt(userName);
         userAttempts.add(la);
      }
      la.lastSeen = System.currentTimeMillis();
      la.hits++;
      LoggingFW.log(20000, this, new StringBuilder(
            String.valueOf(userName)).append(unnamed.M.B("")).toString());
   }

   /**
    * Returns the details of all tracked IP addresses.
    */
   public List<String[]> getIpAttemptList() {
      List<String[]> v = new ArrayList<String[]>();
      for (LoginAttempt a : ipAttempts) {
         v.add(a.getDetails());
      }
      return v;
   }

   /**
    * Given that the username and password information correspond to a failed
    * login attempt, this method checks whether any watcher blocks another
    * login attempt.
    *
    * @param request
    * @param uname
    * @param passwd
    * @return true if a watcher blocks the attempt, false otherwise
    */
   public boolean checkAttempt(HttpServletRequest request, String uname,
         String passwd) {
      // Go through all the decision makers
      LoginAttempt la;
      boolean di;
      for (int i = 0; i < watchers.size(); i++) {
         if ((la = findIpAttempt(ClientAddressResolver.getClientIp(request))) != null) {
            if ((di = watchers.get(i).checkChange(request, uname, passwd,
                  la.hits, false))) {
               la.lastSeen = System.currentTimeMillis();
               la.hits++;
               return true;
            }
         }

         if ((la = findUserAttempt(uname)) != null) {
            if ((di = watchers.get(i).checkChange(request, uname, passwd,
                  la.hits, true))) {
               la.lastSeen = System.currentTimeMillis();
               la.hits++;
               return true;
            }
         }
      }

      // Defaulted to false
      return false;
   }

   /**
    * A tracked IP address or user name with its login attempt count.
    */
   private static class LoginAttempt {
      int hits;
      String key;
      long firstSeen, lastSeen;

      LoginAttempt(String key) {
         this.key = key;
         firstSeen = System.currentTimeMillis();
         lastSeen = System.currentTimeMillis();
         hits = 0;
      }

      public String[] getDetails() {
         String[] s = new String[4];
         s[0] = key;
         s[1] = FileUtils.formatDate(firstSeen);
         s[2] = FileUtils.formatDate(lastSeen);
         s[3] = hits + "";
         return s;
      }

      @Override
      public String toString() {
         return key;
      }
   }
}
