/*
 * Keeps a password and a last-set time for each user in a Hashtable keyed by lowercase name. The
 * table is filled from an XML file once, when the singleton is built, is changed by mapDrives, and
 * is written back by save only after a change. Saving runs from runCheck, which the HangMonitor
 * calls once prepareMappings has registered the instance as a probe. getFile takes the file path
 * from a system property.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.xml.XmlConfigDocument;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.watchdog.HangMonitor;
import com.velronia.watchdog.Probe;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * This class keeps track of the passwords of individual users
 * that go downstream. 
 * 
 * 
 */
public class MappedDriveManager extends XmlConfigDocument implements Probe {

    public static final String ENABLE_PROPERTY = "enable.downstream.password.manager";
    private static final String EMPTY = "";
    private static final String USERS_ELEMENT = "Users";
    private static final String USER_NAME_ELEMENT = "UserName";
    private static final String PASSWORD_ELEMENT = "Password";
    private static final String USER_ELEMENT = "User";
    private static final String ROOT_ELEMENT = "DownstreamUsers";
    
    /**
     * Set by mapDrives and cleared by save, which does nothing while this is false.
     */
    private boolean dirty;
    private static MappedDriveManager instance = null;
    private Hashtable<String, UserEntry> users;
    
    public static MappedDriveManager getInstance() {
        if(instance == null) instance = new MappedDriveManager();
        return instance;
    }
    
    /**
     * Deleting the file makes isEnabled false; the entries in memory remain, and a save after a
     * later change writes the file again.
     */
    public void disableMappings() {
        File file = getFile();
        file.delete();
    }
    
    private MappedDriveManager() {
        this.dirty = false;
        this.users = new Hashtable<String, UserEntry>(); 
        this.load();
    }
    
    public boolean isEnabled() {
        // Returns true only when the property equals the decoded expected value and the file
        // exists.
        String enable = System.getProperty(ENABLE_PROPERTY, StringDecoder.decode(""));
        if(enable.equals(StringDecoder.decode("")) && getFile().exists()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns false without touching the table when the file is missing or readConfigFile fails;
     * the table is cleared only after a successful read, so the file's contents replace it
     * completely.
     */
    private boolean load() {
        File file = getFile();
        if(!file.exists()) {
            return false;
        }
        boolean read = readConfigFile(file);
        if(!read) {
            return false;
        }
        users.clear();
        
        Node usersNode = goDeepAndGetElementNode(USERS_ELEMENT, 2);
        if(usersNode != null) {
            NodeList userNodes = usersNode.getChildNodes();
            for(int i = 0; i < userNodes.getLength(); i++) {
                Node node = userNodes.item(i);
                if(node.getNodeType() == Node.ELEMENT_NODE) {
                    UserEntry entry = new UserEntry();
                    StringBuffer timestamp = new StringBuffer(), userName = new StringBuffer();
                    // The timestamp is 0 when getAttributeValue returns false; otherwise
                    // Long.parseLong throws NumberFormatException on non-numeric text, which
                    // escapes both load and the constructor.
                    entry.timestamp = getAttributeValue(node, EMPTY, timestamp) ? Long.parseLong(timestamp.toString()) : 0;
                    entry.password = getEmbeddedNodeValue(node, PASSWORD_ELEMENT);
                    // User elements without a user name attribute are dropped.
                    if(getAttributeValue(node, USER_NAME_ELEMENT, userName)) {
                        users.put(userName.toString(), entry);
                    }
                }
            }
        }
        return true;
    }
    
    private boolean save() {
        if(!this.dirty) return true;
        
        // Builds a new document each time, so the file always mirrors the whole table rather than
        // patching the old one.
        document = createNewDocument();
        Node root = document.createElement(ROOT_ELEMENT);
        Node usersNode = document.createElement(USERS_ELEMENT);
        for(Enumeration<String> e = users.keys(); e.hasMoreElements();) {
            String userName = e.nextElement();
            UserEntry entry = users.get(userName);
            Element element = document.createElement(USER_ELEMENT);
            setAttributeValue(element, USER_NAME_ELEMENT, userName);
            addElementWithValue(element, PASSWORD_ELEMENT, entry.password);
            setAttributeValue(element, EMPTY, entry.timestamp + EMPTY);
            usersNode.appendChild(element);
        }
        root.appendChild(usersNode);
        document.appendChild(root);
        // dirty is reset whatever savePretty returns, and the method passes that result on.
        boolean wrote = savePretty(getFile());
        this.dirty = false;
        return wrote;
    }
    
    private File getFile() {
        String path = System.getProperty(StringDecoder.decode(""), 
            StringDecoder.decode(""));
        return new File(path);
    }

    public void mapDrives(String userName, String password) {
        if(userName == null) return;
        // Lowercasing here and in getPassword makes names case-insensitive, so "Alice" and "alice"
        // share one entry.
        userName = userName.toLowerCase();
        UserEntry entry = this.users.get(userName);
        if(entry == null) {
            entry = new UserEntry();
            this.users.put(userName, entry);
        } else {
            // A null password removes an existing user and returns at once; for a new user it is
            // stored as null with a fresh timestamp.
            if(password == null) {
                this.users.remove(userName);
                return;
            }
        }
        entry.timestamp = System.currentTimeMillis();
        entry.password = password;
        this.dirty = true;
    }
    
    public String getPassword(String userName) {
        if(userName == null) return null;
        userName = userName.toLowerCase();
        UserEntry entry = this.users.get(userName.toLowerCase());
        if(entry == null) return null;
        return entry.password;
    }
    
    @Override
    public void runCheck(boolean forceCheck) {
        // forceCheck is ignored, and each watchdog check writes any pending changes.
        save();
    }

    @Override
    public String getName() {
        return StringDecoder.decode("");
    }
    
    private boolean registered = false;
    
    public void prepareMappings() {
        // The flag stops the probe from being added to the HangMonitor more than once per
        // instance.
        if(registered) return;
        LoggingFW.log(20000, this, StringDecoder.decode(""));
        HangMonitor monitor = HangMonitor.getInstance();
        monitor.addProbe(this);
        registered = true;
    }

    private static class UserEntry {
        long timestamp;
        String password;
    }
    
}
