/*
 * Maps a business category string to one of the fixed category names, falling back to Other for
 * empty or unknown input.
 */
package com.velronia.sradef.util;

/**
 * Categorizes the businesses so that we can show them in a structured way.
 *
 */
public class BusinessCategory {
   public static final String OTHER = "Other",
         HANDYMAN = "Handyman", PLUMBER = "Plumber",
         CLEANING_SERVICE = "CleaningService",
         RESTAURANT = "Restaurant", DOCTOR = "Doctor";

   public static String normalize(String s) {
      if (s == null || s.length() == 0) {
         // Null or empty input is replaced here and returned by the final return below, so it
         // yields Other.
         s = OTHER;
      } else if (s.equals(DOCTOR)) {
         return unnamed.M.B("");
      } else if (s.equals(RESTAURANT)) {
         return RESTAURANT;
      } else if (s.equals(PLUMBER)) {
         return unnamed.M.B("");
      } else if (s.equals(HANDYMAN)) {
         return unnamed.M.B("");
      } else if (s.equals(CLEANING_SERVICE)) {
         return unnamed.M.B("");
      } else {
         return OTHER;
      }
      return s;
   }
}
