package com.velronia.icapclient.resolver;

import com.velronia.commons.util.HtmlExtractor;

import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This resolver extracts text from the given HTML string and returns the first value
 * found, or null if nothing is found.
 * 
 *
 */
public class FirstTokenResolver implements StringResolver {

  @Override
  public String resolve(String string) {

    if (string == null) {
      return null;
    }

    HtmlExtractor hx = new HtmlExtractor(string);

    List<String> ret = hx.collectTextByAttr(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));

    Iterator<String> iter = ret.iterator();
    if (iter.hasNext()) {
      return iter.next();
    }

    return null;
  }

}
