/*
 * Collects display data for one directory. Its owner and group text come from the FileItem that
 * AccessRouter finds for the directory name, and its file count and total size come from its
 * listing. The constructor throws InvalidInputException for a null, missing or non-directory File
 * and for a name AccessRouter does not know. The icon and status getters choose their result by
 * the name's prefix.
 */
package com.velronia.wefmanager.branding;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.util.FileUtils;
import com.velronia.wefmanager.license2.AccessRouter;

import java.io.File;

import unnamed.StringDecoder;

public class FolderInfo {
    public String name ;
    public String group;
    public String owner;
    public int    fileCount;
    public String sizeText; 
    
    
    public String getIconClass() {
        if(name.startsWith("")) {
            return exportIcon;
        }
        return importIcon;
    }

    private static final String exportIcon = "glyphicon glyphicon-export"; 
    private static final String importIcon = "glyphicon glyphicon-import";

    public String getStatusText() {
        if(name.startsWith("")) {
            return StringDecoder.decode("");
        }
        return StringDecoder.decode("");
    }
    public FolderInfo(File dirFile) throws InvalidInputException {
        
        if(dirFile == null || !dirFile.exists()) {
            throw new InvalidInputException(StringDecoder.decode(""));
        }
        
        if(!dirFile.isDirectory()) {
            throw new InvalidInputException(StringDecoder.decode("") + dirFile.getAbsolutePath());
        }
        

        FileItem item;
        if((item = AccessRouter.getInstance().findItem(dirFile.getName())) == null) {
            throw new InvalidInputException(StringDecoder.decode("") + dirFile.getName());
        } 
        this.owner = item.getOwnerHtml();       
        this.group = item.getSizeText();
        
        
        
        File folderComponents[];
        // listFiles returns null on an I/O error, which leaves fileCount at 0 and sizeText null.
        if((folderComponents = dirFile.listFiles()) != null) {
            this.fileCount = folderComponents.length - 1; // -1 to exclude the one special file
            long folderSize = 0;
            for(File cFile : folderComponents) {
                // The named special file is left out of the total. A subdirectory adds only
                // File.length of its own entry, not the size of its contents.
                if(!cFile.getName().equals("syn_QSmeta.txt")) {
                    folderSize += cFile.length();
                }
            }
            this.sizeText = FileUtils.formatSize(folderSize);
        }

        this.name = dirFile.getName();        
        
        
    }

}
