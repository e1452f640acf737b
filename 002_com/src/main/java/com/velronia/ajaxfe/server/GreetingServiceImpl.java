/*
 * Serves the greeting RPC through a GWT remote service servlet.
 */
package com.velronia.ajaxfe.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.velronia.ajaxfe.client.GreetingService;

import unnamed.StringDecoder;

@SuppressWarnings("serial")
public class GreetingServiceImpl extends RemoteServiceServlet implements
    GreetingService {

  @Override
  public String greet(String input) {
    // The input is never read, so every call returns the same decoded string.
    return StringDecoder.decode("");
    
  }
}
