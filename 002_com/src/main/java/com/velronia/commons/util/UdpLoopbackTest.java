/*
 * Sends a payload built from the ByteConverter encodings of 1 and 50000 through SocketClient to
 * port 31000 on the loopback address, then prints the reply buffer read as a long.
 */
package com.velronia.commons.util;

import java.io.IOException;
import java.net.InetAddress;

import junit.framework.TestCase;

public class UdpLoopbackTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	public void checkLoopbackSend(){
		SocketClient client = new SocketClient();
		byte port[] = FileUtil2.concat(ByteConverter.toBytes(1), ByteConverter.toBytes(50000));
		byte receive[] = new byte[8];
		try {
			int r = client.sendAndReceive(InetAddress.getLoopbackAddress(), 31000, port, receive);
			System.out.println(unnamed.StringDecoder.decode("")+r+unnamed.StringDecoder.decode("")+ByteConverter.bytesToLong(receive));
		} catch (IOException e) {
			// An I/O failure is only printed, so the test does not fail on it.
			e.printStackTrace();
		}
				
	}

}
