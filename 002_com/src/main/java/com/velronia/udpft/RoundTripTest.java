package com.velronia.udpft;

import com.velronia.commons.exception.InvalidInputException;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

/**
 * Test case to encode and decode a packet back and forth.
 * 
 * 
 */
public class RoundTripTest {

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testRoundTrip(){
		int type = 50;
		int index = 5000;
		int count = 500;

		// Wrap the payload in a packet
		Packet packet = new Packet((byte) type, (short) index, (short) count);
		byte[] arr = packet.toBytes();
		
		// Now reconstruct the packet from the bytes
		try {
			Packet packet2 = new Packet(arr);
			Assert.assertEquals(type, packet2.type);
			Assert.assertEquals(index, packet2.blockIndex);
			Assert.assertEquals(count, packet2.blockCount);
			
			// Wrap a String datagram
			String str = StringDecoder.decode("");
			byte[] arr2 = packet2.wrapWith(str.getBytes(StandardCharsets.UTF_8));
			Packet packet3 = new Packet(arr2);

			// Extract and compare the string
			String str2 = new String(packet3.getPayload(), StandardCharsets.UTF_8);
			Assert.assertEquals(StringDecoder.decode(""), str2);
					
		} catch (InvalidInputException e) {
			Assert.fail(e.getMessage());
		}
		
	}
	
	@Before
	public void setUp() throws Exception {
	}

}
