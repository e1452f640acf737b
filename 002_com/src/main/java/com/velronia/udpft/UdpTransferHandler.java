package com.velronia.udpft;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.server.HandlerFactory;
import com.velronia.commons.util.ByteConverter;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UdpTransferHandler implements PacketHandler {

	boolean debugEnabled = false;
	private final static String emptyTag = "";
	static final String emptyPrefix = "";
	int blockSize;
	static final String emptySuffix = "";

	@Override
	public HandlerFactory createHandler() {
		return new SocketHandlerFactory();
	}

	

	
	
	private void closeSession(Packet packet) {
		if (FileLocator.getInstance().getPrimary(packet.blockCount) == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + packet.blockCount);
			return;
		}
		FileLocator.getInstance().touchPrimary(packet.blockCount);
	}
	
	
	/**
	 * This method collects the block indexes whose payloads have not been received. 
	 * These block indexs are then passed to client who is supposed to send few/all of the missed blocks. 
	 * The block index list is later converted into the byte array.<br><br>
	 * 
	 * Each block index is represented by a short value.<br> Note: Negative numbers represent the block number in the 1st set
	 * <br> Note: Positive numbers represent the block number in the 2nd set. A block number of 0 is sent as Short.MAX_VALUE. <br><br>
	 * 
	 * @return - byte array containing the list of missed block numbers
	 */
	protected byte[] getMissingBlocks(short sessionReference) {
		FileInfo cacheEntry;
		if ((cacheEntry = FileLocator.getInstance().getPrimary(sessionReference)) == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + sessionReference);
			return new ByteArrayOutputStream().toByteArray();
		}
		short counter = Short.MIN_VALUE;
		int max = blockSize / 2;
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		
		int totalCount = 0;
		for (byte[] entry: cacheEntry.checksums) {
			if (entry == null) {
				try {
					if (counter == 0) {
						ba.write(ByteConverter.toBytes(Short.MAX_VALUE) );
					} else {
						ba.write(ByteConverter.toBytes(counter));
					}
					totalCount++;
				} catch (IOException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
				}
			}
			if (totalCount >= max) {
				break; // break of out of the loop as the encoded bytes exceeds the block size.
			}
			counter++;
		}
		if (LoggingFW.isDebugEnabled(emptySuffix)) {
			LoggingFW.log(10000, emptySuffix, StringDecoder.decode("") + sessionReference 
					+ StringDecoder.decode("") + totalCount);
		}
		return ba.toByteArray();
	}

	/**
	 * Build meta data based on the block data so that the client can verify and request those that need to be sent again.
	 * @param packet - the packet received. Its payload holds an 8 byte offset followed by a 4 byte length.
	 * @return - byte array of the response: the block count followed by the digest of the data.
	 */
	private byte[] buildBlockResponse(Packet packet) {
		FileInfo cacheEntry = FileLocator.getInstance().getSecondary(packet.blockCount);
		if (cacheEntry == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + packet.blockCount);
			return null;
		}

		byte[] payLoad = packet.payload;
		if (payLoad.length != (Long.SIZE / 8) + (Integer.SIZE / 8)) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
		}
		
		long offset = ByteConverter.bytesToLong((Arrays.copyOfRange(payLoad, 0, Long.SIZE / 8)));
		int length = ByteConverter.bytesToInt(Arrays.copyOfRange(payLoad, (Long.SIZE / 8), (Long.SIZE / 8) + (Integer.SIZE / 8)));
		System.out.println(StringDecoder.decode("") + offset + StringDecoder.decode("") + length);
		try {
			byte[] block = cacheEntry.readBlock(offset);
			byte[] digestBytes = HashUtil.digestBytes(block);
			byte[] blockCountInBytes = ByteConverter.toBytes((int) new BlockPlan(length - 2 , block.length).blockCount);
			return FileUtil2.concat(blockCountInBytes, digestBytes);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Saves the content represented by a session id to the given file.
	 * @param file - the file to write
	 * @param blockCount - id of the session. The id must be in the registry.
	 */
	public void saveToFile(File file, short blockCount) {
		try {
			FileInfo cacheEntry;
			if ((cacheEntry = FileLocator.getInstance().getPrimary(blockCount)) == null) {
				LoggingFW.log(40000, this,  StringDecoder.decode("") + blockCount);
				return;
			}
			FileOutputStream fos = new FileOutputStream  (file);
			BufferedOutputStream bos = new BufferedOutputStream (fos);
			bos.write(cacheEntry.checksums[0]);
			bos.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this,  StringDecoder.decode("") 
					+ file.getAbsolutePath() + StringDecoder.decode("") + e.getMessage());
		}
	}
	
	private void storeBlock(DatagramPacket dp, Packet packet) {
		FileInfo cacheEntry;
		if ((cacheEntry = FileLocator.getInstance().getPrimary(packet.blockCount)) == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + packet.blockCount);
			return;
		}
		int offSet = packet.blockIndex + Short.MAX_VALUE + 1;
		cacheEntry.checksums[offSet] = packet.payload;
		if (debugEnabled) {
			System.out.println(StringDecoder.decode("") + packet.payload.length + StringDecoder.decode("") + dp.getLength()
			+ StringDecoder.decode("") + dp.getOffset() + StringDecoder.decode("") + (offSet));
		}
	}
	

	
	private int completeSession(Packet packet) {
		FileInfo cacheEntry;
		if ((cacheEntry = FileLocator.getInstance().getPrimary(packet.blockCount)) == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + packet.blockCount);
			return 2;
		}
		cacheEntry.verifySizeAndTime();
		

		if (LoggingFW.isDebugEnabled(emptySuffix)) {
			LoggingFW.log(10000, emptySuffix, StringDecoder.decode("")  
			+ cacheEntry.alias + StringDecoder.decode("")
			+ StringDecoder.decode("") + (System.currentTimeMillis() - cacheEntry.startTime)
			+ StringDecoder.decode("") );
		}
		FileLocator.getInstance().touchPrimary(packet.blockCount);
		return 1;
	}
	

	
	public void toggleDebug() {
		debugEnabled = !debugEnabled;
	}

	/**
	 * Processes the received UDP packet and forms the response after processing the message, based on the packet type.<br><br>
	 * 
	 *  1 start (returns the block size), 2 block data (no response), 3 session metadata, 4 missing blocks,<br>
	 *  5 join and verify, 6 complete, 7 block info, 8 send blocks, 9 resend blocks,<br>
	 *  10 and 12 touch the secondary session, 11 touch the primary session.<br><br>
	 *  
	 * @param ds - socket used to send blocks back to the client
	 * @param dp (DatagramPacket) that contains the client address information and the payload.
	 * @return - the response bytes, or null if no response is to be sent
	 */
	byte[] handleRequest(DatagramSocket ds, DatagramPacket dp) {
		byte[] byteArray;
		try {
			byteArray = Arrays.copyOfRange(dp.getData(),  dp.getOffset(), dp.getLength());
			Packet packet;
			if ((packet = new Packet(byteArray)).type == 1) {
				if (byteArray.length >=65488) {  // Limit the size to a set value
					blockSize = 65488;
				} else {
					blockSize = byteArray.length;
				}
				String s = blockSize + emptyTag;
				if (LoggingFW.isDebugEnabled(emptySuffix)) {
					LoggingFW.log(10000, emptySuffix, StringDecoder.decode("") + s + StringDecoder.decode("") + dp.getAddress().getHostAddress());
				}
				return s.getBytes(StandardCharsets.UTF_8); // Even though the blockSize is 4 bytes, it is exported as step in String
			} else if (packet.type == 3) {
				initSession(packet);
				return emptyTag.getBytes(StandardCharsets.UTF_8);
			} else if (packet.type == 7) {
				return buildBlockResponse(packet);
			} else if (packet.type == 4) {
				return getMissingBlocks(packet.blockCount);
			} else if (packet.type == 5) {
				int result;
				if ((result = verifyAndDecode(packet)) == 1) {
					return emptyTag.getBytes(StandardCharsets.UTF_8);
				} else { // Some part of block/file content has become bad during transfer. Hence, respond with an error
					return emptyTag.getBytes(StandardCharsets.UTF_8);
					
				}
			} else if (packet.type == 6) {
				int result;
				if ((result = completeSession(packet)) == 1) {
					return emptyTag.getBytes(StandardCharsets.UTF_8);
				} else { // Session not found
					return emptyTag.getBytes(StandardCharsets.UTF_8);
					
				}
			} else if (packet.type == 2) { // No response for block data
				storeBlock(dp, packet);
				return null;
			} else if (packet.type == 8) {
				/*
				 * Receiver requested for a session blocks to be sent back. The sessionId is included and a 
				 * UDP transfer is initiated. Possible to use multiple UDP packets for large files
				 */
				return sendBlocks(ds, dp, packet);
			} else if (packet.type == 9) {
				return resendMissingBlocks (ds, dp, packet);
			} else if (packet.type == 10) {
				abortSession(packet);
				return emptyTag.getBytes(StandardCharsets.UTF_8);
			} else if (packet.type == 11) {
				closeSession(packet);
				return emptyTag.getBytes(StandardCharsets.UTF_8);
			} else if (packet.type == 12) {
				discardSession(packet);
				return emptyTag.getBytes(StandardCharsets.UTF_8);
			}  else{
				return null; // Invalid packet
			} 
	} catch (InvalidInputException e1) {
		LoggingFW.log(20000, this, StringDecoder.decode("") + dp.getAddress());
	}
		return null;
}


	
	/**
	 * Returns the indexes of the blocks that are missing in a session, as text. 
	 * <br>The session is keyed by a sessionId (a session key) 
	 * @param sessionReference - session to search for
	 * @return - text listing the indexes of the missing blocks 
	 */
	public String describeMissingBlocks(short sessionReference) {
		FileInfo cacheEntry;
		if ((cacheEntry = FileLocator.getInstance().getPrimary(sessionReference)) == null) {
			LoggingFW.log(40000, this,  StringDecoder.decode("") + sessionReference);
			return StringDecoder.decode("")
				+ sessionReference + StringDecoder.decode("");
		}
		if (cacheEntry.checksums == null) {
			return StringDecoder.decode("");
		}
		int count = 0;
		StringBuffer buffer = new StringBuffer();
		for (byte[] entry: cacheEntry.checksums) {
			if (entry == null) {
				buffer.append(count + StringDecoder.decode(""));
			}
			count++;
		}
		if (buffer.length() == 0) {
			return StringDecoder.decode("");
		} 
		return buffer.toString();
	}	
	/**
	 * Returns the checksum of the session
	 */
	byte [] getDigest(short sessionReference) {
		FileInfo cacheEntry;
		if ((cacheEntry = FileLocator.getInstance().getPrimary(sessionReference)) == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + sessionReference);
			return null;
		}
		return cacheEntry.signature;
	}

	public String getBlockText(int arrayIndex, short sessionReference) {
		FileInfo cacheEntry;
		if ((cacheEntry = FileLocator.getInstance().getPrimary(sessionReference)) == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + sessionReference);
			return StringDecoder.decode("") + sessionReference + StringDecoder.decode("") ;
		}
		if (cacheEntry.checksums == null) {
			return StringDecoder.decode("");
		}
		if (cacheEntry.checksums.length <= arrayIndex) {
			return StringDecoder.decode("");
		}
		byte [] e = cacheEntry.checksums[arrayIndex];
		if (e == null) {
			return StringDecoder.decode("");
		}
		return new String(e);
	}
	

	/**
	 * Prepares a session for receiving blocks: reads the entry count and the signature from the payload. 
	 * @param packet - packet whose payload holds the entry count (bytes 4 to 12) and the signature (bytes 12 to 28)
	 */
	void initSession(Packet packet) {
		byte [] payload = packet.payload;
		FileInfo cacheEntry;
		if ((cacheEntry = FileLocator.getInstance().getPrimary(packet.blockCount)) == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + packet.blockCount);
			return;
		}
		long declaredCount = ByteConverter.bytesToLong(Arrays.copyOfRange(payload, 4, 12));
		// Block indexes travel as short values, so a session holds at most that many blocks
		if (declaredCount < 0 || declaredCount > (Short.MAX_VALUE - Short.MIN_VALUE + 1)) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + declaredCount);
			return;
		}
		int entryCount = (int) declaredCount;
		byte sign[] = Arrays.copyOfRange(payload, 12, 28);
		cacheEntry.signature = sign;
		cacheEntry.checksums = new byte[entryCount][]; // Re-dimensioned
	}
	
	
	/**
	 * Returns the count of the number of blocks that are missing in a session. 
	 * <br>The session is keyed by a sessionId (a session key) 
	 * @param sessionReference - session to search for
	 * @return - count of the number of missing blocks, as text 
	 */
	public String countMissingBlocks(short sessionReference) {
		FileInfo cacheEntry;
		if ((cacheEntry = FileLocator.getInstance().getPrimary(sessionReference)) == null) {
			LoggingFW.log(40000, this,  StringDecoder.decode("") + sessionReference);
			return StringDecoder.decode("")
				+ sessionReference + StringDecoder.decode("");
		}
		int count = 0;
		if (cacheEntry.checksums == null) {
			return StringDecoder.decode("");
		}
		for (byte [] entry: cacheEntry.checksums) {
			if (entry == null) {
				count++;
			}
		}
		return StringDecoder.decode("") + count;
	}
	
	private void abortSession(Packet packet) {
		if (FileLocator.getInstance().getSecondary(packet.blockCount) == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + packet.blockCount);
			return;
		}
		FileLocator.getInstance().touchSecondary(packet.blockCount);
	}
	
	private byte [] sendBlocks(DatagramSocket ds, DatagramPacket dp, Packet packet) {
		FileInfo cacheEntry;
		if ((cacheEntry = FileLocator.getInstance().getSecondary(packet.blockCount)) == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + packet.blockCount);
			return null;
		}
		byte [] query = packet.payload;
		
		int step = ByteConverter.bytesToInt(Arrays.copyOfRange(query, 0, Integer.SIZE / 8));
		cacheEntry.entryCount = step;
		byte [] byteArray = cacheEntry.blockData;
		BlockPlan plan = new BlockPlan(step  - 2, byteArray.length);
		short counter = 0;
		byte [] payload;
		int index = 0;
		for (index = 0; index < plan.blockCount; index++) {
			// Block numbers are shifted into the short range; 0 is sent as Short.MAX_VALUE
			counter = (short) (index + (Short.MAX_VALUE) + 1);
			if (counter == 0) {
				counter = Short.MAX_VALUE;
			}
			payload = FileUtil2.concat(ByteConverter.toBytes(counter), ByteUtils.copyRange(byteArray, index, step - 2));
			if (payload.length != step && index != plan.blockCount - 1) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + index 
						+ StringDecoder.decode("") + payload.length + StringDecoder.decode("") 
						+ plan.blockCount);
			}
			DatagramPacket dpResponse = new DatagramPacket (payload, payload.length, dp.getAddress(), dp.getPort());
			try {
				ds.send(dpResponse);
			} catch (IOException e) {
				LoggingFW.log(20000, this, StringDecoder.decode("") + e.getMessage());
				break;
			}
		}
		LoggingFW.log(10000, emptySuffix, StringDecoder.decode("") +  plan.blockCount);

		return null;
	}
	
	
	@Override
	public void handlePacket(DatagramSocket ds, DatagramPacket dp) throws IOException {
			byte [] byteArray;
			if ((byteArray = handleRequest(ds, dp))== null) {
				return;
			}
			DatagramPacket dpResponse = new DatagramPacket (byteArray, byteArray.length, dp.getAddress(), dp.getPort());
			ds.send(dpResponse);
	}

	
	
	/**
	 * Joins the received blocks of a session and compares their checksum with the session signature. 
	 * On a match the joined data is encoded and kept in the session.
	 * <br><br>
	 * @param packet - Packet that identifies the session. 
	 * @return int - 1 on success, 2 if the session is not found or the blocks cannot be joined, 3 if the checksum does not match 
	 */
	protected int verifyAndDecode(Packet packet) {
		FileInfo cacheEntry;
		if ((cacheEntry = FileLocator.getInstance().getPrimary(packet.blockCount)) == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + packet.blockCount);
			return 2;
		}

		try {
			byte [] joinedBlocks = ByteUtils.concat(cacheEntry.checksums);
			cacheEntry.checksums = new byte[1][];
			cacheEntry.checksums[0] = joinedBlocks;
		
		} catch (InvalidInputException e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
			return 2;
		}
		byte [] bytes = new CodecHelper().wrapBytes(cacheEntry.checksums[0]);

		if (Arrays.hashCode(cacheEntry.signature) == Arrays.hashCode(bytes) ) {
			LoggingFW.log(10000, emptySuffix, StringDecoder.decode(""));
			cacheEntry.checksums[0] = new CodecHelper().encodeBytes(cacheEntry.checksums[0]);
			cacheEntry.verifyChecksum();
			return 1;
		} else {
			cacheEntry.checksums[0] = null;
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return 3;
		}
	}
	
	/**
	 * Sends again the blocks whose numbers are listed in the packet payload. 
	 * <br><br>
	 * @param packet - Packet whose payload holds the requested block numbers, two bytes each. 
	 * @return - always null, the blocks are sent directly on the socket 
	 */
	private byte [] resendMissingBlocks(DatagramSocket ds, DatagramPacket dp, Packet packet) {
		FileInfo cacheEntry;
		if ((cacheEntry = FileLocator.getInstance().getSecondary(packet.blockCount)) == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + packet.blockCount);
			return null;
		}
		
		
		List <Integer> list = new ArrayList<Integer> (); 
		byte [] byteArray = packet.payload;
		int index = 0;
		byte [] shortPayload;
		
		short counter = 0;
		
		/*
		 * Profile the list and get a tally of the blocks deconstructed, and then offset the number to avoid negative numbers
		 */
		while (index < byteArray.length) {
			shortPayload = Arrays.copyOfRange(byteArray, index, index + 2);
			counter = ByteConverter.bytesToShort(shortPayload);
			if (counter != 0) {
				if (counter == Short.MAX_VALUE) {
					list.add((Short.MAX_VALUE) + 1);
				} else {
					list.add((counter) + (Short.MAX_VALUE) + 1);
				}
			} else {
				if (counter == Short.MAX_VALUE) { // Block started with 0 counter is saved with short value Short.MAX_VALUE
					System.out.println(StringDecoder.decode(""));
					list.add(0);
				}
			}
			index += 2;
		}
		int step = cacheEntry.entryCount;
		byte [] byteArrayForEncoding = cacheEntry.blockData;
		Integer intValue;
		byte [] payload;
		index = 0;
		
		// For lag calculation
		int newStartBlock = -1;
		int newEndBlock = -1;
		
		for (Integer i : list) {
			intValue = i;
			if (index == 0) {
				newStartBlock = intValue;
			}
			if (index == list.size() - 1) {
				newEndBlock = intValue;
			}
			counter = (short) (intValue + (Short.MAX_VALUE) + 1);
			if (intValue == Short.MAX_VALUE + 1) {
				counter = Short.MAX_VALUE;
			}
			payload = FileUtil2.concat(ByteConverter.toBytes(counter), ByteUtils.copyRange(byteArrayForEncoding, intValue, step - 2));
				
				DatagramPacket dpResponse = new DatagramPacket (payload, payload.length, dp.getAddress(), dp.getPort());
			try {
				ds.send(dpResponse);
			} catch (IOException e) {
				LoggingFW.log(20000, this,  StringDecoder.decode("") + e.getMessage());
				break;
			}
			index++;
		}
		if (list.size() >0) {
			float lag = ((newEndBlock - newStartBlock) * 100) / list.size();
			System.out.println(StringDecoder.decode("") + newStartBlock + StringDecoder.decode("") + newEndBlock + StringDecoder.decode("") + list.size() + StringDecoder.decode("") + lag + StringDecoder.decode("") + (newEndBlock - newStartBlock));
		}
		if(LoggingFW.isDebugEnabled(emptySuffix)){
			LoggingFW.log(10000, emptySuffix, StringDecoder.decode("") +  list.size());
		}
		return null;
	}

	
	private void discardSession(Packet packet) {
		if (FileLocator.getInstance().getSecondary(packet.blockCount) == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + packet.blockCount);
			return;
		}
		FileLocator.getInstance().touchSecondary(packet.blockCount);
	}
}
