/*
 * Wraps a FileRecord to give display values such as name, title, size text and a path relative to
 * the account area the record belongs to. getRelativePath picks the base directory by the record's
 * entry key. An empty key selects a folder from AccountManager; any other key selects the matching
 * entry. The record's path is then relativized against that base.
 */
package com.velronia.wefmanager.branding;

import com.velronia.util.FileUtils;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheEntry2;
import com.velronia.wefmanager.cache.CacheFolder;
import com.velronia.wefmanager.recycle.FileRecord;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import unnamed.StringDecoder;

public class FileView {
    
    private FileRecord node;
    
    public FileView(FileRecord q_node) {
        this.node = q_node;
    }
    
    public String getName() {
        
        return this.node.getName();
        
    }
    
    public String getSizeText() {
        return FileUtils.formatTimestamp(this.node.getTimestamp());
    }
    
    public String getSizeAndDate() {
        String dataPath = this.node.getDataPath();
        
        long unzippedSize = new File(dataPath).length();
        
        // Joins the recorded size with the on-disk length of the data path, both formatted by
        // formatSize. File.length gives 0 when that file is missing.
        return(FileUtils.formatSize(this.node.getSize()) + StringDecoder.decode("") + FileUtils.formatSize(unzippedSize));
        
    }
    
    public boolean isDirectory() { 
        return this.node.isDirectory();
    }
    
    public String getTitle() {
        return this.node.getTitle();
    }
    
    /**
     * Path of the node relative to the folder or entry it belongs to.
     */

    public String getRelativePath() {
        
        
        CacheEntry2 parentEntry;
        CacheFolder cfolder;
        Path homePath;

        // An empty entry key means the record belongs to a folder, looked up by the record's name.
        // A null key throws here.
        if(this.node.getEntryKey().equals("")) {
            if((cfolder  = AccountManager.getInstance().getFolder(this.node.getName())) == null) {
                return StringDecoder.decode("") ;
            }
            homePath = Paths.get(cfolder.getDirectory());
            
        } else {
            if((parentEntry = AccountManager.getInstance().getEntry(this.node.getEntryKey())) == null) {
                return StringDecoder.decode("");
            }
            homePath = Paths.get(parentEntry.getPath());
            
        }
        
        String filePath = this.node.getPath();

        /*
         * Rebuild the path from the parent folder and the original name
         */
        if(this.node.isDirectory()) {
            File fileHere = new File(filePath);
            // For a directory, the last name in the stored path is replaced by the original name
            // and the parent is kept, so /home/u/.bin/x17 with original name Docs becomes
            // /home/u/.bin/Docs.
            filePath = fileHere.getParentFile().getAbsolutePath() + FileUtils.FILE_SEPARATOR + this.node.getOriginalName();        
        } 
        
        
        Path path = Paths.get(filePath);
        
        // With home /data/u1 and path /data/u1/a/b.txt the result is a/b.txt. A path outside home
        // yields .. steps. An absolute path mixed with a relative one throws
        // IllegalArgumentException.
        Path relativePath = homePath.relativize(path);
        return relativePath.toString();
    }
    

}
