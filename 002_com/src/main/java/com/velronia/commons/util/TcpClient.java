package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.VelroniaRuntimeException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import unnamed.StringDecoder;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Simple TCP client.
 */
public class TcpClient {

  private static final String EMPTY_TEXT = "";

  private static final int BUFFER_SIZE = 2048;

  private static final int DEFAULT_TIMEOUT = 1000;
  private static final int INT_SIZE = Integer.SIZE / Byte.SIZE;

  
  private String host;
  private int port;
  private int timeoutMillis;

  public TcpClient() {
  }

  /**
   * TCP client constructor for default timeout, {@link TcpClient#DEFAULT_TIMEOUT}.
   * 
   * @param host the host to connect to (null allowed)
   * @param port the port
   */
  public TcpClient(String host, int port) {
    this(host, port, DEFAULT_TIMEOUT);
  }

  /**
   * TCP client constructor.
   * 
   * @param host the host to connect to (null allowed)
   * @param port the port
   * @param timeoutMillis the socket read timeout in MILLISECONDS (0 means no timeout)
   */
  public TcpClient(String host, int port, int timeoutMillis) {
    if (timeoutMillis < 0) {
      throw new IllegalArgumentException(StringDecoder.decode(""));
    }
    this.host = host;
    this.port = port;
    this.timeoutMillis = timeoutMillis;
  }

  /**
   * Sends an identification request to the host.
   * 
   * @param sb Receives the error message, if any
   * @return 0 if there is an error, 1 if everything is okay, 2 if the response does not confirm success
   */
  public int checkStatus(StringBuffer sb) {
    StringBuffer msg = new StringBuffer();
    String directive = buildIdentifier();

    boolean flag;
    byte[] req = directive.getBytes();
    try {
      flag = sendAndCheckQuiet(req, msg);
    } catch (VelroniaException e) {
      sb.append(e.getMessage());
      return 0;
    }

    if (!flag) {
      return 2;
    }

    return 1;
  }

  /**
   * Sends and checks the request with the server.
   * 
   * @param in Request bytes
   * @param out The response; any previous content is used as log prefix and cleared
   * @param stamp Optional text added to the log entry
   * @return True if there is no error
   * @throws VelroniaException In case something bad happens
   */
  public boolean sendAndCheck(byte[] in, StringBuffer out, String stamp) throws VelroniaException {
    try {
      String prevCapacity = "";
      if (out != null && out.length() > 0) {
        prevCapacity = out.toString();
        out.setLength(0);
      }

      if (stamp == null || stamp.isEmpty()) {
        LoggingFW.log(10000, "", prevCapacity + StringDecoder.decode("") + in.length);
      } else {
        LoggingFW.log(10000, "", prevCapacity + StringDecoder.decode("") + in.length + StringDecoder.decode("") + stamp);
      }

      byte[] rawBytes = exchange(in);

      String ret = new String(rawBytes, StandardCharsets.US_ASCII);
      out.append(ret);

      if (ret.contains(StringDecoder.decode(""))) {
        LoggingFW.log(10000, "", prevCapacity + "" + ret);
        return true;
      }
    } catch (UnknownHostException e) {
      throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
    } catch (IOException e) {
      throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
    }

    return false;
  }

  /**
   * Decides if the response from the server is successful or not
   * 
   * @param b Response from the server
   * @return True if the response is okay
   */
  public static boolean isSuccess(byte[] b) {
    String s = new String(b, StandardCharsets.US_ASCII);
    if (s.contains("") && !s.contains(StringDecoder.decode(""))) {
      return true;
    }

    return false;
  }

  /**
   * Sends a request to the host and returns the response. Sockets and input stream objects used to communicate are closed before this method
   * returns. The data is sent in chunks, each preceded by its 4 byte length, and terminated by a zero length.
   * 
   * @param in Clear text request
   * @return Response, as given by the host
   * @throws IOException
   * @see TcpClient#exchange(byte[])
   */
  public byte[] sendRequest(InputStream in) throws IOException {
    Socket soc = null;
    OutputStream out = null;
    InputStream ret = null;

    try {
      soc = new Socket(host, port);
      out = new BufferedOutputStream(soc.getOutputStream());

      soc.setSoTimeout(timeoutMillis);
      out.write(toAsciiBytes(StringDecoder.decode("")));
      out.flush();

      byte[] byt = new byte[BUFFER_SIZE];
      ret = soc.getInputStream();

      int bytCount;
      bytCount = in.read(byt);
      while (bytCount >= 0) {
        out.write(ByteBuffer.allocate(4).putInt(bytCount).array());
        out.write(byt, 0, bytCount);

        // The server answers early only when it rejects the request
        if (ret.available() > 0) {
          throw new IOException(StringDecoder.decode("") + new String(checkError(readAll(ret)), StandardCharsets.US_ASCII));
        }

        bytCount = in.read(byt);
      }

      out.write(new byte[4]);
      out.flush();
      return checkError(readAll(ret));
    } finally {
      if (out != null)
        out.close();
      if (ret != null)
        ret.close();
      if (soc != null)
        soc.close();
    }
  }

  /**
   * Sends a request to the host and returns the response.
   * 
   * @param in Clear text request
   * @return Response, as given by the host
   * @throws IOException
   */
  public byte[] exchange(byte[] in) throws IOException {
    return sendRequest(new ByteArrayInputStream(in));
  }

  /**
   * Reads everything from an InputStream
   * 
   * @param in InputStream to read from
   * @return a byte array from the InputStream
   * @throws IOException
   */
  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] tmpbuf = new byte[1000 * 2];
    int count = 0;
    do {
      count = in.read(tmpbuf);
      baos.write(tmpbuf, 0, count);
    } while (count > 0 && in.available() > 0);
    return baos.toByteArray();
  }

  /**
   * Builds the identification request text.
   * 
   * @return The final string used in the request
   */
  public static String buildIdentifier() {
    String SEPARATOR = StringDecoder.decode("");
    String X = StringDecoder.decode("");
    String B = StringDecoder.decode("");
    String H = StringDecoder.decode("");
    if (System.currentTimeMillis() < 0L) {
      SEPARATOR = StringDecoder.decode("");
      X = StringDecoder.decode("");
      B = StringDecoder.decode("");
      H = StringDecoder.decode("");
    }

    StringBuffer buffer = new StringBuffer();
    buffer.append(H).append(X).append(SEPARATOR).append(B);
    return buffer.toString();
  }

  /**
   * Sends the request and checks the response, without an extra log stamp.
   * 
   * @param in Request bytes
   * @param out The response
   * @return True if there is no error
   * @throws VelroniaException In case of an error
   * @see TcpClient#sendAndCheck(byte[], StringBuffer, String)
   */
  public boolean sendAndCheckQuiet(byte[] in, StringBuffer out) throws VelroniaException {
    return sendAndCheck(in, out, null);
  }


  /**
   * Returns the data, if it is not an error, otherwise throws a RuntimeException.
   * 
   * @param in the data with the reported error
   * @return the data, if no error
   * @throws VelroniaRuntimeException if the data contains an error
   */
  private byte[] checkError(byte[] in) {
    String asciiString = new String(in, StandardCharsets.US_ASCII);
    if (asciiString.startsWith(StringDecoder.decode(""))) {
      throw new VelroniaRuntimeException(StringDecoder.decode("") + asciiString);
    }
    return in;
  }

  /**
   * Sends a probe to the server and checks its reply to see if the server is alive.
   * 
   * @return True if the server replied as expected
   * @throws IOException
   */
  public boolean ping() throws IOException {
    Socket soc = null;
    OutputStream out = null;
    InputStream ret = null;

    try {
      soc = new Socket(host, port);
      out = soc.getOutputStream();

      soc.setSoTimeout(timeoutMillis);
      out.write(toAsciiBytes(StringDecoder.decode("")));
      out.flush();

      byte[] byt = new byte[INT_SIZE];
      ret = soc.getInputStream();

      int total = 0, bytCount = 0;
      do {
        bytCount = ret.read(byt, total, Math.max(byt.length - total, 0));
        total += bytCount;
      } while (bytCount > 0);

      // A little bit of housecleaning
      out.close();
      ret.close();
      soc.close();

      return Arrays.equals(byt, toAsciiBytes(StringDecoder.decode("")));

    } catch (Exception e) {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
    } finally {
      if (out != null)
        out.close();
      if (ret != null)
        ret.close();
      if (soc != null)
        soc.close();
    }

    return false;
  }

  private static byte[] toAsciiBytes(String s) {
    return s.getBytes(StandardCharsets.US_ASCII);
  }


	
	private int timeout = 15000; //15 sec

	public void setTimeout(int p_ms){
		timeout=p_ms;
	}

	/**
	 * Sends the message followed by a line terminator and reads the reply.
	 * @param p_addr
	 * @param p_port
	 * @param p_msg
	 * @return the reply read from the server
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public String sendLine(InetAddress p_addr, int p_port, String p_msg) throws UnknownHostException,IOException{
		Socket s = new Socket(p_addr, p_port);
		s.setSoTimeout(timeout);
		OutputStream os = s.getOutputStream();
		os.write((p_msg+"\r\n").getBytes()); //msg should be well formatted //$NON-NLS-1$
		os.flush();

		String reply = FileUtils.readStreamToString(s.getInputStream(), 0);
		s.close();
		
		return reply;
	}
	
	public int getTimeout(){return timeout;}

	/**
	 * Conversation should not last for more than timeout is in effect.
	 * @param p_addr
	 * @param p_port
	 * @param p_toSend the byte array to be sent
	 * @param p_readInto it should be as large in bytes as the largest incoming data
	 * @return number of bytes read
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public int sendAndReceive(InetAddress p_addr, int p_port, byte[] p_toSend, byte[] p_readInto) throws UnknownHostException,IOException{
		Socket s = new Socket();
		s.setSoTimeout(timeout);
		s.connect(new InetSocketAddress(p_addr, p_port),timeout);
		OutputStream os = s.getOutputStream();
		os.write(p_toSend); 
		os.flush();

		int bytesRead = FileUtils.readBytes(s.getInputStream(), p_readInto);
		s.close();
		
		return bytesRead;
	}
	
	public static void main(final String[] args) {
		TcpClient sc = new TcpClient();
		try {

			String result = sc.sendLine( InetAddress.getLoopbackAddress(), 51110, StringDecoder.decode("")); //$NON-NLS-1$

			System.out.println(result);
		}
		catch (final UnknownHostException p_e) {
			p_e.printStackTrace();
		}
		catch (final IOException p_e) {
			p_e.printStackTrace();
		}
	}
}
