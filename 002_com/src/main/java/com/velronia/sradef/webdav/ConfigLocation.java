package com.velronia.sradef.webdav;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Maintains information about the location of the configuration file
 * 
 */
public class ConfigLocation {

    /** Singleton */
    private static ConfigLocation instance = null;
    
    /** Location of the config file */
    private File configFile;
    
    /**
     * @return singleton instance of this class
     */
    public static ConfigLocation getInstance() {
        
        if (instance == null) {
            instance = new ConfigLocation();
        }
        return instance;
    }
    
    /**
     * @return location of the configuration file
     */
    public File getConfigFile() {
        return configFile;
    }

    /**
     * Class follows singleton pattern
     */
    private ConfigLocation() {
        super();
        configFile = new File("config", StringDecoder.decode("")); // initialize to default value
    }
    
    /**
     * 
     * @param configFile
     */
    public void setConfigFile(File configFile) {
        this.configFile = configFile;
    }
    
    /**
     * @return whether or not the config file exists
     */
    public boolean configFileExists() {
        return configFile.exists();
    }
}
