package com.velronia.icapclient.impl.parser;

import com.velronia.icapclient.dto.ICAPHeaderInformation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

/**
 * This class will parse the ICAP response
 * 
 */
public final class IcapResponseParser {

  //---[ Constants ]---------------------------------------------------------------------

  private static final Pattern statusLinePattern = Pattern.compile(StringDecoder.decode(""));
  private static final String xIcapStatuslineHeaderName = "X-ICAP-Statusline";
  
  //---[ Instance Methods ]--------------------------------------------------------------

  public ICAPHeaderInformation parseStatusLine(String sl) {

    ICAPHeaderInformation ret = new ICAPHeaderInformation();

    Matcher m;
    if (sl != null && !sl.trim().isEmpty()) {
      m = statusLinePattern.matcher(sl);
      if (m.matches()) {
        ret.setProtocol(m.group(1));
        ret.setVersion(m.group(2));
        ret.setStatus(Integer.parseInt(m.group(3)));
        ret.setMessage(m.group(4));
      }
    }

    return ret;
  }

  /**
   * This method will parse the headers. Lines without a header name are added to the
   * previous header.
   */
  public Map<String, List<String>> parseHeaders(List<String> headers) {

    Map<String, List<String>> ret = new LinkedHashMap<String, List<String>>();
    String headerName = xIcapStatuslineHeaderName;
    for (String h : headers) {
      String headerValue = h.substring(h.indexOf(':') + 1).trim();
      int colonIndex = h.indexOf(':');
      if (colonIndex > 0) {
        headerName = h.substring(0, colonIndex);
        headerValue = h.substring(colonIndex + 1).trim();
      }
      List<String> x = ret.get(headerName);
      if (x == null) {
        x = new ArrayList<String>();
        ret.put(headerName, x);
      }
      if (headerName.equalsIgnoreCase("Date")) {
        x.add(headerValue);
      } else if (headerName.equalsIgnoreCase("X-Infection-Found")) {
        addTokens(x, headerValue.split(StringDecoder.decode("")));
      } else if (headerName.equalsIgnoreCase("X-Violations-Found")) {
        addTokens(x, headerValue.split("\n"));
      } else {
        addTokens(x, headerValue.split(StringDecoder.decode("")));
      }
    }

    return ret;
  }

  /**
   * Adds the tokens to the output list
   * 
   * @param list The list that receives the tokens
   * @param tokens The tokens to be added
   */
  private void addTokens(List<String> list, String[] tokens) {
    int i = 0;
    for (String x: tokens) {
      list.add(tokens[i++].trim());
    }
  }

  //---[ Singleton ]---------------------------------------------------------------------

  /**
   * Package-private constructor; use getInstance() to obtain the instance
   */
  IcapResponseParser() {

  }

  /**
   * This will return the singleton of this object
   */
  public static IcapResponseParser getInstance() {
    return IcapResponseParserHolder.INSTANCE;
  }
}
