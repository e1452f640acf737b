/*
 * Prints one decoded message to standard output and then exits.
 */
package com.velronia.icap;

import unnamed.StringDecoder;

public class IcapDemo {

  public static void main(String[] args) {
    System.out.println(StringDecoder.decode(""));
  }
}
