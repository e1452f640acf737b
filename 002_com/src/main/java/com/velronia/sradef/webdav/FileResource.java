package com.velronia.sradef.webdav;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.WebResource;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.webresources.AbstractResource;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

import unnamed.StringDecoder;

/**
 * A web resource backed by an on-disk file. 
 *
 */
public abstract class FileResource extends AbstractResource implements WebResource {
    
    /** Logger */
    protected static final Log LOG = LogFactory.getLog(FileResource.class);
    
    /** File representing this resource */
    protected File file;
    
    /** File that will be returned by <code>getCodeBase()</code> */
    protected File codeBaseFile;
    
    /**  See super */
    @Override
    public String getCanonicalPath() {
        try {
            return file.getCanonicalPath();  
        } catch(IOException ex) {
            // Ignore
        }
        return file.getAbsolutePath();
    }

    /**
     * Load the file for the given request and path
     * 
     * @param req
     * @param strPath
     * @throws VelroniaException
     */
    protected abstract void load(HttpServletRequest req, String strPath) throws VelroniaException;

    /**
     * @param req
     * @param root
     * @param path
     * @throws VelroniaException
     */
    public FileResource(HttpServletRequest req, WebResourceRoot root, String path) throws VelroniaException {
        super(root, path);
        load(req,path);
    }
    
    /**
     * @return the file representing this resource
     */
	public File getBackingFile()
	{
		return file;
	}
    
    /**
     * @return log from <code>LogFactory</code>
     */
    @Override
    protected Log getLog() {
        return LOG;
    }
    
    /* (non-Javadoc)
     * @see org.apache.catalina.WebResource#isVirtual()
     */
    @Override
    public boolean isVirtual() {
        return false;
    }

    /* (non-Javadoc)
     * @see org.apache.catalina.WebResource#getCodeBase()
     */
    @Override
    public URL getCodeBase() {
    	try {
			return this.codeBaseFile.toURI().toURL();
		} catch (MalformedURLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + this.file + StringDecoder.decode("") + e.getMessage());
		}
		return null;
    }
    
    /* (non-Javadoc)
     * @see org.apache.catalina.WebResource#getCertificates()
     */
    @Override
    public Certificate[] getCertificates() {
        return null;
    }
    
    /** Get the input stream for this resource
     * @return The input stream or null
     */
    @Override
	protected InputStream doGetInputStream() {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return null;
		}
	}
    
    

    /** Return content of the resource
     * @return The content or null
     */
    @Override
	public byte[] getContent() {
		try {
			return FileUtil2.readBytes(file);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + this.file + StringDecoder.decode("") + e.getMessage());
			return null;
		}    
	}

    
    /* (non-Javadoc)
     * @see org.apache.catalina.WebResource#getCreation()
     */
    @Override
    public long getCreation() {
        return file.lastModified();
    }
    
    /* (non-Javadoc)
     * @see org.apache.catalina.WebResource#getContentLength()
     */
    @Override
    public long getContentLength() {
        return file.length();
    }

    /* (non-Javadoc)
     * @see org.apache.catalina.WebResource#getLastModified()
     */
    @Override
    public long getLastModified() {
        return file.lastModified();
    }
    
    /* (non-Javadoc)
     * @see org.apache.catalina.WebResource#getManifest()
     */
    @Override
    public Manifest getManifest() {
        return null;
    }

    /* (non-Javadoc)
     * @see org.apache.catalina.WebResource#getName()
     */
    @Override
    public String getName() {
        return file.getName();
    }

    /* (non-Javadoc)
     * @see org.apache.catalina.WebResource#getURL()
     */
    @Override
    public URL getURL() {
    	try {
			return this.file.toURI().toURL();
		} catch (MalformedURLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + this.file + StringDecoder.decode("") + e.getMessage());
		}
		return null;
    }

    /* (non-Javadoc)
     * @see org.apache.catalina.WebResource#canRead()
     */
    @Override
    public boolean canRead() {
        return file.canRead();
    }

    /* (non-Javadoc)
     * @see org.apache.catalina.WebResource#delete()
     */
    @Override
    public boolean delete() {
        return file.delete();
    }

    /* (non-Javadoc)
     * @see org.apache.catalina.WebResource#exists()
     */
    @Override
    public boolean exists() {
        return file.exists();
    }

    /* (non-Javadoc)
     * @see org.apache.catalina.WebResource#isDirectory()
     */
    @Override
    public boolean isDirectory() {
        
        return file.isDirectory();
    }

    /* (non-Javadoc)
     * @see org.apache.catalina.WebResource#isFile()
     */
    @Override
    public boolean isFile() {
        return file.isFile();
    }

}
