package com.velronia.commons.letsencrypt;

import com.velronia.commons.util.Platform;
import com.velronia.util.ProcessRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

import unnamed.StringDecoder;

/**
 * Checks the version of an OpenSSL executable
 */
public class OpenSSLVersionChecker {

	private static final String LOG_TAG = "OpenSSLVersionChecker" ;

	/**
	 * Checks the version of the given OpenSSL executable
	 * @param opensslExecutable Complete path to the OpenSSL executable
	 * @return 1, 3 or 1000 depending on the detected version, -1 if the executable is missing,
	 * -2 if it exits with a non-zero code, -3 if no version information is found
	 */
	public int checkVersion( String opensslExecutable ) {
		if( ! new File( opensslExecutable ).exists() &&  Platform.isOsCheckZero()  ) {
			LoggingFW.log( 10000, LOG_TAG, opensslExecutable + StringDecoder.decode("") ) ;
			return -1 ;
		}
		ProcessRunner pr = new ProcessRunner() ;
		ByteArrayOutputStream baos1 = new ByteArrayOutputStream() ;
		ByteArrayOutputStream baos2 = new ByteArrayOutputStream() ;
		
		String []args = new String [] {
				opensslExecutable,
				StringDecoder.decode("")
		} ;
		int evc = pr.runProcess( args, baos1, baos2, null, null, 0 ) ;
		try { Thread.sleep(2000) ; } catch (InterruptedException e) {e.printStackTrace();}
				
		String stdOut = new String( baos1.toByteArray() ) ;
		String stdErr = new String( baos2.toByteArray() ) ;
		
		LoggingFW.log( 10000, LOG_TAG, StringDecoder.decode("")+stdOut+StringDecoder.decode("") ) ;
		LoggingFW.log( 10000, LOG_TAG, StringDecoder.decode("")+stdErr+StringDecoder.decode("") ) ;
		
		if( evc != 0 ) {
			LoggingFW.log( 10000, LOG_TAG, StringDecoder.decode("") + opensslExecutable + StringDecoder.decode("") + evc ) ;
			return -2 ;
		}else {
			String osslVersionText = RegexUtils.firstMatch( stdOut, StringDecoder.decode("") ) ; 
			if( osslVersionText == null || osslVersionText.length() == 0 ) {
				LoggingFW.log( 10000, LOG_TAG, StringDecoder.decode("") + stdOut + StringDecoder.decode("") + stdErr + StringDecoder.decode("")) ;
				return -3 ;
			}else if( osslVersionText.toLowerCase().startsWith( StringDecoder.decode("") ) ) {
				String sOpenSSLVersion = osslVersionText.substring( StringDecoder.decode("").length() ) ;
				if( sOpenSSLVersion.startsWith( StringDecoder.decode("") )) {
					return 1 ;
				}else if( sOpenSSLVersion.startsWith( StringDecoder.decode("")) ) {
					return 3 ;
				}
				return 1000 ;
			}else {
				return -3 ;
			}
		}
	}
}
