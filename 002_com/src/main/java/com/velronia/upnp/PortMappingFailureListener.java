/*
 * Extends Cling's PortMappingListener for one or several port mappings, and writes each failure
 * message it reports to LoggingFW at level 20000 under LOG_TAG, after a decoded prefix.
 */
package com.velronia.upnp;

import com.velronia.commons.util.logging.LoggingFW;

import org.teleal.cling.support.igd.PortMappingListener;
import org.teleal.cling.support.model.PortMapping;

import unnamed.StringDecoder;

public class PortMappingFailureListener extends PortMappingListener {

  private static final String LOG_TAG = "";

  public PortMappingFailureListener(PortMapping[] mappings) {
    super(mappings);
  }

  public PortMappingFailureListener(PortMapping mapping) {
    super(mapping);
  }

  @Override
  protected void handleFailureMessage(String failureMessage) {
    LoggingFW.log(20000, LOG_TAG,  StringDecoder.decode("") + failureMessage);
  }
}
