/*
 * Orders strings by the integer written before a separator at their start.
 */
package com.velronia.commons.util.net;

import unnamed.StringDecoder;

import java.util.Comparator;

class RecordComparator
  implements Comparator<String>
{
  @Override
  public int compare( String first, String second) 
  {
    try
    {
      // Prefixes 10 and 3 give 7, so the first sorts after the second; a missing separator or a
      // prefix that is not a number makes the exception fall through to 0.
      return Integer.parseInt(first.substring(0, first.indexOf(StringDecoder.decode("")))) - Integer.parseInt( second.substring(0, second.indexOf(StringDecoder.decode(""))));
    } catch (Exception e) {
    }
    return 0;
  }
}
