/*
 * Models a transfer frame with a fixed 5-byte header: one type byte, a 2-byte sequence and a
 * 2-byte length, followed by an optional payload. One constructor builds a frame from field
 * values; toHeaderBytes and frame() turn it into bytes. Another constructor parses received bytes
 * back into the same fields at the same offsets. The short fields are converted through
 * ByteConversions, so byte order is whatever that helper uses.
 */
package com.velronia.transfer;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.util.ByteConversions;

import java.util.Arrays;

import unnamed.StringDecoder;

public class Frame2 {
	public static final byte TYPE_REQUEST = 0x01;
	public static final byte TYPE_PING = 0x04;
	public static final byte TYPE_RESPONSE = 0x02;
	public static final byte TYPE_HELLO = 0x03;
	public static final byte TYPE_DATA = 0x05;
	public static final byte TYPE_CLOSE = 0x0B;
	public static final byte TYPE_FILE = 0x06;
	public static final byte TYPE_END = 0x07;
	public static final byte TYPE_ACK = 0x08;
	public static final byte TYPE_RETRY = 0x09;
	/**
	 * TYPE_CHUNK has the same value as TYPE_DATA (0x05), so a receiver cannot tell the two apart
	 * by type byte.
	 */
	public static final byte TYPE_CHUNK = TYPE_DATA;
	public static final byte TYPE_ABORT = 0x0C;
	public static final byte TYPE_ERROR = 0x0A;

	public byte type;
	public short sequence;
	/**
	 * The length field is set by the caller and is not computed from the payload. frame() writes
	 * it as given.
	 */
	public short length; // 2 bytes
	public byte[] payload;

	public Frame2(byte type) {
		this.type = type;
		this.sequence = 0;
		this.length = 0;
	}

	public Frame2(byte type, short sequence, short length) {
		this.type = type;
		this.sequence = sequence;
		this.length = length;
	}

	/**
	 * Rejects null input and anything shorter than the 5-byte header. A frame of exactly 5 bytes
	 * leaves payload null rather than an empty array.
	 */
	public Frame2(byte[] frame) throws InvalidInputException {
		if (frame == null || frame.length < 5) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		this.type = frame[0];
		this.sequence = ByteConversions.bytesToShort(new byte[]{frame[1], frame[2]});
		this.length = ByteConversions.bytesToShort(new byte[]{frame[3], frame[4]});
		if (frame.length > 5) {
			this.payload = Arrays.copyOfRange(frame, 5, frame.length);
		}
	}

	public byte[] toHeaderBytes() {
		byte[] headerBytes = new byte[5];
		headerBytes[0] = type;

		byte[] seqBytes = ByteConversions.shortToBytes(sequence);
		headerBytes[1] = seqBytes[0];
		headerBytes[2] = seqBytes[1];

		byte[] lenBytes = ByteConversions.shortToBytes(length);
		headerBytes[3] = lenBytes[0];
		headerBytes[4] = lenBytes[1];

		return headerBytes;
	}
	
	public byte[] extractPayload(byte[] aBytes)
    {
	    return Arrays.copyOfRange(aBytes, 5, aBytes.length-1);
    }

	/**
	 * Despite the parameter name, the argument is the body: it is appended after the 5 header
	 * bytes produced by toHeaderBytes.
	 */
	public byte[] frame(byte[] headerBytes) {
		return FileUtil2.concat(toHeaderBytes(), headerBytes);
    }

	public byte[] getPayload()
    {
		return payload;
    }
}
