package com.velronia.wefmanager.client;

import java.io.File;

public class DataDirectory {

  private static DataDirectory instance = null;

  /**
   * The data directory, determined on first use.
   */
  private File dataDir = null;

  public File getDataDir() {

    if (dataDir != null) return dataDir;

    String directory = System.getProperty(unnamed.M.B(""), "");

    // An explicitly configured directory takes precedence
    String tmp = System.getProperty(unnamed.M.B(""), "");
    if (tmp != null && tmp.length() > 0) {
      dataDir = new File(tmp);
      return dataDir;
    }

    // Otherwise use the first candidate folder that exists
    File tmpFile = new File(directory, unnamed.M.B(""));
    if (tmpFile.exists()) {
      dataDir = tmpFile;
      return tmpFile;
    } else {
      tmpFile = new File(directory, "");
      if (tmpFile.exists()) {
        dataDir = tmpFile;
        return tmpFile;
      } else {
        tmpFile = new File(directory, unnamed.M.B(""));
        if (tmpFile.exists()) {
          dataDir = tmpFile;
          return tmpFile;
        }
      }
    }

    // If none of those exist, fall back to the directory named by the property
    tmpFile = new File(System.getProperty(unnamed.M.B(""), ""));
    dataDir = tmpFile;
    
    return tmpFile;
  }
 
  /**
   * Overrides the data directory. A null value is ignored.
   */
  public void setDataDir(File dataDir) {
    if (dataDir == null) return;
    this.dataDir = dataDir;
  }

  private DataDirectory() {
    super();
  }

  public static DataDirectory getInstance() {
    if (instance == null) {
      instance = new DataDirectory();
    }
    return instance;
  }

}
