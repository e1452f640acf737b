/*
 * Abstract base for TCP clients that keeps one socket and its streams as shared state. Every
 * connect overload gets a socket from the replaceable socket factory, records the remote address,
 * then calls connectAction. connectAction applies the default timeout, caches the streams and
 * marks the client connected. Accessors read the socket directly, so they need a completed
 * connect. disconnect closes everything and clears the state so the client can connect again.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public abstract class SocketClient
{
  /**
   * Port for the connect overloads that take only a host; 0 until setDefaultPort is called.
   */
  protected int defaultPort;
  public static final String CRLF = "\r\n";
  protected OutputStream outputStream = null;
  protected InputStream inputStream = null;
  /**
   * Host string as passed in, or the numeric address text for InetAddress overloads.
   */
  protected String remoteAddress;
  /**
   * System.currentTimeMillis() taken at the end of the last connect.
   */
  protected long connectTime;
  /**
   * Read timeout in milliseconds applied by connectAction; 0 means reads wait without limit.
   */
  protected int defaultTimeout = 0;
  private static final SocketFactory DEFAULT_SOCKET_FACTORY = new DefaultSocketFactory();
  /**
   * disconnect closes this if it is set and still open.
   */
  protected Socket plainSocket = null;
  protected boolean connected = false;
  protected SocketFactory socketFactory = DEFAULT_SOCKET_FACTORY;

  protected Socket socket = null;

  /**
   * Runs after socket is assigned, so every cached stream comes from a socket that already carries
   * the default timeout.
   */
  protected void connectAction()
    throws IOException
  {
    this.socket.setSoTimeout(this.defaultTimeout);
    this.inputStream = this.socket.getInputStream();
    this.outputStream = this.socket.getOutputStream();
    this.connected = true;
    this.connectTime = System.currentTimeMillis();
  }

  /**
   * Reads the live socket, so it can differ from getDefaultTimeout after setTimeout, and it needs
   * a connected socket.
   */
  public int getTimeout()
    throws SocketException
  {
    return this.socket.getSoTimeout(); 
  }

  public void connect(InetAddress host, int port, InetAddress localAddress, int localPort)
    throws SocketException, IOException
  {
    this.remoteAddress = host.getHostAddress();
    this.socket = this.socketFactory.createSocket(host, port, localAddress, localPort);
    connectAction();
  }

  public void setDefaultPort(int port)
  {
    this.defaultPort = port;
  } 

  public void connect(String host)
    throws SocketException, IOException
  {
    connect(host, this.defaultPort);
  } 

  public void setTcpNoDelay(boolean flag)
    throws SocketException
  {
    this.socket.setTcpNoDelay(flag);
  }

  public int getDefaultTimeout()
  {
    return this.defaultTimeout;
  }

  /**
   * With no socket the value becomes the default for the next connect; otherwise it changes only
   * the current socket and leaves the default as it was.
   */
  public void setTimeout(int timeout)
    throws SocketException
  {
    if (this.socket == null)
    {
      this.defaultTimeout = timeout;
      return;
    }
    this.socket.setSoTimeout(timeout);
  } 

  public void connect(String host, int port, InetAddress localAddress, int localPort)
  throws SocketException, IOException
{
this.remoteAddress = host;
this.socket = this.socketFactory.createSocket(host, port, localAddress, localPort);
connectAction();
} 

  /**
   * If the system property read here is set, the local side binds to that address on an ephemeral
   * port (0). If resolving or connecting fails, it logs at level 40000 and connects unbound.
   * Example: with defaultTimeout 5000 the fallback calls createSocket(host, port, 5000); with 0 it
   * calls createSocket(host, port).
   */
  public void connect( String host, int port)
    throws SocketException, IOException
  {
    this.remoteAddress = host;
    String bindAddress;
     if ((bindAddress =System.getProperty(StringDecoder.decode(""))) != null)
    {
       try {
        final InetAddress inetaddress = InetAddress.getByName(bindAddress);
        this.socket = this.socketFactory.createSocket(host, port, inetaddress, 0);
     } catch (IOException e) {
        LoggingFW.log( 40000 , this, StringDecoder.decode("")+ bindAddress + StringDecoder.decode("") + e.getMessage());
        // Only a positive default is passed to the factory as a connect timeout.
        if (this.defaultTimeout > 0)
           this.socket = this.socketFactory.createSocket(host, port, this.defaultTimeout);
        else
           this.socket = this.socketFactory.createSocket(host, port);
     }
    }
    else if (this.defaultTimeout > 0)
    {
      this.socket = this.socketFactory.createSocket(host, port, this.defaultTimeout);
    }
    else
    {
      this.socket = this.socketFactory.createSocket(host, port);
    }
    connectAction();
  } 

  public boolean isConnected()
  {
    return this.connected;
  }

  public void connect(InetAddress host)
    throws SocketException, IOException
  {
    connect(host, this.defaultPort);
  }

  public boolean getTcpNoDelay()
    throws SocketException
  {
    return this.socket.getTcpNoDelay();
  }

  /**
   * Resets the same values the field initializers give: no streams, not connected, port and
   * timeout 0, default factory.
   */
  public SocketClient()
  {
    this.outputStream = null;
    this.inputStream = null;
    this.connected = false;
    this.defaultPort = (this.defaultTimeout = 0);
    this.socketFactory = DEFAULT_SOCKET_FACTORY;
  } 
 
  /**
   * Needs this client to be connected, since getRemoteAddress reads the socket.
   */
  public boolean isSameHost(Socket other) {
     return other.getInetAddress().equals( getRemoteAddress());
  } 
  public void setDefaultTimeout( int timeout) {
    this.defaultTimeout = timeout;
  }

  /**
   * Closes the socket, then plainSocket, then both streams, and clears the references. After that
   * isConnected is false and setTimeout sets the default again.
   */
  public void disconnect() throws IOException {
    this.socket.close();
    if ( plainSocket != null && ! plainSocket.isClosed()) {
       plainSocket.close();
    }
    inputStream.close();
    outputStream.close();
    this.socket = null;
    this.inputStream = null;
    this.outputStream = null;
    this.connected = false;
  }

  public int getRemotePort() {
    return this.socket.getPort();
  }

  public InetAddress getLocalAddress() {
    return this.socket.getLocalAddress();
  }


  public int getDefaultPort()
  {
    return this.defaultPort;
  }

  public void setSoLinger(boolean flag, int linger)
    throws SocketException
  {
    this.socket.setSoLinger(flag, linger);
  }

  public int getLocalPort()
  {
    return this.socket.getLocalPort();
  } 
  /**
   * Null restores the shared default factory; only later connects are affected.
   */
  public void setSocketFactory(SocketFactory socketfactory) {
     if ( socketfactory == null) {
        this.socketFactory = DEFAULT_SOCKET_FACTORY;
     } else {
        this.socketFactory = socketfactory;
     }
  } 
 
  public int getSoLinger()
    throws SocketException
  {
    return this.socket.getSoLinger();
  }

  /**
   * Comes from the live socket, not from the remoteAddress field.
   */
  public InetAddress getRemoteAddress()
  {
    return this.socket.getInetAddress();
  }

   /**
    * No local binding and no connect timeout are passed to the factory.
    */
   public void connect(InetAddress host, int port) throws SocketException, IOException {
      this.remoteAddress = host.getHostAddress();
      this.socket = this.socketFactory.createSocket( host, port);
      connectAction();
   }

}
