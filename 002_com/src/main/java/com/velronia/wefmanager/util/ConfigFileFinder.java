package com.velronia.wefmanager.util;

import com.velronia.commons.util.BackupFileManager;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FilenameFilter;

import unnamed.StringDecoder;

public class ConfigFileFinder extends BackupFileManager {

  @Override
  protected File getBaseDirectory() {
    return new File(StaticConfig.getInstance().getConfigFolder());
  }

  @Override
  protected FilenameFilter getFileFilter() {
    return new FilenameFilter() {
      public boolean accept(File dir, String name) {

        if (name.endsWith(StringDecoder.decode(""))) {
          return true;
        }
        if (name.endsWith(StringDecoder.decode(""))) {
          return true;
        }
        if (name.endsWith(StringDecoder.decode(""))) {
          return true;
        }
        if (name.endsWith(StringDecoder.decode(""))) {
          return true;
        }
        if (name.endsWith(StringDecoder.decode(""))) {
          return true;
        }
        return false;
      }
    };
  }
}
