/*
 * Ant task that copies either one source file or every file matched by its file sets through a
 * single FileCopier. init creates that copier and the properties, so it must run before nested
 * parameters are added and before execute. execute validates the settings, merges an optional
 * properties file into the properties, hands them and a writer to the copier, then takes the
 * single-file or the file-set path. Both paths end in copyFile, which opens the streams, lets the
 * copier transfer the data and then judges the result by the copier's error count.
 */
package com.velronia.xmldom.ant;

import com.velronia.codes.FileCopier;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Parameter;
import org.apache.tools.ant.util.FileNameMapper;
import org.apache.tools.ant.util.FlatFileNameMapper;
import org.apache.tools.ant.util.IdentityMapper;

import unnamed.StringDecoder;

/**
 * This class provides the ability to copy one or more files through a
 * FileCopier that is given a set of properties
 */
public class CopyTask extends Task {
	
	private List<FileSet> fileSets = new ArrayList<FileSet>();
	private File srcFile;
	private File destFile;
	private File destDir;
	private Properties properties;
	private boolean failOnError;
	private boolean flatten;
	private File propertiesFile;
	
	private FileCopier copier;

	protected void copyFile( File src, File dest) {
		
		log( StringDecoder.decode("")+ src.getAbsolutePath(), Project.MSG_DEBUG);
		
		InputStream is = null;

		try {
			is = new BufferedInputStream( new FileInputStream( src));
		} catch (IOException e) {
			throw new BuildException(StringDecoder.decode("")+ src);
		}
		
		OutputStream os = null;
		
		try {
			// Creates any missing directories above dest, so a destination inside a new subfolder
			// can be opened.
			dest.getParentFile().mkdirs();
			dest.createNewFile();
			os = new BufferedOutputStream( new FileOutputStream( dest));
			
		} catch (IOException e) {
			throw new BuildException(StringDecoder.decode("")+ dest, e);
		}
		
		copier.copy( is, os);
		
		try {
			is.close();
		} catch (IOException e) {
			// Do nothing
		}
		
		try {
			os.flush();
			os.close();
		} catch (IOException e) {
			// Do nothing
		}
		
		// The output is kept after errors only when the copier asks for it; otherwise the partly
		// written file is removed, whether or not failOnError is set.
		if (( copier.getErrorCount() > 0) && ( ! copier.keepsOutputOnError())) {
			dest.delete();
		}
		
		// This check comes after the streams are closed and any bad output is deleted, so a failed
		// build leaves nothing open.
		if (( failOnError) && ( copier.getErrorCount() > 0)) {
			throw new BuildException(StringDecoder.decode("")+ src + StringDecoder.decode("")+ copier.getErrorCount() + StringDecoder.decode(""));
		}
	}
	
	protected void copyFileSets() {
		
		FileNameMapper fnm = null;
		FileNameMapper fnm1;
		// Flatten drops the directory part of each included path, e.g. "a/b/x.xml" maps to "x.xml"
		// in destDir, while the identity mapper keeps "a/b/x.xml".
		if ( flatten) {
			fnm = new FlatFileNameMapper();
			fnm1 = fnm;
		} else {
			fnm = new IdentityMapper();
			fnm1 = fnm;
		}
		
		fnm1.setTo( destDir.getAbsolutePath());
		
		Iterator<FileSet> it = fileSets.iterator();
		while ( it.hasNext()) {
			
			FileSet fs = it.next();
			
			DirectoryScanner ds = fs.getDirectoryScanner( getProject());
			String[] files = ds.getIncludedFiles();
			File baseDir = ds.getBasedir();
			// Each file set has its own base directory, so the mapper's source root is reset for
			// every set.
			fnm1.setFrom( baseDir.getAbsolutePath());
			
			for ( int i = 0; i < files.length; i++) {
				String[] mappedNames = fnm1.mapFileName( files[i]);
				File src = new File( baseDir, files[i]);
				// Only the first mapped name is used, and it is resolved against destDir.
				File dest = new File( destDir, mappedNames[0]);
				
				copyFile( src, dest);
			}
		}
	}
	
	
	protected void copySingleFile() {

		if ( ! srcFile.exists()) {
			throw new BuildException(StringDecoder.decode("")+ srcFile.getAbsolutePath() + StringDecoder.decode(""));
		}
		
		// With no destFile, the copy keeps the source file's name inside destDir, e.g. "in/a.xml"
		// becomes destDir/a.xml.
		if ( destFile == null) {
			destFile = new File( destDir, srcFile.getName());
		}
		
		copyFile( srcFile, destFile);
		
	}

	public void addFileSet( FileSet set) {
		fileSets.add( set);
	}
	
	public void addConfiguredParameter( Parameter param) {
		properties.setProperty( param.getName(), param.getValue());
	}
	
	/**
	 * Enforces that exactly one of srcFile or file sets is given, that some destination exists,
	 * that destFile is used only with srcFile, and that neither srcFile nor propertiesFile is a
	 * directory.
	 */
	protected void validate() throws BuildException {
		if (( srcFile == null) && ( fileSets.size() == 0)) {
			throw new BuildException(StringDecoder.decode(""));
		}
		
		if (( srcFile != null) && ( fileSets.size() > 0)) {
			throw new BuildException(StringDecoder.decode(""));
		}
		
		if (( destFile == null) && ( destDir == null)) {
			throw new BuildException(StringDecoder.decode(""));
		}
		
		if (( srcFile == null) && ( destFile != null)) {
			throw new BuildException(StringDecoder.decode(""));
		}
		
		if (( srcFile != null) && ( srcFile.isDirectory())) {
			throw new BuildException(StringDecoder.decode(""));
		}
		
		if (( propertiesFile != null) && ( propertiesFile.isDirectory())) {
			throw new BuildException(StringDecoder.decode("")+"" + propertiesFile.getPath());
		}
	}
	
	public void execute() throws BuildException {
		
		validate();
		
		if ( propertiesFile != null) {
			try {
				// Properties.load replaces existing keys, so a value in the file wins over a
				// nested parameter of the same name.
				properties.load( new FileInputStream( propertiesFile));
			} catch (IOException e) {
				throw new BuildException(StringDecoder.decode("")+ propertiesFile, e);
			}
		}
		
		// Whatever the copier writes to this writer is discarded
		OutputStream os = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter( os);
		
		// The writer and properties are set before any copy starts, because every call to copyFile
		// uses this copier.
		copier.setWriter( pw);
		copier.setProperties( properties);
		
		if ( srcFile != null) {
			copySingleFile();
			
		} 
		else {
			copyFileSets();
		}
	}
	
	@Override
	public void init() {
		super.init();
		copier 		= new FileCopier();
		properties 	= new Properties();
	}
	
	public void setDestDir( File destDir) {
		this.destDir = destDir;
	}
	
	public void setDestFile( File destFile) {
		this.destFile = destFile;
	}
	
	public void setFailOnError( boolean failOnError) {
		this.failOnError = failOnError;
	}
	
	public void setFlatten( boolean flatten) {
		this.flatten = flatten;
	}
	
	public void setPropertiesFile( File propertiesFile) {
		this.propertiesFile = propertiesFile;
	}
	
	public void setSrcFile( File srcFile) {
		this.srcFile = srcFile;
	}
}
