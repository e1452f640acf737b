package com.velronia.sradef.webdav;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Used for maintaining configuration files for SRADEF
 *
 */
public class ServerSettings {
    
    /** Configuration file */
    private File  configFile;
    
    /** Data file */
    private File  dataFile;
    
    /** Version of the server */
    private String version;
    
    /** Default text to be used in the configuration content */
    private static final Object defaultText = "";
    
    /** Singleton instance */
    private static ServerSettings instance = null;
    
    /**
     * Singleton
     * @return instance
     */
    public static ServerSettings getInstance() {
        if (instance == null) {
            instance = new ServerSettings();
        }
        return instance;
    }

    /**
     * Singleton
     */
    private ServerSettings() {
        super();
    }
    
    /**
     * To hold version
     * @param val
     */
    public void setVersion(String val) {
        version = val;
    }
    
    /**
     * Remember the files and create them with default content if either is missing
     * @param f1
     * @param f1Default
     * @param f2
     * @param f2Default
     */
    public void loadFiles(File f1, String f1Default, File f2, String f2Default) {
        configFile = f1;
        dataFile = f2;
        if (configFile.exists() && dataFile.exists()) {
            return;
        }
        
        try {
            f1Default = FileUtil2.fetchUrl(f1Default, 5000);
            FileUtil2.writeFile(f1, f1Default); 
            f2Default = FileUtil2.fetchUrl(f2Default, 5000);
            FileUtil2.writeFile(f2, f2Default);

        } catch (VelroniaException ex) {
            LoggingFW.log(40000, this,  StringDecoder.decode("") + ex.getMessage());
            return;
        } catch (Throwable th) {
            LoggingFW.log(40000, this,  StringDecoder.decode("") + th.getMessage());
            return;
        }
    }
    
    /**
     * Return version
     * @return version
     */
    public String getVersion() {
        if (version == null) {
            return StringDecoder.decode("") + VersionManager.getInstance().getFullVersion();
        }
        return version;
    }
    
    /**
     * Return contents of data file
     * 
     * @return contents of data file
     */
    public String readDataFile() {

        if (dataFile == null || !dataFile.exists()) {
            return "";
        }
        try {
            return FileUtil2.readFileToString(dataFile);
        } catch (IOException e) {
            LoggingFW.log(40000, this,  StringDecoder.decode("") + e.getMessage());
        }
        return "";
    }
   
    /**
     * Return content of the configuration file 
     * 
     * @return content of the configuration file 
     */
    public String readConfigFile() {

        if (configFile != null && configFile.exists()) {
            try {
                return FileUtil2.readFileToString(configFile);
            } catch (IOException e) {
                LoggingFW.log(40000, this,  StringDecoder.decode("") + e.getMessage());
            }
        }
        
        // Read from memory
        StringBuffer sb = new StringBuffer();
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(defaultText);
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        
        return sb.toString();
    }
    
}
