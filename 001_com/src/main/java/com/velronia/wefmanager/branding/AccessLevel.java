/*
 * Holds a named access level as an int, with constants from NONE (0) to ADMIN (3), and derives a
 * display label and a description from that number. getDescription wraps getLabel, so both depend
 * only on the current level, which setLevel may change at any time.
 */
package com.velronia.wefmanager.branding;

import unnamed.StringDecoder;

public class AccessLevel {

    public static final int NONE  = 0;
    public static final int READ  = 1;
    public static final int WRITE = 2;
    public static final int ADMIN = 3;


    private int level;
    private String name;

    public AccessLevel(String name, int level) {
        this.name  = name;
        this.level = level;

    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    


    /**
     * Only levels 1 to 3 have a label. NONE and any other number, negative or above 3, give an
     * empty string.
     */
    public String getLabel() {
        if(this.level == 1) {
            return StringDecoder.decode("");
        }
        if(this.level == 2) {
            return StringDecoder.decode("");
        }
        if(this.level == 3) {
            return StringDecoder.decode("");
        }
        return "";
    }
    
    public String getDescription() {
        if(this.level == 1) {
            return StringDecoder.decode("") + getLabel() + StringDecoder.decode("");
        }
        if(this.level == 2) {
            return StringDecoder.decode("") + getLabel() + StringDecoder.decode("");
        }
        if(this.level == 3) {
            return StringDecoder.decode("") + getLabel() + StringDecoder.decode("");
        }
        // Reached for level 0 and for any number outside 1 to 3. Its label part then comes out of
        // getLabel as an empty string.
        return StringDecoder.decode("") + getLabel() + StringDecoder.decode("");
    }

}
