/*
 * Holds the administrator records in a list that is loaded from an XML file when the singleton is
 * built and written back as a whole on commit. Lookups match names case-insensitively through
 * findAdmin. configure, removeAdmin and setPassword change the list, but only setPassword commits
 * by itself. requestToken checks the name, the password and the allowed-IP patterns in that order,
 * and getUserStatus asks TwoFactorAuthManager for the two-factor state.
 */
package com.velronia.commons.security;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.tfa.TwoFactorAuthManager;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.xml.XmlConfigDocument;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * This class maintains users that can perform admin tasks.
 * 
 * 
 */
public class TicketQueue extends XmlConfigDocument {

    private static final String EMPTY = "";
    private static final String ADMIN_LOGINS_ELEMENT = "adminLogins";
    private static final String ADMIN_ELEMENT = "admin";
    private static final String ADMINS_ELEMENT = "admins";
    private static final String UID_ATTR = "uid";
    private static final String ROLE_ATTR = "role";
    private static final String LEVEL_ATTR = "level";
    private static final String ALLOWED_IPS_ATTR = "allowedIPs";
    
    private static TicketQueue instance = null;
    /**
     * Kept in file order; getAdminIds returns a sorted copy of the identities.
     */
    private List<RecordKey> admins;
    /**
     * Static, so setConfigFile changes the file for every later load, reload and commit; nothing
     * is reloaded until reload is called.
     */
    private static File configFile = new File("config", StringDecoder.decode(""));
    
    private TicketQueue() { 
        this.admins = new ArrayList<RecordKey>();
        load();
    }
    
    public void reload() {
        // The list is cleared before loading, so a missing or unreadable file leaves it empty.
        this.admins.clear();
        load();
    }

    /**
     * Singleton instantiator
     * @return
     */
    public static TicketQueue getInstance() {
        if(instance == null) {
            instance = new TicketQueue();
        }
        return instance;
    }

    /**
     * Counts and returns the number of administrators
     * @return
     */
    public int getCapacity() {
        File file = configFile;
        if(!file.exists()) {
            // -1 means the file is missing, even when configure has added admins in memory that
            // are not yet committed.
            return -1;
        }
        return admins.size();
    }
    
    /**
     * Loads admin information from disk. Returns false if the file is
     * missing or cannot be read
     * @return
     */
    private boolean load() {
        // Adds to admins without clearing it; the constructor starts from an empty list and reload
        // clears it first, so records are not duplicated.
        File file = configFile;
        if(!file.exists()) {
            return false;
        }
        try {
            InputStream is = new FileInputStream(file);
            
            // When readConfig returns false, the stream is closed and the list is left unchanged.
            boolean read = readConfig(is);
            if(!read) {
                LoggingFW.log(40000, this, StringDecoder.decode(""));
                is.close();
                return false;
            }
            
            Node root = goDeepAndGetElementNode(ADMINS_ELEMENT, 2);
            if(root != null) {
                NodeList nl = root.getChildNodes();
                for(int i = 0; i < nl.getLength(); i++) {
                    Node item = nl.item(i);
                    if(item.getNodeType() == Node.ELEMENT_NODE) {
                        RecordKey admin = new RecordKey();
                        // Missing attributes fall back to defaults: identity and names to empty
                        // text, rank and slot to 0.
                        admin.identity = getStringAttribute(item, UID_ATTR, EMPTY);
                        admin.rank = getIntAttribute(item, ROLE_ATTR, 0);
                        admin.slot = getIntAttribute(item, LEVEL_ATTR, 0);
                        admin.key = getEmbeddedNodeValue(item, EMPTY);
                        admin.names = getStringAttribute(item, ALLOWED_IPS_ATTR, EMPTY);
                        admins.add(admin);
                    }
                }
            }
            is.close();
            
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Saves admin information present in memory to disk
     * @return
     */
    public boolean commit() {
        File file = configFile;
        
        // Always rebuilds and writes the full document; there is no change flag, so each call
        // rewrites the file.
        document = createNewDocument();
        
        
        // The admins element sits under this root and is the same element that load looks up.
        Element root = document.createElement(ADMIN_LOGINS_ELEMENT);
        document.appendChild(root);
        
        Element adminsElement = document.createElement(ADMINS_ELEMENT);
        for(RecordKey admin : admins) {
            Element element = document.createElement(ADMIN_ELEMENT);
            setAttributeValue(element, UID_ATTR, admin.identity);
            setAttributeValue(element, ROLE_ATTR, admin.rank + EMPTY);
            setAttributeValue(element, LEVEL_ATTR, admin.slot + EMPTY);
            addElementWithValue(element, EMPTY, admin.key);
            setAttributeValue(element, ALLOWED_IPS_ATTR, admin.names);
            adminsElement.appendChild(element);
        }
        root.appendChild(adminsElement);

        // Returns the result of savePretty; the in-memory list is kept either way.
        return savePretty(file);
    }
    
    /**
     * Removes the administrator with the specified name
     * @param name
     * @return true if the administrator was found and removed, false otherwise
     */
    public boolean removeAdmin(String name) {
        // Only the first case-insensitive match is removed, and returning inside the loop means
        // iteration stops after the removal. The change stays in memory until commit.
        for(RecordKey entry : admins) {
            if(entry.identity.equalsIgnoreCase(name)) {
                return admins.remove(entry);
            }
        }
        return false;
    }

    private static final String ADMIN_NAME = "admin";
    
    /**
     * Adds the administrator if necessary or replaces if an administrator
     * with the same user name already exists.
     * @param name
     * @param password
     * @param role
     * @param level
     * @param allowedIPs
     * @return true if a new administrator was added, false if an existing
     * administrator was found and updated with new information
     * @throws InvalidInputException
     */
    public boolean configure(String name, String password, int role, int level, String allowedIPs) throws InvalidInputException {
        // Adding needs a non-empty name and password, or InvalidInputException is thrown. Updating
        // keeps the old key when the new password is null or empty but always overwrites rank,
        // slot and names. Neither branch commits.
        RecordKey entry = findAdmin(name);
        if(entry == null) {
        	if(name == null || name.isEmpty()) {
        		throw new InvalidInputException(StringDecoder.decode(""));
        	}
        	if(password == null || password.isEmpty()) {
        		throw new InvalidInputException(StringDecoder.decode(""));
        	}
            entry = new RecordKey();
            entry.identity = name;
            entry.key = password;
            entry.slot = level;
            entry.rank = role;
            // A new record stores null allowed IPs as empty text, while an update stores the value
            // as given, null included.
            entry.names = allowedIPs == null ? EMPTY : allowedIPs;
            admins.add(entry);
            return true;
        } else {
        	if(password != null && password.length() > 0) {
        		entry.key = password;
        	}
        	entry.rank = role;
        	entry.slot = level;
        	entry.names = allowedIPs;
        	return false;
        }
    }
    
    
    /**
     * Returns the password for the specified user. If no password entry
     * was found, it will return an empty string
     * @param name
     * @return
     */
    public String getPassword(String name) {
        // Unknown names, null included, give an empty string rather than null.
        RecordKey entry = findAdmin(name);
        if(entry != null) {
            return entry.key;
        }
        return EMPTY;
    }
    
    /**
     * Changes the password for the specified administrator
     * @param name
     * @param password
     */
    public void setPassword(String name, String password) {
        RecordKey entry = findAdmin(name);
        // Unlike configure, this commits at once; an unknown name changes nothing and writes
        // nothing.
        if(entry != null) {
            entry.key = password;
            commit();
        }
    }
    
    /**
     * Returns a sorted list of administrator user names
     * @return
     */
    public List<String> getAdminIds() {
    	List<String> adminIds = new ArrayList<String>();
    	for(RecordKey entry : admins) {
    		adminIds.add(entry.identity);
    	}
    	Collections.sort(adminIds);
    	return adminIds;
    }
    
    
    public SessionPolicy getUserStatus(String userid) {
        // ACTIVE needs an active record whose disabledUntil lies in the future; an active record
        // past that time is EXPIRED, and a missing or inactive record is NONE.
        TwoFactorAuthManager mgr = TwoFactorAuthManager.getInstance();
        TFARecord entry = mgr.getRecord(userid);
        if(entry != null && entry.isActive()) {
            if(entry.getDisabledUntil() > System.currentTimeMillis()) {
                return SessionPolicy.ACTIVE;
            } else {
                return SessionPolicy.EXPIRED;
            }
        } else {
            return SessionPolicy.NONE;
        }
    }
    
    public Map<String,Integer> getStatusMap() {
        Map<String,Integer> map = new Hashtable<String,Integer>();
        for(RecordKey entry : admins) {
            // Values are SessionPolicy ordinals from 0 to 2. Hashtable rejects null keys, and
            // identities from load and configure are never null.
            map.put(entry.identity, getUserStatus(entry.identity).getValue());
        }
        return map;
    }
    
    public Map<String,String> getAllowedIpMap() {
    	Map<String, String> map = new Hashtable<String,String>();
    	for(RecordKey admin : this.admins) {
    		// Hashtable rejects null values, so a null that configure left in names is mapped to
    		// empty text.
    		map.put(admin.identity, admin.names == null?EMPTY:admin.names);
    	}
    	return map;
    }
    
    /**
     * Returns true if an administrator with the specified name is
     * present.
     * @param name
     * @return
     */
    public boolean isAdmin(String name) {
        if(name ==  null || name.isEmpty()) {
            return false;
        } 
        if(findAdmin(name) != null) {
            return true;
        } else {
            // The name "admin" in any case counts as an administrator even without a record, so
            // isAdmin("ADMIN") is true even though findAdmin, and so requestToken, finds nothing
            // for it.
            return name.equalsIgnoreCase(ADMIN_NAME);
        }
    }
    
    /**
     * Returns the RecordKey with the specified name
     * @param name
     * @return
     */
    private RecordKey findAdmin(String name) {
        if(name == null) {
            return null;
        }
        // Linear scan where the first case-insensitive match wins, so of two records differing
        // only in case the earlier one is always returned.
        for(RecordKey entry : admins) {
            if(entry.identity.equalsIgnoreCase(name)) {
                return entry;
            }
        }
        return null;
    }

    public void setConfigFile(File cfile) {
        configFile = cfile;
    }
    
    public String getAllowedIPs(String userName) {
    	RecordKey entry = findAdmin(userName);
    	if(entry != null) {
    		// May be null after configure has updated the record with null allowed IPs.
    		return entry.names;
    	} else {
    		return EMPTY;
    	}
    }
    
    public TokenResponse requestToken(String username, String password, String ip) {

        // Outcomes in order: an unknown name gives -1, a password that is not exactly equal (case
        // matters) gives -2, and an IP outside the patterns gives -3; otherwise the record's rank
        // and slot are passed on. Example: a known user with the right password and a null ip is
        // accepted without any IP check.
        RecordKey entry = findAdmin(username);
        if(entry == null) {
        	return new TokenResponse(username, -1, 0);
        } 
        if(!entry.key.equals(password)) {
        	return new TokenResponse(username, -2, 0);
        }
        if(ip != null) {
        	PatternList sl = new PatternList();
        	if(!sl.loadFrom(entry.names)) {
        		// allowed IPs is not specified, do not filter
        		return new TokenResponse(username, entry.rank, entry.slot);
        	}
        	if(!sl.matches(ip)) {
        		return new TokenResponse(username, -3, 0);
        	}
        	return new TokenResponse(username, entry.rank, entry.slot);
        } else {
        	return new TokenResponse(username, entry.rank, entry.slot);
        }
    }

    private String getStringAttribute(Node node, String name, String defaultValue) {
        StringBuffer value = new StringBuffer();
        // The buffer is read only when getAttributeValue returns true; otherwise defaultValue is
        // returned.
        return getAttributeValue(node, name, value) ? value.toString() : defaultValue;
    }

    private int getIntAttribute(Node node, String name, int defaultValue) {
        // defaultValue is passed as the fallback to FileUtil2.parseLongWithFallback, and the long
        // result is cast to int, which keeps only its low 32 bits.
        return (int) FileUtil2.parseLongWithFallback(getStringAttribute(node, name, null), defaultValue);
    }
}
