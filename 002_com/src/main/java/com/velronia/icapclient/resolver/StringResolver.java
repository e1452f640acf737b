package com.velronia.icapclient.resolver;

/**
 * This interface is for translating internal names into a user readable string.
 * 
 *
 */
public interface StringResolver {

  /**
   * Resolves the given string
   *
   * @param string The string to be resolved
   * @return Resolved string if the given string can be resolves; null otherwise.
   */
  String resolve(String string);

}
