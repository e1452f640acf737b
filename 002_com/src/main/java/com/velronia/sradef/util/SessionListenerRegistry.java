package com.velronia.sradef.util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSessionListener;

/**
 * Holds a list of HttpSessionListener that need to be notified whenever a new
 * session is created or destroyed.
 *
 */
public class SessionListenerRegistry {
   private List<HttpSessionListener> sessionListeners = new ArrayList<HttpSessionListener>();
   private static SessionListenerRegistry instance = null;

   private SessionListenerRegistry() {
   }

   public void addListener(HttpSessionListener sl) {
      sessionListeners.add(sl);
   }
   public void removeListener(HttpSessionListener sl) {
      sessionListeners.remove(sl);
   }

   public static SessionListenerRegistry getInstance() {
      if (instance == null) {
         instance = new SessionListenerRegistry();
      }
      return instance;
   }

   public List<HttpSessionListener> getListeners() {
      return sessionListeners;
   }
}
