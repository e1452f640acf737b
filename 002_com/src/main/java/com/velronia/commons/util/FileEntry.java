/*
 * Holds one row of a file listing, with a name, a size in bytes and a modification time in epoch
 * milliseconds. It formats the row as a 12-character size column, a date column padded to the
 * length of a separator string, and then the name.
 */
package com.velronia.commons.util;

import java.util.Date;

public class FileEntry {
    
    public String name;
    public long modified;
    public long size;

    @Override
    public String toString() {
        String sep = _SC.B("");
        // A size of -1 marks an unknown size and prints a blank 12-character column.
        String szText = size == -1 ? FileUtil2.pad( "", 12, ' ') : FileUtil2.pad(FileUtil2.formatSize( size), 12, ' ');

        return szText + _SC.B("") + FileUtil2.pad( getModifiedText(), sep.length(), ' ') + _SC.B("") + name;
    }
    
    public String getModifiedText() {
        return FileUtil2.formatDate( modified);
    }

    FileEntry( String name, long size, Date date) {
        this.name = name;
        this.size = size;
        // A null date leaves modified at 0.
        if( date != null) {
            this.modified = date.getTime(); 
        }
    }

    /**
     * Size stays 0, not -1, so toString shows a zero size instead of a blank column.
     */
    FileEntry( String name ) {
        this.name = name;
    }

    FileEntry( String name, long size, long modified) {
        this.name = name;
        this.size = size;
        this.modified = modified;
    }
    
}
