/*
 * Starts a UdpReceiver on port 4445 with an anonymous UdpHandler whose factory builds
 * FileTransferHandler. It then sends the integer 1 through SocketClient and expects an 8-byte
 * reply holding a recent time. Afterwards it stops the server between two-second sleeps.
 */
package com.velronia.transfer;

import static unnamed.StringDecoder.decode;

import com.velronia.common.cache.SocketHandlerFactory;
import com.velronia.util.ByteConversions;
import com.velronia.util.FileUtils;
import com.velronia.util.SocketClient;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TransferTest
	{

int port = 4445;

	@Before
	public void setUp() throws Exception
		{
		}
	
	@Test
	public void testTransfer()
		{
		// The factory hands connections to FileTransferHandler; handlePacket only prints what
		// arrived.
		UdpHandler udpHandler = new UdpHandler()
		{
			
			@Override
			public void handlePacket(DatagramSocket socket, DatagramPacket packet) throws IOException
				{
				byte[] buffer = packet.getData();
                // getData returns the packet's whole backing array, so this prints its capacity
                // and last slot, not the received length.
                System.out.println(decode("") + buffer.length + decode("") + buffer[ buffer.length - 1]);
				}
			
			@Override
			public SocketHandlerFactory createHandler()
				{
				return new com.velronia.transfer.FileTransferHandlerFactory();
				}
		};
		UdpReceiver udpTransferServer = new UdpReceiver( port, udpHandler);
		try
			{
			udpTransferServer.start( true);
			}
		catch (IOException ioe)
			{
			// Failure to start the receiver fails the test at once.
			Assert.fail(ioe.getMessage());
			}
		SocketClient udcClient = new SocketClient();
		// Send request for number of bytes
		byte[] request = ByteConversions.intToBytes(1);
		byte[] response = new byte[ 8]; // size of long

		try
			{
			udcClient.sendBytes( InetAddress.getLoopbackAddress(), port, request, response);
			long retval = ByteConversions.bytesToLong( response);
			// 1000 * 60 * 60 = 3,600,000 ms, so any server time later than one hour before now
			// passes, which tolerates clock skew under an hour.
			Assert.assertTrue( retval > System.currentTimeMillis() - (1000 * 60 * 60));
			System.out.println(decode("") + retval);
			}
		catch (UnknownHostException e)
			{
			e.printStackTrace();
			}
		catch (IOException e)
			{
			e.printStackTrace();
			}
		
		// Waits two seconds before and after stop.
		FileUtils.sleep( 2000);
		udpTransferServer.stop();
		System.out.println(decode(""));
		FileUtils.sleep( 2000);
		}
	
	@After
	public void tearDown() throws Exception
		{
		}
	}
