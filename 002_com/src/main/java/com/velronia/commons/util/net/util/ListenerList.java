/*
 * Keeps event listeners in a Vector. add, remove and getListeners are synchronized, and
 * getListeners enumerates a clone, so later changes don't affect an enumeration already returned.
 */
package com.velronia.commons.util.net.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Vector;

public class ListenerList implements Serializable {
   /**
    * Duplicates are allowed, and removeListener drops only the first matching entry.
    */
   private Vector __listeners;

   public synchronized void removeListener(EventListener listener) {
      this.__listeners.removeElement(listener);
   }

   public synchronized void addListener(EventListener listener) {
      this.__listeners.addElement(listener);
   }

   public synchronized Enumeration getListeners() {
      return ((Vector)this.__listeners.clone()).elements();
   }

   public int getListenerCount() {
      return this.__listeners.size();
   }

   public ListenerList() {
      this.__listeners = new Vector();
   }
}
