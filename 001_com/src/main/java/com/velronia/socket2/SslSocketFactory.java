/*
 * Opens SSL sockets from the JVM's default SSLSocketFactory, either directly to a host or layered
 * over an existing socket. Every create method passes its socket through checkHost before
 * returning it, so all three turn on host name checking in the same way.
 */
package com.velronia.socket2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Creates SSL sockets through the JVM's default SSL socket factory.
 */
public class SslSocketFactory implements LayeredSocketFactory
{
  /**
   * The singleton instance of this class.
   */
  private static final SslSocketFactory INSTANCE= new SslSocketFactory();

  public Socket createSocket3(String ipAddress, int resolvePort) throws IOException, UnknownHostException
  {
    // SSLSocketFactory.getDefault() returns a javax.net.SocketFactory, which is enough here
    // because this overload exists on that base type.
    return checkHost(SSLSocketFactory.getDefault().  createSocket(ipAddress, resolvePort)) ;
  }

  public int hashCode()
  {
    return SslSocketFactory.class.hashCode();
  }

  public Socket createSocket4(Socket aSocket, String aHost, int aPort, boolean autoClose) throws IOException, UnknownHostException
  {
    // The cast is needed because only SSLSocketFactory declares the layering overload; autoClose
    // decides whether closing the returned socket also closes aSocket.
    return checkHost(( (SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(aSocket, aHost, aPort, autoClose));
  }

  public boolean equals(Object obj)
  {
    if( obj==null || !obj.getClass().equals(SslSocketFactory.class))
      return false ;

    return true ;
  }

  static SslSocketFactory getInstance()
  {
    return INSTANCE;
  }

  public Socket createSocket2(String randomHost, int randomPort, InetAddress m_localAddress, int m_localPort) throws IOException, UnknownHostException
  {
    return checkHost(SSLSocketFactory.getDefault().createSocket(randomHost, randomPort, m_localAddress, m_localPort)) ;    
  }

  // The handshake checks that the peer's certificate names the host connected to
  private static Socket checkHost(Socket socket)
  {
    // Casts to SSLSocket, so this relies on the default factory returning SSL sockets; a
    // ClassCastException would surface otherwise.
    SSLParameters params = ((SSLSocket) socket).getSSLParameters();
    // The TLS handshake normally starts on first I/O or startHandshake, so changing the parameters
    // right after creation still takes effect for that handshake.
    params.setEndpointIdentificationAlgorithm("HTTPS");
    ((SSLSocket) socket).setSSLParameters(params);
    return socket;
  }

}
