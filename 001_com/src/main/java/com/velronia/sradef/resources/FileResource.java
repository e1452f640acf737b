/*
 * Tomcat WebResource backed by one java.io.File. The constructor hands the request and path to the
 * subclass's initialize, which must set file, and codeBaseFile for getCodeBase. Every accessor
 * delegates to that File, so all of them rely on initialize having set it. Read failures are
 * logged or swallowed and reported as null. Manifest and certificates are always null, and the
 * resource is never virtual.
 */
package com.velronia.sradef.resources;

import com.velronia.common.errors.ProcessingException;
import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;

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

import strings.StringDecoder;

/**
 * 
 * File based resources. 
 */
public  abstract class FileResource 
	extends AbstractResource 
	implements WebResource 
{

	protected File file;
	
	
	protected static final Log LOG =
	        LogFactory.getLog(FileResource.class);


    protected abstract void initialize(HttpServletRequest req, String path)
    		throws ProcessingException;
    

	@Override
	public long getCreation() {
		// Creation time is reported as the last-modified time, since java.io.File offers no
		// creation timestamp.
		return file.lastModified();
	}

	@Override
	public long getLastModified() {
		return file.lastModified();
	}


	@Override
	public byte[] getContent() {
		try {
			// Reads the whole file into memory; on IOException the error is logged together with
			// the file and null is returned.
			return FileUtils.readBytes(file);
		} catch (IOException e) {
			Logger2.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
		}
		return null;
	}

	@Override
	public boolean delete() {
		return file.delete();
	}

	@Override
	public long getContentLength() {
		return file.length();
	}

	@Override
	public String getCanonicalPath() {
		String result;
		// The canonical path resolves links and relative parts; if that throws IOException the
		// absolute path is used, so a value is always returned.
		try {
			result = file.getCanonicalPath();
		} catch (IOException e) {
			result = file.getAbsolutePath();
		}
		return result;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	protected InputStream doGetInputStream() {
		InputStream is = null;
		// A missing or unopenable file yields null rather than an exception; the caller owns the
		// returned stream and must close it.
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) { }
		return is;
	}

	@Override
	protected Log getLog() {
		return LOG;
	}
	

	/**
	 * Set by the subclass in initialize; getCodeBase turns it into a URL.
	 */
	protected File codeBaseFile;
	
    /**
     * Creates a new instance of this Resource.
     * 
     * @param req        The incoming request
     * @param root       The associated resource root
     * @param path       The path of the resource within the web application
     */
	public FileResource( HttpServletRequest req, WebResourceRoot root, String path ) throws ProcessingException {
		super(root, path);
		// Runs from the superclass constructor, so a subclass's initialize executes before that
		// subclass's own field initializers and constructor body and must not depend on them.
		initialize(req, path);
	}
	
	public File getFile() {
		return file;
	}
	
	@Override
	public boolean exists() {
		return file.exists();
	}
	
	@Override
	public boolean isDirectory() {
		return file.isDirectory();
	}
	
	@Override
	public boolean isFile() {
		return file.isFile();
	}

	@Override
	public boolean isVirtual() {
		return false;
	}

	@Override
	public URL getCodeBase() {
		URL url = null;
		try {
			// A malformed URL is logged with the resource file and null is returned.
			url = codeBaseFile.toURI().toURL();
		}
		catch (MalformedURLException ex) {
			Logger2.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + ex.getMessage());
		}
		return url;
	}
	
	@Override
	public URL getURL() {
		URL url = null;
		try {
			url = file.toURI().toURL();
		}
		catch (MalformedURLException ex) {
			Logger2.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + ex.getMessage());
		}
		return url;
	}
	
	@Override
	public boolean canRead() {
		return file.canRead();
	}

    @Override
    public Manifest getManifest() {
        return null;
    }

    @Override
    public Certificate[] getCertificates() {
        return null;
    }

}
