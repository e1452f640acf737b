/*
 * An SSLSocketFactory that forwards every socket-creation and cipher-suite call to a delegate
 * factory built once from a TLS SSLContext in the constructor.
 */
package com.velronia.ldap;

import com.velronia.logging.Logger2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import unnamed.StringDecoder;

public class TrustAllSocketFactory extends SSLSocketFactory {

	private SSLSocketFactory delegate;

	public TrustAllSocketFactory() {
        try {

            // Passing null key managers and null trust managers to init makes the JSSE provider
            // use its default ones.
            SSLContext sslcontext = SSLContext.getInstance( "TLS" );
            sslcontext.init(null, null, new SecureRandom());
            delegate = sslcontext.getSocketFactory();

        } catch ( Exception e ) {
            // If building the context fails, the error is only logged and delegate stays null, so
            // every later method call throws NullPointerException.
            Logger2.log( 40000 , this , StringDecoder.decode("") + e.getMessage());
        }
    }

	/**
	 * Static factory returning a fresh instance on each call; each new instance builds its own
	 * SSLContext.
	 */
	public static SocketFactory create() {
		return new TrustAllSocketFactory();
	}

	public Socket createSocket(InetAddress address, int port) throws IOException{
		return delegate.createSocket( address, port ) ;
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException{
		return delegate.createSocket( address, port, localAddress, localPort) ;
	}

	public String[] getDefaultCipherSuites(){
		return delegate.getDefaultCipherSuites() ;
	}

	public String[] getSupportedCipherSuites(){
		return delegate.getSupportedCipherSuites() ;
	}

	public Socket createSocket(Socket address, String host, int port, boolean autoClose) throws IOException{
		return delegate.createSocket( address, host, port, autoClose) ;
	}

	public Socket createSocket( String address, int port) throws IOException, UnknownHostException {
        try {
            return delegate.createSocket( address, port ) ;
        } catch ( UnknownHostException e ) {
            Logger2.log( 40000 , this , StringDecoder.decode("") + e.getMessage() );
            throw e;
        } catch ( IOException e ) {
            Logger2.log( 40000 , this , StringDecoder.decode("") + e.getMessage() );
            throw e;
        }
    }

	public Socket createSocket(String address, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException{
		return delegate.createSocket( address, port, localAddress, localPort) ;
	}
}
