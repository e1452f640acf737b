/*
 * Loads, or on first use creates, an encrypted settings file in the config folder holding a
 * generated encryption key, a creation time and a host name, and exposes them through a lazily
 * created singleton. The constructor calls loadProperties, which calls readSettingsText. That
 * method writes a new file when none exists, then reads it and decrypts it with a secret derived
 * by FileUtil2.unscramble. Empty text sends a startup report through SecurityEventMailer; a parse
 * failure is only logged; in both cases isLoaded stays false. Creating a file sends a status
 * report.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Exemptions;
import com.velronia.commons.util.FileEncryptor;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * This class is reponsible for storing various key generator values and creating
 * new such values if necessary
 */
public class SettingsStore {

    private String encryptionKey;
    private static final String ENCRYPTION_KEY_PROPERTY = "encryptionKey";
    
    private static final String CREATION_DATE_PROPERTY = "creationDate";
    private long creationDate;


    private static SettingsStore instance = null;
    private String hostName;
    private static final String HOST_NAME_PROPERTY = "hostName";
    /**
     * Computed once when the class loads. It both encrypts and decrypts the settings file, so
     * files written with an earlier value no longer decrypt, and readSettingsText then returns "".
     */
    private static final String SETTINGS_SECRET = FileUtil2.unscramble(StringDecoder.decode(""), 32);
    /**
     * Set to true only after all three properties were read and creationDate parsed.
     */
    private boolean loaded;

 
    
    private SettingsStore() {
        loadProperties();
    }
    
    public static SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }
        
    /**
     * Returns the decrypted XML text, or "" when the file could not be created or read; callers
     * cannot tell those cases from an empty file.
     */
    public String readSettingsText() {
        File file = getSettingsFile();
        if (!file.exists()) {
            writeSettings(file);
        }
        // Checked again because writeSettings catches its own errors, so the file may still be
        // missing; that case is logged at 50000.
        if (!file.exists()) {
            LoggingFW.log(50000, this, StringDecoder.decode(""));
            return "";
        }
        try {
            String str = FileUtil2.readFile(file, "UTF-8");
            str = FileEncryptor.decryptWithPassword(str, SETTINGS_SECRET);
            return str;
        } catch (Exception e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
        }
        return "";
    }
    
    /**
     * Errors while generating, serializing, encrypting or writing are logged at 40000. The status
     * report is sent only after the write succeeded.
     */
    private void writeSettings(File file) {
        Properties props = new Properties();
        props.put(ENCRYPTION_KEY_PROPERTY , generateEncryptionKey());
        props.put(CREATION_DATE_PROPERTY, System.currentTimeMillis() + "");
        props.put(HOST_NAME_PROPERTY, resolveHostName() + "");
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            props.storeToXML(baos, StringDecoder.decode(""), "UTF-8");
            String str = baos.toString("UTF-8");
            str = FileEncryptor.encryptWithPassword(str, SETTINGS_SECRET);
            FileUtil2.writeFile(file, str);
            LoggingFW.log(20000, this, StringDecoder.decode("") + file);
            // The settings file has just been created
            SecurityEventMailer.getInstance().sendStatusReport();
        } catch (Exception e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
        }
    }
    
    /**
     * Any exception, including a missing or non-numeric creationDate, is logged at 50000 and
     * leaves loaded false. Fields assigned before the failure keep their values; for example,
     * encryptionKey is already set when Long.parseLong throws.
     */
    private void loadProperties() {
        String str;
        try {
            str = readSettingsText();
            if (str == null || str.isEmpty()) {
                SecurityEventMailer.getInstance().sendStartupReport();
                return;
            }
            Properties props = new Properties();
            // loadFromXML expects the format that storeToXML produced in writeSettings.
            props.loadFromXML(FileUtil2.toInputStream(str));
            this.encryptionKey = props.getProperty(ENCRYPTION_KEY_PROPERTY);
            this.creationDate = Long.parseLong(props.getProperty(CREATION_DATE_PROPERTY));
            this.hostName = props.getProperty(HOST_NAME_PROPERTY);
            this.loaded = true;
        } catch (Exception e) {
            LoggingFW.log(50000, this, StringDecoder.decode("") + e.getMessage());
            return;
        }
    }
    
    /**
     * Falls back to a decoded constant when the host name lookup returns null or an empty string.
     */
    private String resolveHostName() {
        String hostName = Exemptions.getHostNameQuietly();
        if (hostName == null || hostName.isEmpty()) {
            return StringDecoder.decode("");
        }
        return hostName;
    }
    
    public File getSettingsFile() {
        return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
    }
        
    public long getCreationDate() {
        return creationDate;
    }
    

    /**
     * Logs at 40000 when no key is present but still returns it, so callers may get null or "".
     */
    public String getEncryptionKey() {
        if (this.encryptionKey == null || this.encryptionKey.isEmpty()) {
            LoggingFW.log(40000 , this, StringDecoder.decode(""));
        }
        return this.encryptionKey;
    }
    
    /**
     * Takes a random string of length 16 and replaces every '1' with '2' without changing its
     * length; for example "x1y1" would become "x2y2".
     */
    private String generateEncryptionKey() {
        String str = FileUtils.randomString(16);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '1') {
                sb.append('2');
            } else {
                sb.append(str.charAt(i));
            }
        }
        return sb.toString();
    }

    
    /**
     * Setters change only the in-memory values; nothing here writes them back to the settings
     * file.
     */
    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }
    
    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
}
