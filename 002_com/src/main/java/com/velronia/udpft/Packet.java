package com.velronia.udpft;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.ByteConverter;
import com.velronia.commons.util.FileUtil2;

import java.util.Arrays;

/**
 * A packet is packed into the payload of a UDP datagram packet. The header is stored in the first few
 * bytes of the payload.
 */
public class Packet {
	public static final byte TYPE_HELLO = 1;
	public static final byte TYPE_ACK = 2;

	public static final byte TYPE_FILE_INFO = 3;
	public static final byte TYPE_REQUEST = 4;
	public static final byte TYPE_BLOCK = 5;
	public static final byte TYPE_NACK = 6;

	public static final byte TYPE_PING = 8;
	public static final byte TYPE_PONG = 9;
	public static final byte TYPE_ERROR = 10;
	public static final byte TYPE_CLOSE = 11;

	public static final byte TYPE_STATUS = 12;
	public static final byte TYPE_RESUME = 7;

	public static final byte TYPE_DATA = 5;


	public      byte type;
	public      short blockIndex;
	public 		short blockCount;
	public      byte[] payload;

	/*
	 * A header contains the following fields :
	 *
	 * Byte		Description
	 * 0 		Type of packet.
	 * 1,2		Index of the block this packet belongs to.
	 * 3,4		Total number of blocks.
	 *
	 */
	public Packet(byte type, short blockNumber, short blockCount) {
		this.type = type;
		blockIndex = blockNumber;
		this.blockCount = blockCount;
	}

	public byte[] toBytes() {
		byte[] output = new byte[5]; // 5 bytes long packet that we send as a header
		output[0] = type;
		byte[] chunk = ByteConverter.toBytes(blockIndex);
		output[1] = chunk[0];
		output[2] = chunk[1];

		chunk = ByteConverter.toBytes(blockCount);
		output[3] = chunk[0];
		output[4] = chunk[1];

		return output;
	}

	// We construct a packet object from the UDP datagram packet
	public Packet(byte[] input) throws InvalidInputException {
		if(input == null || input.length < 5) {
			throw new InvalidInputException(unnamed.M.B(""));
		}

		byte[] target = new byte[2];
		type = input[0];
		target[0] = input[1];
		target[1] = input[2];
		blockIndex = ByteConverter.bytesToShort(target);
		target = new byte[2];
		target[0] = input[3];
		target[1] = input[4];
		blockCount = ByteConverter.bytesToShort(target);

		if(input.length > 5)
			payload = Arrays.copyOfRange(input, 5, input.length);
	}


	public byte[] payloadOf(byte[] input) {
		return Arrays.copyOfRange(input, 5, input.length-1);
	}


	public byte[] wrapWith(byte[] input) {
		return FileUtil2.concat(toBytes(), input);
	}

	public byte[] getPayload() {
		return payload;
	}

	public Packet(byte relayType) {
		type = relayType;
		blockIndex = 0;
		blockCount = 0;
	}
}
