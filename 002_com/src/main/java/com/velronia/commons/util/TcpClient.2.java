package com.velronia.commons.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import unnamed.StringDecoder;

public class TcpClient {
	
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

		String reply = FileUtils.readStreamToString(s.getInputStream());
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

		int bytesRead = FileUtils.readInto(s.getInputStream(), p_readInto);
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
