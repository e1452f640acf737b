package com.velronia.auth2;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.server2.AuthEntry;
import com.velronia.server2.TwoFactorManager;
import com.velronia.common.config.AbstractConfig;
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
public class AdminRegistry extends AbstractConfig {

    private static final String EMPTY = "";
    private static final String ADMIN_LOGINS_ELEMENT = "adminLogins";
    private static final String ADMIN_ELEMENT = "admin";
    private static final String ADMINS_ELEMENT = "admins";
    private static final String UID_ATTR = "uid";
    private static final String ROLE_ATTR = "role";
    private static final String LEVEL_ATTR = "level";
    private static final String ALLOWED_IPS_ATTR = "allowedIPs";
    
    private static AdminRegistry instance = null;
    private List<AdminEntry> admins;
    private static File configFile = new File("config", StringDecoder.decode(""));
    
    private AdminRegistry() { 
        this.admins = new ArrayList<AdminEntry>();
        load();
    }
    
    public void reload() {
        this.admins.clear();
        load();
    }

    /**
     * Singleton instantiator
     * @return
     */
    public static AdminRegistry getInstance() {
        if(instance == null) {
            instance = new AdminRegistry();
        }
        return instance;
    }

    /**
     * Counts and returns the number of administrators
     * @return
     */
    public int getAdminCount() {
        File file = configFile;
        if(!file.exists()) {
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
        File file = configFile;
        if(!file.exists()) {
            return false;
        }
        try {
            InputStream is = new FileInputStream(file);
            
            boolean read = readDocument(is);
            if(!read) {
                LoggingFW.log(40000, this, StringDecoder.decode(""));
                is.close();
                return false;
            }
            
            Node root = findElement(ADMINS_ELEMENT, 2);
            if(root != null) {
                NodeList nl = root.getChildNodes();
                for(int i = 0; i < nl.getLength(); i++) {
                    Node item = nl.item(i);
                    if(item.getNodeType() == Node.ELEMENT_NODE) {
                        AdminEntry admin = new AdminEntry();
                        admin.name = getStringAttribute(item, UID_ATTR, EMPTY);
                        admin.role = getIntAttribute(item, ROLE_ATTR, 0);
                        admin.level = getIntAttribute(item, LEVEL_ATTR, 0);
                        admin.password = getChildText(item, EMPTY);
                        admin.allowedIPs = getStringAttribute(item, ALLOWED_IPS_ATTR, EMPTY);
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
    public boolean save() {
        File file = configFile;
        
        document = newDocument();
        
        
        Element root = document.createElement(ADMIN_LOGINS_ELEMENT);
        document.appendChild(root);
        
        Element adminsElement = document.createElement(ADMINS_ELEMENT);
        for(AdminEntry admin : admins) {
            Element element = document.createElement(ADMIN_ELEMENT);
            setAttribute(element, UID_ATTR, admin.name);
            setAttribute(element, ROLE_ATTR, admin.role + EMPTY);
            setAttribute(element, LEVEL_ATTR, admin.level + EMPTY);
            setChildText(element, EMPTY, admin.password);
            setAttribute(element, ALLOWED_IPS_ATTR, admin.allowedIPs);
            adminsElement.appendChild(element);
        }
        root.appendChild(adminsElement);

        return writeDocument(file);
    }
    
    /**
     * Removes the administrator with the specified name
     * @param name
     * @return true if the administrator was found and removed, false otherwise
     */
    public boolean removeAdmin(String name) {
        for(AdminEntry entry : admins) {
            if(entry.name.equalsIgnoreCase(name)) {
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
    public boolean addAdmin(String name, String password, int role, int level, String allowedIPs) throws InvalidInputException {
        AdminEntry entry = findAdmin(name);
        if(entry == null) {
        	if(name == null || name.isEmpty()) {
        		throw new InvalidInputException(StringDecoder.decode(""));
        	}
        	if(password == null || password.isEmpty()) {
        		throw new InvalidInputException(StringDecoder.decode(""));
        	}
            entry = new AdminEntry();
            entry.name = name;
            entry.password = password;
            entry.level = level;
            entry.role = role;
            entry.allowedIPs = allowedIPs == null ? EMPTY : allowedIPs;
            admins.add(entry);
            return true;
        } else {
        	if(password != null && password.length() > 0) {
        		entry.password = password;
        	}
        	entry.role = role;
        	entry.level = level;
        	entry.allowedIPs = allowedIPs;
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
        AdminEntry entry = findAdmin(name);
        if(entry != null) {
            return entry.password;
        }
        return EMPTY;
    }
    
    /**
     * Changes the password for the specified administrator
     * @param name
     * @param password
     */
    public void setPassword(String name, String password) {
        AdminEntry entry = findAdmin(name);
        if(entry != null) {
            entry.password = password;
            save();
        }
    }
    
    /**
     * Returns a sorted list of administrator user names
     * @return
     */
    public List<String> getAdminIds() {
    	List<String> adminIds = new ArrayList<String>();
    	for(AdminEntry entry : admins) {
    		adminIds.add(entry.name);
    	}
    	Collections.sort(adminIds);
    	return adminIds;
    }
    
    
    public SessionPolicy getUserStatus(String userid) {
        TwoFactorManager mgr = TwoFactorManager.getInstance();
        AuthEntry entry = mgr.getEntry(userid);
        if(entry != null && entry.isPersistent()) {
            if(entry.computeExpiry() > System.currentTimeMillis()) {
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
        for(AdminEntry entry : admins) {
            map.put(entry.name, getUserStatus(entry.name).getValue());
        }
        return map;
    }
    
    public Map<String,String> getAllowedIpMap() {
    	Map<String, String> map = new Hashtable<String,String>();
    	for(AdminEntry admin : this.admins) {
    		map.put(admin.name, admin.allowedIPs == null?EMPTY:admin.allowedIPs);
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
            return name.equalsIgnoreCase(ADMIN_NAME);
        }
    }
    
    /**
     * Returns the AdminEntry with the specified name
     * @param name
     * @return
     */
    private AdminEntry findAdmin(String name) {
        if(name == null) {
            return null;
        }
        for(AdminEntry entry : admins) {
            if(entry.name.equalsIgnoreCase(name)) {
                return entry;
            }
        }
        return null;
    }

    public void setConfigFile(File cfile) {
        configFile = cfile;
    }
    
    public String getAllowedIPs(String userName) {
    	AdminEntry entry = findAdmin(userName);
    	if(entry != null) {
    		return entry.allowedIPs;
    	} else {
    		return EMPTY;
    	}
    }
    
    public LicenseToken authenticate(String username, String password, String ip) {

        AdminEntry entry = findAdmin(username);
        if(entry == null) {
        	return new LicenseToken(username, -1, 0);
        } 
        if(!entry.password.equals(password)) {
        	return new LicenseToken(username, -2, 0);
        }
        if(ip != null) {
        	StringList sl = new StringList();
        	if(!sl.addDelimited(entry.allowedIPs)) {
        		// allowed IPs is not specified, do not filter
        		return new LicenseToken(username, entry.role, entry.level);
        	}
        	if(!sl.matches(ip)) {
        		return new LicenseToken(username, -3, 0);
        	}
        	return new LicenseToken(username, entry.role, entry.level);
        } else {
        	return new LicenseToken(username, entry.role, entry.level);
        }
    }
    
}
