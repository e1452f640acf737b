package com.velronia.wefmanager.util;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

public class FolderPaths {

   public static final int FOLDER_TYPE_3 = 3;
   public static final int FOLDER_TYPE_2 = 2;
   public static final int FOLDER_TYPE_1 = 1;
   
   private static FolderPaths instance = null;
   
   /**
    * @param folderType one of the FOLDER_TYPE_ constants
    * @return the configured path, or an empty string for an unknown type
    */
   public String getFolderPath(int folderType) {
      
      if (folderType == FOLDER_TYPE_1) {
         return AppConfig.getInstance().getStringValue(unnamed.M.B(""), StaticConfig.getInstance().getDataFolder() + unnamed.M.B(""));
      }
      else if (folderType == 2) {
         return AppConfig.getInstance().getStringValue(unnamed.M.B(""), StaticConfig.getInstance().getDataFolder() + unnamed.M.B(""));
      }
      else if (folderType == 3) {
         return AppConfig.getInstance().getStringValue("", StaticConfig.getInstance().getDataFolder() + unnamed.M.B(""));
      }
      return "";
   }

   /**
    * @param folderType one of the FOLDER_TYPE_ constants
    * @return the folder, created if missing, or null for an empty path
    */
   public File getOrCreateFolder(int folderType) {

      String path = getFolderPath(folderType);
      if (path.length() > 0) {
         File folder = new File(path);
         if (!folder.exists()) {
            folder.mkdirs();
         }
         return folder;
      }
      return null;
   }
   
   public static FolderPaths getInstance() {
      if (instance == null) {
         instance = new FolderPaths();
      }
      return instance;
   }

   private FolderPaths() {}
}
