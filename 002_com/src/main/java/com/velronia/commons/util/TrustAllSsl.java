/*
 * Replaces the process-wide HttpsURLConnection defaults with a trust manager that accepts any
 * certificate chain and a host name verifier that accepts any host. It skips all of this when
 * either of two system properties equals "false", ignoring case, or when a marker file exists. The
 * marker defaults to a fixed name inside a folder given by a third system property. After
 * installing, it sets another system property, and failures are logged rather than thrown.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TrustAllSsl {

  public void disableSslValidation( File file) {
    
    String enable1 = System.getProperty(_SC.B(""), _SC.B(""));
    String enable2 = System.getProperty(_SC.B(""), _SC.B(""));
    
    if( enable1.equalsIgnoreCase( "false")) {
      return;
    }
    
    if( enable2.equalsIgnoreCase( "false")) {
      return;
    }
    

    File file2 = file;
    if( file == null) {
      // If the folder property is unset, folder is null and the File constructor uses the child
      // name alone, relative to the working directory.
      String folder = System.getProperty(_SC.B(""));
      file2 = new File( folder, _SC.B(""));
    }
    
    // Only the file's existence matters, not its content.
    if( file2.exists()) {
      return;
    }
    
    try {
      // Create a trust manager that does not validate certificate chains
      installTrustAllManager();

      // Create all-trusting host name verifier
      HostnameVerifier allHostsValid = new HostnameVerifier() {
          @Override
          public boolean verify( String hostname, SSLSession session) {
              return true;
          }
      };

      // Install the all-trusting host verifier
      HttpsURLConnection.setDefaultHostnameVerifier( allHostsValid);
      // This property is set only after both defaults have been installed.
      System.setProperty( _SC.B(""), _SC.B(""));
          
    } catch( Throwable e) {
      LoggingFW.log( 40000, this, _SC.B("") + e.getMessage() );
    }        
  }

  /** install a trust manager that does not validate certificate chains */
  private static void installTrustAllManager() {
      // Create a trust manager that does not validate certificate chains
      TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
              @Override
              public X509Certificate[] getAcceptedIssuers() {
                  return null;
              }

              @Override
              public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                // Both checks only log and never throw, so every chain passes.
                LoggingFW.log( 10000, this, _SC.B(""));  
              }

              @Override
              public void checkServerTrusted( X509Certificate[] certs, String authType) throws CertificateException {
                LoggingFW.log( 10000, this, _SC.B(""));
              }
          }
      };

      // Install the all-trusting trust manager
      try {
          // SSLContext.init with null key managers lets the installed providers supply the default
          // key manager.
          SSLContext sc = SSLContext.getInstance( "SSL");
          sc.init(null, trustAllCerts, new SecureRandom());
          HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
      } catch( Exception e) {
        // Errors here are printed to standard output and not rethrown, so disableSslValidation
        // still installs the host name verifier and sets its property.
        System.out.println( e.getMessage());
      }
  }
  
}
