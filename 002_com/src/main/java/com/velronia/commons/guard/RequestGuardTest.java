/*
 * Checks that the RequestGuard singleton reports a remote-list address as over its limit; setUp
 * sets a system property before each test.
 */
package com.velronia.commons.guard;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.net.DnsResolver;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class RequestGuardTest extends TestCase {
  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }
  
  public void testRemoteBlock() {
    String ip = StringDecoder.decode("");
    String remote = null;
    try {
      String key = DnsResolver.reverseAddress(ip) + StringDecoder.decode("");
      remote = DnsResolver.getInstance().lookupValue("", key);
      System.out.println(remote);
      // With report false no hit is counted; limits start at zero, so a TYPE_REMOTE_LIST entry's
      // initial hitCount of 1 already exceeds getLimit and returns true.
      boolean isLimited = RequestGuard.getInstance().checkLimit(StringDecoder.decode(""), false, RequestGuard.Entry.TYPE_REMOTE_LIST);
      assertTrue(isLimited);
      
    }catch (InvalidInputException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void setUp() throws Exception {
    String key = "block.torred.ip";
    System.setProperty(key, StringDecoder.decode(""));
    super.setUp();
  }


}
