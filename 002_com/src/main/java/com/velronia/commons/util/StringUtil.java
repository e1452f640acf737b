package com.velronia.commons.util;

import com.net.escape.Escaper;

import unnamed.StringDecoder;

/**
 * Simple checks and conversions for identifier strings.
 */
public class StringUtil {
  /**
   * Returns false if the string is null or contains a punctuation character from one of these ASCII ranges:
   * 
   * 33 - 37
   * 40 - 47
   * 58 - 62
   * 91 - 94
   * 123 - 126
   */
  public boolean isSimpleWord(String id) {
    if (id == null) {
      return false;
    }

    char[] chs = id.toCharArray();
    for (char ch : chs) {
      // In printable range
      if ((ch >= 33 && ch <= 37) || (ch >= 40 && ch <= 47) || (ch >= 58 && ch <= 62) || (ch >= 91 && ch <= 94) || (ch >= 123 && ch <= 126)) {
        return false;
      }
    }
    return true;
  }

  public String escape(String v) {
    if (v == null) {
      return null;
    }
    return Escaper.escapeHtml(v);
  }

  /**
   * Evaluates whether a string contains either of two known separators.
   * 
   * @param uid string to check, may be null
   * @return true if a separator is found
   */
  public boolean containsSeparator(String uid) {
    if (uid == null) {
      return false;
    }
    if (uid.indexOf(StringDecoder.decode("")) >= 0 || uid.indexOf(StringDecoder.decode("")) >= 0) {//$NON-NLS-1$//$NON-NLS-2$
      return true;
    }
    return false;
  }
}
