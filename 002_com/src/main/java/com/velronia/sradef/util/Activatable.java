/*
 * Lets an object report whether it is currently active.
 */
package com.velronia.sradef.util;

public interface Activatable {
   public boolean isActive();
}
