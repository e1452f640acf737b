/*
 * Holds a record's key fields. Equality compares only identity, toString returns identity, and
 * getNames splits the '|'-separated names field into a list.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.FileUtil2;

import java.util.List;

public class RecordKey {
   String names;
   String key;
   long timestamp;
   String identity;
   int rank;
   int slot;

   @Override
   public String toString() {
      // Throws NullPointerException when identity is unset, since the constructor leaves every
      // field at its default.
      return this.identity.toString();
   }

   @Override
   public int hashCode() {
      return this.key.hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      if (obj instanceof RecordKey) {
         RecordKey another = (RecordKey)obj;
         return another.identity.equals(this.identity);
      } else {
         return false;
      }
   }

   List<String> getNames() {
      return FileUtil2.split(this.names, "|");
   }

   RecordKey() {
   }
}
