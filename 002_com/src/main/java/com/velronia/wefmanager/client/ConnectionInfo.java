/*
 * Mutable holder for a named connection's URL and port plus an enabled flag; the constructor sets
 * name, URL and port and starts the connection disabled, and each field can be changed afterwards
 * through its setter.
 */
package com.velronia.wefmanager.client;

public class ConnectionInfo {
  private String name;
  private boolean enabled;
  private String url;
  private int port;

  public void setUrl(String url) {
    this.url = url;
  }

  public ConnectionInfo(String name, String url, int port) {
    super();
    this.name = name;
    this.url = url;
    this.port = port;
    this.enabled = false;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getPort() {
    return port;
  }

  public String getName() {
    return name;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getUrl() {
    return url;
  }

}
