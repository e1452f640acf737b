/*
 * JUnit test that starts a DatagramReceiver on port 4445 with a handler printing each datagram's
 * buffer length and last byte. It then sends an encoded int 1 through SocketClient and reads back
 * 8 bytes. Those bytes are checked to decode to a recent timestamp. The receiver is closed after a
 * two-second pause.
 */
package com.velronia.udpft;

import com.velronia.commons.server.HandlerFactory;
import com.velronia.commons.util.ByteConverter;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.SocketClient;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class UdpFileTransferTest2 {

	int port = 4445;


	@Before
	public void setUp() throws Exception {

	}

	@After
	public void tearDown() throws Exception {
	}


	@Test
	public void testRoundTrip() {
		PacketHandler packetHandler = new PacketHandler() {
			@Override
			public HandlerFactory createHandler() {
				return new SocketHandlerFactory();
			}

			@Override
			public void handlePacket(DatagramSocket ds, DatagramPacket dp) throws IOException {
				// getData returns the whole buffer, so the printed length and last byte reflect
				// the buffer, not just the received bytes.
				byte[] actual = dp.getData();

				System.out.println(unnamed.M.B("") + actual.length + unnamed.M.B("") + actual[actual.length-1]);

			}

		};

		DatagramReceiver server = new DatagramReceiver(port, packetHandler);
		try {
			server.start(true);
		} catch(IOException ae) {
			Assert.fail(ae.getMessage());
		}

		SocketClient client = new SocketClient();
		byte[] output = ByteConverter.toBytes(1);
		byte[] input = new byte[8];

		try {
			client.sendAndReceive(InetAddress.getLoopbackAddress(), port, output, input);
			long tm = ByteConverter.bytesToLong(input);
			// The reply is read as a millisecond timestamp and must be under an hour old.
			Assert.assertTrue(tm > System.currentTimeMillis() - 1000 * 60 * 60); // One hour
			System.out.println(unnamed.M.B("") + tm);
		} catch (UnknownHostException ae) {
			// Network failures are only printed, so the test still passes without a reply.
			ae.printStackTrace();
		} catch (IOException ae) {
			ae.printStackTrace();
		}
		FileUtil2.sleep(2000);
		server.close();
		System.out.println(unnamed.M.B(""));
		FileUtil2.sleep(2000);

	}


}
