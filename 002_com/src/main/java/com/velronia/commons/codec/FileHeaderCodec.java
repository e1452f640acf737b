package com.velronia.commons.codec;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.interfaces.FileCodec;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

/**
 * Reads a file and creates a String header wrapper for it. The inverse
 * takes a File with the conventional header and generates another
 * File from it.
 *
 */
@SuppressWarnings({ "nls" })
public class FileHeaderCodec implements FileCodec {
	protected static Set<String> excludedNames = new HashSet<String>();
	
	static {
		String temp;
		if ( (temp = System.getProperty( StringDecoder.decode( "" ))) != null ) {
			excludedNames.addAll( FileUtils.splitList( temp ));
		} else {
			excludedNames.add( StringDecoder.decode( "" ));
			excludedNames.add( StringDecoder.decode( "" ));
			excludedNames.add( StringDecoder.decode( "" ));
			excludedNames.add( StringDecoder.decode( "" ));
			excludedNames.add( StringDecoder.decode( "" ));
			excludedNames.add( StringDecoder.decode( "" ));
			excludedNames.add( StringDecoder.decode( "" ));
			excludedNames.add( StringDecoder.decode( "" ));
			excludedNames.add( StringDecoder.decode( "" ));
			excludedNames.add( StringDecoder.decode( "" ));
		}
	}
	
	
	protected static String extension = "";

	public static String getExtension() {
		return extension;
	}

	protected long timestamp;
	
	public FileHeaderCodec() {
		this.timestamp = System.currentTimeMillis();
	}

	@Override
	public Map<String,String> readHeader(File source) throws VelroniaException {
		if ( source == null ) {
			throw new VelroniaException( StringDecoder.decode( "" ), 104 ); 
		}
		if ( !source.exists()) {
			throw new VelroniaException( StringDecoder.decode( "" ) + source.getAbsolutePath(), 104 ); 
		} else {
			if ( !FileUtils.extractExtension( source.getName(), true ).equals( extension )) {
				throw new VelroniaException( StringDecoder.decode( "" ) + source.getName() + StringDecoder.decode( "" ), 105 ); 
			}
		}
		InputStream in = null;
		try { 
			parseTimestamp( source.getName());
			in = new BufferedInputStream( new FileInputStream( source ));
			Map<String, String> map = readHeaders(in);
			
			String base64VaultPath = map.get( "" );
			String lmVal = map.get( "" );
			String szVal = map.get( "" );

			boolean compressed = map.get( "" ) != null && map.get( "" ).equalsIgnoreCase( StringDecoder.decode( "" ));
					if ( base64VaultPath == null || lmVal == null || szVal == null ) {
						throw new VelroniaException( StringDecoder.decode( "" ), 105 ); 
					}
					// Extract size from the header
					long size = -1, lmod = -1;
					size = FileUtils.parseLongOr( szVal, -1 );
					lmod = FileUtils.parseLongOr( lmVal, -1 );
					if ( size == -1 ) {
						throw new VelroniaException( StringDecoder.decode( "" ), 105 ); 
					}

					// Extract the actual path of the file as known to the user
					String path = new String( ByteCodec.decode( base64VaultPath.toCharArray()), StandardCharsets.UTF_8 );			


					// Refuse to overwrite an existing file
					File dest = new File( path );
					if ( dest.exists()) {
						throw new VelroniaException( StringDecoder.decode( "" ) + path, 100 );
					}

					// Copy content
					if ( compressed ) {
						in = new GZIPInputStream( in );
					}
					if ( !FileUtils.saveStream( dest, in )) { 
						throw new VelroniaException( StringDecoder.decode( "" ), 103 );
					}
					if ( !dest.exists()) { 
						throw new VelroniaException( StringDecoder.decode( "" ), 103 ); 
					}

					if ( dest.length() != size ) {
						LoggingFW.log( 30000, this, StringDecoder.decode( "" ) + dest.getAbsolutePath() + StringDecoder.decode( "" ) + StringDecoder.decode( "" ) + size + StringDecoder.decode( "" ) + dest.length());
					}

					// Restore last modified time
					if ( lmod > 0 ) {
						dest.setLastModified( lmod );
					} else {
						LoggingFW.log( 30000, this, StringDecoder.decode( "" ) + dest.getAbsolutePath() + StringDecoder.decode( "" ) + lmVal + StringDecoder.decode( "" ));
					}

					return map;
		} catch ( IOException e ) {
			throw new VelroniaException( StringDecoder.decode( "" ), 103 );
		} finally {
			if ( in != null ) { 
				try {
					in.close();
				} catch (IOException e) {
					LoggingFW.log( 40000, this, StringDecoder.decode( "" ) +source.getAbsolutePath() + StringDecoder.decode( "" ) + e.getMessage());
				}
			}			
		}
	}
	
	protected boolean isFilterEnabled() { return true; }

	
	protected boolean isCompressible( String name ) {
		if ( !isFilterEnabled() ) {
			return true;
		}
		String ext = FileUtils.extractExtension(name, true);
		if ( ext == null || ext.length() < 2 ) {
			return true;
		} else {
			if ( excludedNames.contains( ext )) { return false; }
			else { return true; }
		}
	}

	public long getTimestamp() { return this.timestamp; }

	@Override
	public Map<String, String> readHeaders(InputStream in) throws VelroniaException {
	    try {
			InternetHeaders headers = new InternetHeaders(in);
			Map<String, String> map = new HashMap<String, String>();
			for ( Enumeration<?> e = headers.getAllHeaders(); e.hasMoreElements();) {
				Header h = (Header) e.nextElement();
				map.put( h.getName(), h.getValue());
			}
			return map;
		} catch (MessagingException e) {
			throw new VelroniaException( StringDecoder.decode( "" ), 105 ); 
		}
	}
	
	public void setTimestamp( long l ) { this.timestamp = l; }
	
	@Override
	public Map<String,String> readHeaderFile( File source ) throws VelroniaException {
		InputStream in = null;
		Map<String, String> map = null;
		try {
			in = new BufferedInputStream( new FileInputStream( source ));
			map = readHeaders(in);
			parseTimestamp( source.getName());						 
		} catch ( FileNotFoundException e ) {
			throw new VelroniaException( StringDecoder.decode( "" ) + source.getAbsolutePath() + StringDecoder.decode( "" ), 101 ); 
		} finally {
			if ( in != null ) {
				try {
					in.close();
				} catch (IOException e) {
					LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + source.getAbsolutePath());
				}
			}
		}
		return map;
	}

	@Override
	public String generateFileName( File source ) {
		return timestamp + FileUtils.randomString(5) + this.extension;
	}
	
	protected boolean parseTimestamp( String fileName ) {
		try {
			timestamp = FileUtil2.getTimestampFromName(fileName);
			return true;
		} catch ( VelroniaException e ) {
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + fileName );
			timestamp = -1;
			return false;
		}
	}
	
	
	@Override
	public long writeFile( File source, Map<String,String> attributes, File dest, boolean compress ) throws VelroniaException {

		// Validate input
		if ( source == null ) {
			throw new VelroniaException( StringDecoder.decode( "" ), 104 ); 
		}
		if ( !source.exists() ) {
			throw new VelroniaException( StringDecoder.decode( "" ) + source.getAbsolutePath(), 104 ); 
		} 

		// Compression filter
		OutputStream out = null;
		if ( compress && !isCompressible( source.getName()) ) {
			compress = false;
		}
		
		String prop = buildHeader( source, attributes, compress);
				
		try {
			out = new BufferedOutputStream( new FileOutputStream( dest ));
			out.write( prop.getBytes());

			// Write content to output stream
			out = compress ? new GZIPOutputStream(out) : out;
			FileUtil2.copyFileTo( source, out );
			return 0;
		} catch ( IOException e ) {
			throw new VelroniaException( StringDecoder.decode( "" ) + e.getMessage(), 103 ); 
		} finally {
			try {
				if ( out != null ) out.close();
			} catch ( IOException e ) {
				LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + e.getMessage());
			}
		}
	}

	String buildHeader( File src, Map<String,String> attributes, boolean compress ) {
		StringBuffer sb = new StringBuffer();
		
		// Add path - base 64 encoded
		String base64VaultPath = new String(ByteCodec.encode( src.getAbsolutePath().getBytes(StandardCharsets.UTF_8)));

		// Prepare list of headers
		if ( attributes == null ) { attributes = new HashMap<String,String>(); }
		attributes.put( "", compress ? StringDecoder.decode( "" ) : "" );
		attributes.put( "", base64VaultPath );
		attributes.put( "", String.valueOf( src.lastModified()));
		attributes.put( "", String.valueOf( src.length()));

		InternetHeaders internetHeaders = new InternetHeaders();
		for ( Iterator<String> it =  attributes.keySet().iterator(); it.hasNext(); ) {
			String name = it.next();
			String value = attributes.get( name );
			internetHeaders.addHeader(name, value);
		} 
		for ( Enumeration<?> headers = internetHeaders.getAllHeaderLines(); headers.hasMoreElements(); ) {
			String header = (String) headers.nextElement();
			sb.append( header ).append( "\r\n" );
		}
		sb.append( "\r\n" );
		return sb.toString();
	}
	
}
