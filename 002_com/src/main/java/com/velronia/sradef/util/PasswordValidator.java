package com.velronia.sradef.util;

import com.velronia.sradef.config.AppConfig;

public class PasswordValidator {
   /**
    * Bit mask setting. Specify this bit to indicate that at least one
    * uppercase letter shall appear in the string.
    */
   static final int REQUIRE_UPPERCASE = 1;

   /**
    * Bit mask setting. Specify this bit to indicate that at least one
    * digit shall appear in the string.
    */
   static final int REQUIRE_DIGIT = 4;

   /**
    * Bit mask setting. Specify this bit to indicate that at least one
    * lowercase letter shall appear in the string.
    */
   static final int REQUIRE_LOWERCASE = 2;
   /**
    * Bit mask setting. Specify this bit to indicate that the string should be
    * at least 12 characters long.
    */
   static final int MIN_LENGTH_12 = 32;

   /**
    * Bit mask setting. Specify this bit to indicate that the string should be
    * at least 8 characters long.
    */
   static final int MIN_LENGTH_8 = 16;

   /**
    * Bit mask setting. Specify this bit to indicate that the string must match
    * the configured pattern.
    */
   static final int REQUIRE_PATTERN = 8;

   /**
    * Pre applied logical ORing of the following settings:
    * <ol>
    * <li>at least 12 characters</li>
    * <li>matches the pattern</li>
    * <li>at least one lowercase</li>
    * <li>at least one uppercase</li>
    * <li>at least one number</li>
    * </ol>
    */
   public static final int STRONG_RULES = MIN_LENGTH_12 | REQUIRE_PATTERN
         | REQUIRE_LOWERCASE | REQUIRE_UPPERCASE | REQUIRE_DIGIT;

   /**
    * Default settings to perform some basic validation. These criteria
    * include: (a) Minimum 8 characters, (b) One uppercase, (c) one lowercase,
    * (d) one number, (e) matches the pattern.
    */
   public static final int DEFAULT_RULES = MIN_LENGTH_8 | REQUIRE_PATTERN
         | REQUIRE_LOWERCASE | REQUIRE_UPPERCASE | REQUIRE_DIGIT;

   public PasswordValidator() {
   }

   private boolean containsDigit(String s) {
      for (char ch : s.toCharArray()) {
         if (Character.isDigit(ch)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Validates the string against the rules set in the application
    * configuration.
    *
    * @param password
    *           The String to validate.
    * @return null if the String meets the configured rules, or, an error
    *         message if any of the attributes is not satisfied.
    */
   public String validate(String password) {
      int rules = AppConfig.getInstance().getIntValue(
            unnamed.M.B(""), 0);
      return validate(password, rules);
   }

   /**
    * Validates the string.
    *
    * @param password
    *           The String to validate.
    * @param rules
    *           logically ORed together constants <code>MIN_LENGTH_12,
    * REQUIRE_UPPERCASE...</code> to specify the rules.
    * @return null if the String meets all of the specified rules, or, an error
    *         message if any of the attributes is not satisfied.
    */
   public String validate(String password, int rules) {
      if ((rules & MIN_LENGTH_12) == MIN_LENGTH_12) {
         if (password == null || password.length() < 12) {
            return unnamed.M.B("");
         }
      }
      if ((rules & MIN_LENGTH_8) == MIN_LENGTH_8) {
         if (password == null || password.length() < 8) {
            return unnamed.M.B("");
         }
      }
      if ((rules & REQUIRE_UPPERCASE) == REQUIRE_UPPERCASE) {
         if (!containsUppercase(password)) {
            return unnamed.M.B("");
         }
      }
      if ((rules & REQUIRE_LOWERCASE) == REQUIRE_LOWERCASE) {
         if (!containsLowercase(password)) {
            return unnamed.M.B("");
         }
      }
      if ((rules & REQUIRE_DIGIT) == REQUIRE_DIGIT) {
         if (!containsDigit(password)) {
            return unnamed.M.B("");
         }
      }
      if ((rules & REQUIRE_PATTERN) == REQUIRE_PATTERN) {
         if (!com.velronia.commons.util.regex.RegexUtils.containsMatch(password,
               unnamed.M.B(""))) {
            return unnamed.M.B("");
         }
      }
      return null;
   }

   /**
    * Check if specified string contains at least one uppercase letter.
    *
    * @param s
    */
   private boolean containsUppercase(String s) {
      for (char ch : s.toCharArray()) {
         if (Character.isLetter(ch)) {
            if (Character.isUpperCase(ch)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Check if specified string contains at least one lowercase letter.
    *
    * @param s
    */
   private boolean containsLowercase(String s) {
      for (char ch : s.toCharArray()) {
         if (Character.isLetter(ch)) {
            if (Character.isLowerCase(ch)) {
               return true;
            }
         }
      }
      return false;
   }
}
