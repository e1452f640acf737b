package com.velronia.sradef.webdav;

import com.velronia.commons.util.FileBackedData;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Maintains a list of files that are to be ignored for access.
 * 
 */
public class IgnoredFiles extends FileBackedData {
    
    /** Log name */
    private static final String LOG_NAME = "IngoredFiles";

    /** Singleton instance */
    private static IgnoredFiles instance = null;
    
    /**
     * Singleton
     * @return instance
     */
    public static IgnoredFiles getInstance() {
        if (instance == null) {
            instance = new IgnoredFiles();
        }
        return instance;
    }
    
    /**
     * In the config directory
     */
    @Override
    protected File getFile() {
        return new File("config", StringDecoder.decode("")); 
    }

    /**
     * @return default data for the file
     */
    @Override
    protected String getDefaultData() {
        return StringDecoder.decode("")  
            + "\r\n"
            + StringDecoder.decode("");
    }
    
    /**
     * Constructor
     */
    public IgnoredFiles() {
        super(false, false, true);
    }


    /**
     * See super class
     */
    @Override
    protected String getFileDescription() {
        return StringDecoder.decode("");
    }


    /**
     * Over ride the method so that exclusion of the data happen. 
     */
    @Override
    public boolean containsValue(String val) {
        if (System.getProperty("hide.dot.files.in.access.log", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
            if (val != null && val.startsWith(StringDecoder.decode(""))) {
                LoggingFW.log(10000, "IngoredFiles", StringDecoder.decode("") + val);
                return false;
            }
        }
        return super.containsValue(val);
    }
    
}
