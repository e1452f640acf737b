/*
 * Describes one file or folder for a listing and builds the link that opens it. The constructor
 * looks up the account entry for an email and path, then copies name, size, type and modified time
 * from the given File. It then builds either a folder link from the user key and the URL-encoded
 * name, or a file link from the email plus the file's path below the entry, Base64-encoded and
 * then URL-encoded.
 */
package com.velronia.wefmanager.branding;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.util.Base64Files;
import com.velronia.util.FileUtils;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheEntry2;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public class FileLink {

    private String name;
    private boolean folder;
    private long modified;
    private String link;
    private String sizeText;

    
    public String getHtmlLink() {
        // The name is HTML-escaped here, while link is inserted exactly as the constructor built
        // it.
        String retVal = StringDecoder.decode("") + link + StringDecoder.decode("") + StringEscapeUtils.escapeHtml(name)  + StringDecoder.decode("");           
        return retVal;
    }

    public String getDisplayName(boolean encodeHtml) {
        if(encodeHtml) {
            return StringEscapeUtils.escapeHtml(name);
        } else {
            return name;
        }
    }


    /**
     * A file shows its formatted size in place of a type word.
     */
    public String getType() {
        if(this.folder) {
            return "Folder";
        } else {
            return this.sizeText;
        }
    }

    public String getModifiedText() {
        return FileUtils.formatTimestamp(this.modified);
    }

    
    // ======================================================================
    //   Getters and Setters
    // ======================================================================

    public void setName(String name) {
        this.name = name;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public String getLink() {
        return link;
    }


    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    /**
     * Builds the link for a folder or for a file below the entry found for the given email and path.
     *
     * @throws InvalidInputException if no entry is found
     */
    
    public FileLink(HttpServletRequest req, File encryptedFile, String email, int userKey, String path) throws InvalidInputException {
        
        CacheEntry2 entry;
        // The lookup comes first, so a missing entry throws before any field is set.
        if((entry = AccountManager.getInstance().findEntry(email, path)) == null) {
            throw new InvalidInputException(StringDecoder.decode(""));
        }
        
        
        this.name     = encryptedFile.getName();
        this.sizeText = FileUtils.formatSize(encryptedFile.length());
        this.folder   = encryptedFile.isDirectory();
        this.modified = encryptedFile.lastModified();

        if(this.folder) {
            this.link = StringDecoder.decode("") + userKey + StringDecoder.decode("") + encodeUrlComponent(this.name) + StringDecoder.decode("");
        } else {

            String filePath = encryptedFile.getAbsolutePath();
            // Cuts the entry path's length off the front of the absolute path, so the result only
            // makes sense when the file lies below that entry path. An absolute path shorter than
            // the entry path throws StringIndexOutOfBoundsException. For example, entry path
            // /data/u1 and file /data/u1/docs/a.txt give /docs/a.txt.
            String relPath = filePath.substring(entry.getPath().length());
            

            String fpath = email + relPath;
            String encodedPath ;
            encodedPath = new String(Base64Files.encode(fpath.getBytes(Charset.forName("UTF-8"))));
            
            /**
             * URL Encode the encoded path
             */
            try {
                // Base64 output may hold plus, slash and equals signs, which URL encoding turns
                // into %2B, %2F and %3D. UTF-8 is a standard charset, so the catch is not reached.
                encodedPath = URLEncoder.encode(encodedPath, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
            }
            
            this.link = StringDecoder.decode("") + encodedPath ; 
        }
    }

    /**
     * Returns null or empty input unchanged. Otherwise applies URLEncoder form encoding, where a
     * space becomes a plus sign, so my file becomes my+file.
     */
    private String encodeUrlComponent(String value) {
        
        if(value == null || value.length() == 0) {
            return value;
        }
        
        String approved = null;
        try {
            approved = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            approved = value;
        }
        return approved;
    }
    
}
