package com.velronia.dns;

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
  protected int defaultPort;
  public static final String CRLF = "\r\n";
  protected OutputStream output = null;
  protected InputStream input = null;
  protected String remoteHost;
  protected long connectTime;
  protected int defaultTimeout = 0;
  private static final SocketFactory2 DEFAULT_SOCKET_FACTORY = new DefaultSocketFactory();
  protected Socket proxySocket = null;
  protected boolean connected = false;
  protected SocketFactory2 socketFactory = DEFAULT_SOCKET_FACTORY;

  protected Socket socket = null;

  protected void initStreams()
    throws IOException
  {
    this.socket.setSoTimeout(this.defaultTimeout);
    this.input = this.socket.getInputStream();
    this.output = this.socket.getOutputStream();
    this.connected = true;
    this.connectTime = System.currentTimeMillis();
  }

  public int getTimeout()
    throws SocketException
  {
    return this.socket.getSoTimeout(); 
  }

  public void connect(InetAddress host, int port, InetAddress localAddress, int localPort)
    throws SocketException, IOException
  {
    this.remoteHost = host.getHostAddress();
    this.socket = this.socketFactory.createLocalAddressSocket(host, port, localAddress, localPort);
    initStreams();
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
this.remoteHost = host;
this.socket = this.socketFactory.createLocalSocket(host, port, localAddress, localPort);
initStreams();
} 

  public void connect( String host, int port)
    throws SocketException, IOException
  {
    this.remoteHost = host;
    String bindAddress;
     if ((bindAddress =System.getProperty(StringDecoder.decode(""))) != null)
    {
       try {
        final InetAddress inetaddress = InetAddress.getByName(bindAddress);
        this.socket = this.socketFactory.createLocalSocket(host, port, inetaddress, 0);
     } catch (IOException e) {
        LoggingFW.log( 40000 , this, StringDecoder.decode("")+ bindAddress + StringDecoder.decode("") + e.getMessage());
        if (this.defaultTimeout > 0)
           this.socket = this.socketFactory.createSocketWithTimeout(host, port, this.defaultTimeout);
        else
           this.socket = this.socketFactory.createSocketToHost(host, port);
     }
    }
    else if (this.defaultTimeout > 0)
    {
      this.socket = this.socketFactory.createSocketWithTimeout(host, port, this.defaultTimeout);
    }
    else
    {
      this.socket = this.socketFactory.createSocketToHost(host, port);
    }
    initStreams();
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

  public SocketClient()
  {
    this.output = null;
    this.input = null;
    this.connected = false;
    this.defaultPort = (this.defaultTimeout = 0);
    this.socketFactory = DEFAULT_SOCKET_FACTORY;
  } 
 
  public boolean isSameHost(Socket other) {
     return other.getInetAddress().equals( getRemoteAddress());
  } 
  public void setDefaultTimeout( int timeout) {
    this.defaultTimeout = timeout;
  }

  public void disconnect() throws IOException {
    this.socket.close();
    if ( proxySocket != null && ! proxySocket.isClosed()) {
       proxySocket.close();
    }
    input.close();
    output.close();
    this.socket = null;
    this.input = null;
    this.output = null;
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
  public void setSocketFactory(SocketFactory2 socketfactory) {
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

  public InetAddress getRemoteAddress()
  {
    return this.socket.getInetAddress();
  }

   public void connect(InetAddress host, int port) throws SocketException, IOException {
      this.remoteHost = host.getHostAddress();
      this.socket = this.socketFactory.createSocketToAddress( host, port);
      initStreams();
   }

}
