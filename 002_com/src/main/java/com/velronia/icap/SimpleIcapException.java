package com.velronia.icap;

/**
 * A custom exception class
 *
 */
public class SimpleIcapException extends Exception {

  public SimpleIcapException(String message) {
    super(message);
  }
}
