/*
 * Pairs a prefix and a suffix and joins them into a path string with decoded text pieces. Pairs
 * sort by prefix alone, so two pairs that share a prefix compare as equal.
 */
package com.velronia.wefmanager.branding;

import unnamed.StringDecoder;

public class NamePair implements Comparable<NamePair>{
    
    public String suffix;
    public String prefix;
    
    public String toPathString() {
        return this.prefix + StringDecoder.decode("") + this.suffix + StringDecoder.decode("");
    }

    public int compareTo(NamePair o) {
        return prefix.compareTo(o.prefix);
    }
    
}
