package com.velronia.commons.fileupload;

import java.io.File;

/**
 * Creates simple FileItem.
 * 
 * 
 */
public class DefaultFileItemFactory implements FileItemFactory {

    public static final int DEFAULT_THRESHOLD = 10240;

    private File repository;

    private int sizeThreshold = DEFAULT_THRESHOLD;
    
	public void setRepository(File repository) {
		this.repository = repository;
	}

    
    public DefaultFileItemFactory() {
    }
	public File getRepository() {
		return repository;
	}

	@Override
	public FileItem createFileItem(String fieldName, String contentType, boolean isFormField, String fileName)
	{
		return( new DefaultFileItem(fieldName, contentType,
			       isFormField, fileName, sizeThreshold, repository));
	}
	
	public int getSizeThreshold() {
		return sizeThreshold;
	}

	public void setSizeThreshold(int sizeThreshold) {
		this.sizeThreshold = sizeThreshold;
	}
	
	

    /**
     * Constructs an instance of this class which uses the supplied size
     * threshold and repository location hint.
     *
     * @param sizeThreshold The threshold, in bytes, below which items
     *                      will be retained in memory and above which they
     *                      will be stored as a file.
     * @param repository    The data repository, which is the directory in
     *                      which files will be created, should the item size
     *                      exceed the threshold.
     */
    public DefaultFileItemFactory(int sizeThreshold, File repository) {
        this.sizeThreshold = sizeThreshold;
        this.repository = repository;
    }


}
