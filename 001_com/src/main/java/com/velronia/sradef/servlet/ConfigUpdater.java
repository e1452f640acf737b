/*
 * Applies a new version number to a stored setting and to configuration files by regex
 * replacement, one step per target. applyVersion runs the steps in a fixed order: first the
 * setting, then the web configuration text, then two more files. Each step catches its own I/O
 * errors and returns a flag, so a failed step is logged and the next one still runs.
 */
package com.velronia.sradef.servlet;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Applies a new version number to the settings and to several configuration
 * files.
 */
public class ConfigUpdater {
    
    /**
     * @param newVersion that will be substituted in the settings and the
     * configuration files.
     */
    public boolean applyVersion(int newVersion) {
        // A false result here is only logged, and the later file updates still happen.
        if (!updateSettingsVersion(newVersion)) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
        }
        if (!updateWebXml(newVersion)) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
        }
        // Each of these calls logs its own missing-file or I/O failure.
        this.replaceVersionInFile(StringDecoder.decode(""), newVersion);
        this.replaceVersionInFile(StringDecoder.decode(""), newVersion);
        
        return true;
    }

    /**
     * Replaces the version pattern with version in fileName.
     */
    private boolean replaceVersionInFile(String fileName, int version) {
        try {
            
            File f = new File(fileName);
            // A missing file is reported and skipped rather than created.
            if (!f.exists()) {
                LoggingFW.log(20000, this, StringDecoder.decode("") + 
                        fileName + StringDecoder.decode(""));
                return false;
            }   
            
            byte[] ab = FileUtil2.readBytes(f);
            // Decodes the bytes with the platform default charset, and writeText then saves the
            // whole replaced text over the same file.
            String text = new String( ab );
            // replaceAll treats the pattern as a regular expression, and the replacement is built
            // by concatenation: version 12 puts "12" between the two decoded pieces.
            text = text.replaceAll(StringDecoder.decode(""), StringDecoder.decode("") + 
                    version + StringDecoder.decode(""));
            FileUtil2.writeText( f, text );
        } catch (FileNotFoundException ex) {
            LoggingFW.log(30000, this, StringDecoder.decode(""));
            return false;
        } catch (IOException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
            return false;
        } 
        return true;
    }
    
    /**
     * Replaces the version in the stored setting and saves the settings.
     */
    private boolean updateSettingsVersion(int newVersion) {
        String currentVersion = AppConfig.getInstance().getStringValue(StringDecoder.decode(""));
        String newValue = currentVersion.replaceAll(StringDecoder.decode(""), StringDecoder.decode("") +
                newVersion + StringDecoder.decode(""));
        LoggingFW.log(20000, this, StringDecoder.decode("") + newValue);
        
        try {
            AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), newValue);
        } catch (InvalidInputException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
        }
        return AppConfig.getInstance().saveConfig();
    }
    
    /**
     * Reads the web configuration text, writes a copy if the first target file
     * is missing, and writes the text with the version replaced.
     */
    private boolean updateWebXml(int newVersion) {
        try {
            String s1 = FileUtil2.readFileText(StringDecoder.decode(""));
            
            File f = new File(StringDecoder.decode(""));
            // This copy is written before the replacement, so it keeps the unmodified text and is
            // created only when the file is absent.
            if (!f.exists()) {
                FileUtil2.writeText(f, s1);
            }
            
            s1 = s1.replaceAll(StringDecoder.decode(""), 
                    StringDecoder.decode("") + newVersion);
            // The replaced text goes to a separately built path, not back through the f used in
            // the existence check.
            f = new File(StringDecoder.decode(""));
            FileUtil2.writeText(f, s1);
        } catch (FileNotFoundException ex) {
            LoggingFW.log(30000, this, StringDecoder.decode(""));
            return false;
        } catch (IOException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
            return false;
        }
        return true;
    }
}
