package com.velronia.wefmanager.client;

/**
 * Simple value object representing a folder. The text displayed to the 
 * user may differ from the folder's name.
 */
public class FolderOption {

  private String name;
  private boolean enabled;
  private boolean active;
  
  public final static String HOME_FOLDER_LABEL = "Home Folder";

  public FolderOption() {
  }
  
  public void setName(String name) {
    this.name = name;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  /**
   * Returns the text to display for the given folder name.
   */
  public static String displayName(String value) {

    // SYNAMAN_USER_HOME is displayed as the home folder label.
    String ret = value;
    if (value != null && value.equals("SYNAMAN_USER_HOME")) ret = HOME_FOLDER_LABEL;

    return ret;
  }
  
  public String getName() {
    return name;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public String toString() {
    return displayName(name);
  }

}
