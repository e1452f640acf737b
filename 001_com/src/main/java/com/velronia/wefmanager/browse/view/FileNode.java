/*
 * Holds one resolved browser target (decoded full path, root prefix, path relative to that prefix,
 * and File) and derives the node one level up.
 */
package com.velronia.wefmanager.browse.view;

import java.io.File;

/**
 * Encapsulates information about a tree node.
 *
 */
class FileNode {
	
	final FileBrowser browser;
	
	String fullPath;
	String rootPrefix;
	String relPath; // Path relative to rootPrefix
	File file;
	    
    /**
     * Parent of relPath, or empty when relPath is null or has no parent; rename and delete
     * validation receive it.
     */
    final String relParentPath() {
    	
    	if ( relPath == null ) {
    		return "";    		
    	} else {
    	
    		File f = new File( relPath );
    		if ( f.getParentFile() != null ) {
    			return f.getParentFile().getPath();
    		}
    		return "";
    	}
    }

	private String fullParentPath() {
		
    	if ( fullPath == null ) {
    		return "";    		
    	} else {	    	
    		File f = new File( fullPath );    		
    		if ( f.getParentFile() != null ) {
    			return f.getParentFile().getPath();
    		}
    		return "";
    	}
	}

	FileNode(FileBrowser browser) {
		this.browser = browser;
	}

	/**
	 * The parent keeps the root prefix and takes one element off relPath, fullPath and file;
	 * "/docs/a.txt" gives "/docs", and a single-element relPath becomes empty.
	 */
	final FileNode parentNode() {

		FileNode nd = new FileNode( browser );
				
		if ( relPath == "" ) {
			return null;
		}
		
		nd.rootPrefix = rootPrefix;
		
		File f = new File( relPath );
		if ( f.getParent() == null ) {
			nd.relPath = "";
		} else {
			nd.relPath =  f.getParent();
		}
		
		nd.file = file.getParentFile();
        nd.fullPath = fullParentPath();
        		        					
		return nd;
	}


}
