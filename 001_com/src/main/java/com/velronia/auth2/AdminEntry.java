package com.velronia.auth2;


import com.velronia.commons.util.FileUtil2;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class is used to keep track of administrator entries.
 */
public class AdminEntry {
    String name;
    int role;
    int level;
    String password;
    String allowedIPs;
    long lastLogin;

    @Override
    public String toString() {
        return name.toString();
    }
    
    @Override
    public boolean equals(Object o) {
        if(o instanceof AdminEntry) {
            return ((AdminEntry)o).name.equals(this.name);
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    /**
     * Returns a list of allowed IP addresses
     * @return
     */
	List<String> getAllowedIPList() {
		return FileUtil2.split(allowedIPs, StringDecoder.decode(""));
	}

    AdminEntry() {}
    
}
