/*
 * Serves a UDP block-transfer protocol in which each datagram is parsed into a Frame2, and its
 * type number picks a handler that works on a FileCache entry, with frame2.length used as the
 * entry id. Receiving runs as a type 1 handshake that sets blockSize, then initSlot sizing the
 * chunk array, storeBlock filling it, buildBlockBitmap listing gaps, verifyBlock joining and
 * checking, and finishSlot closing out. Sending runs as sendBlocks pushing every chunk and
 * recording the block length in entry.revision, which resendBlocks later reuses. Handlers that
 * return null leave handlePacket with nothing to reply, and some of them send their own datagrams
 * instead.
 */
package com.velronia.transfer;

import com.velronia.common.errors.StoreException;
import com.velronia.common.server.HandlerFactory;
import com.velronia.common.util.ByteArrays;
import com.velronia.util.ByteConversions;
import com.velronia.util.Digests;
import com.velronia.logging.Logger2;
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

public class DatagramBlockTransfer implements UdpHandler {
	
	private static final String EMPTY_TEXT = "";
	static final String BLANK_TEXT = "";
	/**
	 * Only gates the per-packet trace in storeBlock; toggleDebug flips it.
	 */
	boolean   debugEnabled = false;
	static final String NO_TEXT = "";
	// Block size agreed on in the handshake
	int blockSize;
	
	public void toggleDebug() { debugEnabled = !debugEnabled;
	}
		
	/**
	 * Returns the stored bytes of one received block as text, decoded with the platform default
	 * charset, or a fixed message when the entry, its chunk array or that chunk is absent or the
	 * index is past the end.
	 */
	public String getBlockText( int index, short cacheId) {
		CacheEntry cacheEntry = FileCache.getInstance().getDownload(cacheId);
		if ( cacheEntry == null) { 
			Logger2.log(40000, this, StringDecoder.decode("") + cacheId);
			return StringDecoder.decode("") + cacheId + StringDecoder.decode("");
		}
		if ( cacheEntry.chunks == null) {
			return StringDecoder.decode("");
		}
		if ( cacheEntry.chunks.length <= index) {
			return StringDecoder.decode("");
		}
		byte[] chunk = cacheEntry.chunks[ index];
		if ( chunk == null) {
			return StringDecoder.decode("");
		}
		return new String(chunk);
	}

	@Override
	public void handlePacket(DatagramSocket socket, DatagramPacket packet) throws IOException {
		// A null result means either nothing to answer or that the handler already sent its own
		// datagrams, so no reply goes out.
		byte[] responseData  = dispatchRequest( socket, packet);
		if (responseData == null) {
			return;
		}
		// The reply goes back to the sender's address and port, so one socket serves many peers.
		DatagramPacket response = new DatagramPacket(responseData, responseData.length, packet.getAddress(), packet.getPort());
		socket.send(response);
	}
	
	
	/**
	 * Answers a query about one upload chunk with 4 bytes of chunk count followed by the digest of
	 * that chunk's data.
	 */
	private byte[] buildBlockResponse(Frame2 frame2) {
		
		CacheEntry entry = FileCache.getInstance().getUpload(frame2.length);
		
	    byte[] p = frame2.payload;
	    if (p.length != 12 ) {
	    	Logger2.log(30000, this, StringDecoder.decode(""));
	    }
	    
		// The payload is read as an 8-byte chunk index followed by a 4-byte block length; a wrong
		// size is only logged, and parsing goes on.
		long index = ByteConversions.bytesToLong( Arrays.copyOfRange(p, 0, 8));
		int blockLength = ByteConversions.bytesToInt( Arrays.copyOfRange(p, 8, 12));
		System.out.println(StringDecoder.decode("") + index + StringDecoder.decode("") + blockLength);
		if ( entry == null) {
			return null;
		}
		try {
			
			byte[] data = entry.getChunk(index);
			byte[] remainderHash = Digests.digest2(data);
			// Two bytes of each datagram carry the sequence number, so only blockLength - 2 bytes
			// hold data; e.g. blockLength 1402 and a 7000-byte chunk give the plan ChunkPlan(1400,
			// 7000).
			ChunkPlan cp = new ChunkPlan(blockLength - 2, data.length);
			byte[] ret = ByteArrays.concat(ByteConversions.intToBytes((int) cp.chunkCount), remainderHash);
			return ret;
		} catch (IOException e) {
			Logger2.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		return null;
	}


	/** Joins the received chunks and compares them with the expected hash.
	 * Returns 1 if the data matches, 3 if it is corrupt and 2 on error.
	 */
	protected int verifyBlock(Frame2 frame2) {
		
		// Download entries are keyed by frame2.length, the same id used by initSlot and
		// storeBlock.
		CacheEntry entry = FileCache.getInstance().getDownload(frame2.length);
		if ( entry == null) {
			Logger2.log(40000, this, StringDecoder.decode("") + frame2.length);
			return 2;
		}
		
		try {
			// After joining, the entry holds a single chunk with the whole data, so later block
			// indices above 0 are rejected by storeBlock and the missing-block reports see one
			// element.
			byte[] data1 = ChunkUtils.join( entry.chunks);
			entry.chunks = new byte[1][];
			entry.chunks[0] = data1;
		} catch ( StoreException e) {
			Logger2.log(30000, this, StringDecoder.decode("") + e.getMessage());
			return 2;
		}
		
		byte[] actual   = new StreamCodec().copyBytes( entry.chunks[0]);
		// The comparison is between the Arrays.hashCode values of the 16-byte header stored by
		// initSlot and of the copied bytes.
		if ( Arrays.hashCode(entry.header) == Arrays.hashCode(actual)) {
			Logger2.log(10000, "", StringDecoder.decode(""));
			
			// Only data that matched is encoded and saved; on a mismatch the joined chunk is
			// discarded, and saveSlot would then have nothing in chunks[0] to write.
			entry.chunks[0] = new StreamCodec().encodeBytes( entry.chunks[0]);
			entry.save();
			return 1;
		} else {
			entry.chunks[0] = null;
			Logger2.log(30000, this, StringDecoder.decode(""));
			return 3;
		}
	}
	
	/** Closes the upload slot
	 * 
	 */
	
	private void closeSlot(Frame2 frame2) {
		// Looks up the upload entry only to log a missing id; an existing one is just touched in
		// the cache.
		CacheEntry entry =  FileCache.getInstance().getUpload(frame2.length);
		if ( entry == null) {
			Logger2.log(40000, this, StringDecoder.decode("") + frame2.length);
			return;
		}
		FileCache.getInstance().touchUpload( frame2.length);
	}

	/** Drops the upload slot
	 * 
	 */
	
	private void dropSlot(Frame2 frame2) {
		// Same lookup and touch as closeSlot, reached through frame type 12 instead of 10.
		CacheEntry entry =  FileCache.getInstance().getUpload(frame2.length);
		if ( entry == null) {
			Logger2.log(40000, this, StringDecoder.decode("") + frame2.length);
			return;
		}
		FileCache.getInstance().touchUpload( frame2.length);
	}

	/**
	 * Stores one incoming block into the download slot prepared by initSlot; without that step
	 * chunks is null and the block is dropped with a log entry.
	 */
	private void storeBlock( DatagramPacket packet, Frame2 frame2) {
		CacheEntry entry = FileCache.getInstance().getDownload( frame2.length);
		
		if ( entry == null) {
			Logger2.log(40000, this, StringDecoder.decode("") + frame2.length);
			return;
		}
		
		// Sequence numbers are signed shorts starting at -32768
		int index = frame2.sequence + 32768;
		
		// Out-of-range blocks are ignored rather than growing the array, so the count set in
		// initSlot bounds what can be stored; e.g. sequence -32768 gives index 0 and sequence
		// -32767 gives index 1.
		if ( entry.chunks == null || index < 0 || index >= entry.chunks.length) {
			Logger2.log(30000, this, StringDecoder.decode("") + index);
			return;
		}
		
		// A repeated block simply overwrites the earlier copy.
		entry.chunks[ index] = frame2.payload;
		
		if ( debugEnabled) {
			System.out.println(StringDecoder.decode("") + frame2.payload.length + StringDecoder.decode("") + packet.getLength() + StringDecoder.decode("") + packet.getOffset() + StringDecoder.decode("") + index);
		}
	}
	
	/** Returns the indices of the missing blocks as shorts, at most half the block size of them.
	 * 
	 */
	protected byte[] buildBlockBitmap( short cacheId) {
		// Each missing block is reported as a 2-byte short, so capping the count at blockSize / 2
		// keeps the reply within one block; e.g. blockSize 1400 allows 700 entries, 1400 bytes.
		CacheEntry entry = FileCache.getInstance().getDownload(cacheId);
		if ( entry == null) {
			Logger2.log(40000, this, StringDecoder.decode("") + cacheId);
			return new ByteArrayOutputStream().toByteArray();
		}
		int totalCount = blockSize / 2;
		int savedCount = 0;
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		// Counting from Short.MIN_VALUE mirrors storeBlock, where sequence + 32768 gives the array
		// position, so chunk 0 is reported as -32768.
		short index = (short) Short.MIN_VALUE;
		for ( byte[] b : entry.chunks) {
			if ( b == null) {
				try {
					if ( index == 0) {
						// Index 0 is sent as 32767
						os.write( ByteConversions.shortToBytes( Short.MAX_VALUE)) ;  
					} else {
						os.write( ByteConversions.shortToBytes( index)) ;  
					}
					savedCount++;
				} catch ( IOException e) {
					Logger2.log(40000, this, StringDecoder.decode("") + e.getMessage());
				}
			}
			// The cap is checked after every chunk, filled or not, so with blockSize still 0 from
			// no handshake the loop stops after the first chunk.
			if ( savedCount >= totalCount) {
				break;
			}
			index++;
		}
		if ( Logger2.isEnabled( "")) {
			Logger2.log(10000, "", StringDecoder.decode("") + cacheId + StringDecoder.decode("") + savedCount);
		}
		return os.toByteArray();
	}

	/**
	 * Returns the 16-byte header that initSlot copied from the setup frame, or null for an unknown
	 * id.
	 */
	byte[] getSlotHash( short cacheId) {
		CacheEntry entry = FileCache.getInstance().getDownload(cacheId);
		if ( entry == null) {
			Logger2.log(40000, this, StringDecoder.decode("") + cacheId);
			return null;
		}
		return entry.header;
	}
	
	// Resends the blocks listed in the request
	private byte[] resendBlocks( DatagramSocket socket, DatagramPacket packet, Frame2 frame2) {
		CacheEntry entry = FileCache.getInstance().getUpload( frame2.length);
		if ( entry == null) {
			Logger2.log(40000, this, StringDecoder.decode("") + frame2.length);
			return null;
		}
		
		// Step 1) Get the list of blocks that have been requested
		List<Integer> missingBlockList = new ArrayList<Integer>();
		byte[] list = frame2.payload;
		
		// Reads the payload as consecutive 2-byte shorts and converts each to a block position by
		// adding 32768; e.g. -32768 becomes 0 and -32767 becomes 1, while 0 entries are skipped.
		for ( int i = 0; i < list.length; i += 2) {
			byte twoByte[] = Arrays.copyOfRange(list, i, i + 2);
			short index = ByteConversions.bytesToShort( twoByte);
			if ( index != 0) {
				if ( index == 32767) {
					// 32767 may not always mean block index 32768
					missingBlockList.add(Integer.valueOf(32768));
				} else {
					missingBlockList.add( Integer.valueOf(32768 + index));
				}
			} else if ( index == 32767) {
				System.out.println(StringDecoder.decode(""));
				missingBlockList.add(Integer.valueOf(0));
			}
		}

		// Step 2) Get the data
		
		int revision = entry.revision;
		// The block length comes from entry.revision, which sendBlocks stored from the earlier
		// send request.
		byte[] data  = entry.data;
		
		int firstIndex = -1;
		int lastIndex  = -1;
		
		// Step 3) Chunk the data and send it
		int index = 0;
		for ( int at : missingBlockList) {
			
			// firstIndex and lastIndex are the first and last positions in request order, not the
			// lowest and highest; lastIndex is only set when every earlier send succeeded.
			if ( index == 0) {
				firstIndex = at;
			}
			if ( index == missingBlockList.size() -1) {
				lastIndex = at;
			}
			
			// Block 32768 maps to short 0, which is sent as 32767
			short sequence = (short) (at - Short.MIN_VALUE);
			if ( at == 32768) {
				sequence = Short.MAX_VALUE;
			}
			
			// Each datagram is the 2-byte sequence followed by up to revision - 2 data bytes, so
			// full blocks are exactly revision bytes long.
			byte[] chunk = ChunkUtils.chunk( data, at, revision - 2);
			byte[] wreath = ByteArrays.concat( ByteConversions.shortToBytes( sequence), chunk);
			DatagramPacket output = new DatagramPacket(wreath, wreath.length, packet.getAddress(), packet.getPort());
			try {
				
				socket.send(output);
				index++;
			} catch (IOException e) {
				Logger2.log(20000, this, StringDecoder.decode("") + e.getMessage());
				break;
			}
		}
		
		if (  missingBlockList.size() > 0) {
			// The integer division happens before the conversion to float; e.g. first 10, last 50
			// and 5 blocks give 40 * 100 / 5 = 800.
			float percent = (lastIndex - firstIndex) * 100 / missingBlockList.size();
			System.out.println(StringDecoder.decode("") + firstIndex + StringDecoder.decode("") + lastIndex + StringDecoder.decode("") + missingBlockList.size() + StringDecoder.decode("") + percent + StringDecoder.decode("") + (lastIndex - firstIndex));
		}
		if ( Logger2.isEnabled( "")) {
			Logger2.log(10000, "", StringDecoder.decode("") + missingBlockList.size());
		}
		
		return null;
	}

	byte[] dispatchRequest( DatagramSocket socket, DatagramPacket packet) {
		
		try {
			// The frame is decoded from a copy of the datagram bytes, so later reuse of the packet
			// buffer does not change stored payloads.
			byte[] payload = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getLength() );
			
			Frame2 frame2 = null;
			frame2 = new Frame2( payload);
			
			// The handshake reply is the block size as decimal text; e.g. a 1400-byte datagram
			// yields "1400", and anything of 65488 bytes or more yields "65488".
			if ( frame2.type  == 1) {
				// The block size is capped at 65488 bytes
				if ( payload.length >= 65488) {
					blockSize = 65488;
				} else {
					blockSize = payload.length;
				}
				String response = blockSize + "";
				if ( Logger2.isEnabled( "")) {
				    Logger2.log(10000, "", StringDecoder.decode("") + response + StringDecoder.decode("") + packet.getAddress().getHostAddress());
				}
			    return response.getBytes(StandardCharsets.UTF_8);
			} else if ( frame2.type == 3) {
				initSlot( frame2);
				return "".getBytes(StandardCharsets.UTF_8);
			} else if ( frame2.type == 7) {
				return buildBlockResponse(frame2);
			} else if ( frame2.type == 4) {
				return buildBlockBitmap(frame2.length);
			} else if ( frame2.type == 5) {
				// The result only selects which of two fixed replies is sent.
				int repairResult = verifyBlock( frame2);
				if ( repairResult == 1) {
			    	return "".getBytes(StandardCharsets.UTF_8);
			    } else {
			    	return "".getBytes(StandardCharsets.UTF_8);
			    }
			} else if ( frame2.type == 6) {
				int verifyResult = finishSlot( frame2);
				if ( verifyResult == 1) {
			    	return "".getBytes(StandardCharsets.UTF_8);
			    } else {
			    	return "".getBytes(StandardCharsets.UTF_8);
			    }
			} else if ( frame2.type == 2) {
			    // Incoming blocks get no per-block acknowledgement; the peer learns of gaps
			    // through type 4 bitmap requests.
			    storeBlock( packet, frame2);
			    return null;
			} else if ( frame2.type == 8) {
			    return sendBlocks(socket, packet, frame2);
			} else if ( frame2.type == 9) {
			    return resendBlocks(socket, packet, frame2);
			} else if ( frame2.type == 10) {
			    closeSlot( frame2);
				return "".getBytes(StandardCharsets.UTF_8);
			} else if ( frame2.type == 11) {
			    releaseSlot( frame2);
				return "".getBytes(StandardCharsets.UTF_8);
			} else if ( frame2.type == 12) {
			    dropSlot( frame2);
				return "".getBytes(StandardCharsets.UTF_8);
			}
			return null;
		} catch ( StoreException e) {
			Logger2.log(20000, this, StringDecoder.decode("") + packet.getAddress());
			return null;
		}
	}

	@Override
	public HandlerFactory createHandler() {
		// Each call creates a new SocketHandlerFactory.
		return new com.velronia.transfer.SocketHandlerFactory();
	}
	
	
	/**
	 * Lists the zero-based positions of blocks not yet received, each followed by a separator, or
	 * returns fixed messages for an unknown id, an uninitialised slot or no gaps.
	 */
	public String getMissingBlocks(short cacheId) {
		CacheEntry entry = FileCache.getInstance().getDownload(cacheId);
		if ( entry == null) {
			Logger2.log(40000, this, StringDecoder.decode("") + cacheId);
			return new StringBuilder(StringDecoder.decode("")).append(cacheId).append(StringDecoder.decode("")).toString();
		}
		if ( entry.chunks == null) {
			return StringDecoder.decode("");
		}
		int counter = 0;
		StringBuffer sb = new StringBuffer();
		for ( byte[] b : entry.chunks) {
			if ( b == null) {
				sb.append(counter).append(StringDecoder.decode(""));
			}
			counter++;
		}
		if ( sb.length() == 0) {
			return StringDecoder.decode("");
		}
		return sb.toString();
	}
	
	/**
	 * Same checks as getMissingBlocks, but reports only how many blocks are still missing.
	 */
	public String countMissingBlocks(short cacheId) {
		CacheEntry entry = FileCache.getInstance().getDownload(cacheId);
		if ( entry == null) {
			Logger2.log(40000, this, StringDecoder.decode("") + cacheId);
			return new StringBuilder(StringDecoder.decode("")).append(cacheId).append(StringDecoder.decode("")).toString();
		}
		int counter = 0;
		if ( entry.chunks == null) {
			return StringDecoder.decode("");
		}
		for ( byte[] b : entry.chunks) {
			if ( b == null) {
				counter++;
			}
		}
		return new StringBuilder(StringDecoder.decode("")).append(counter).toString();
	}
	
	/**
	 * Download counterpart of closeSlot: logs an unknown id, otherwise touches the download entry.
	 */
	private void releaseSlot(Frame2 frame2) {
		CacheEntry entry =  FileCache.getInstance().getDownload(frame2.length);
		if ( entry == null) {
			Logger2.log(40000, this, StringDecoder.decode("") + frame2.length);
			return;
		}
		FileCache.getInstance().touchDownload( frame2.length);
	}

	
	/**
	 * Prepares a download slot from the setup frame: bytes 4 to 12 of the payload give the block
	 * count and bytes 12 to 28 the 16-byte header that verifyBlock compares against.
	 */
	void initSlot( Frame2 frame2) {
		byte[] payload = frame2.payload; 

	    CacheEntry entry = FileCache.getInstance().getDownload(frame2.length);
	    if ( entry == null) {
			Logger2.log(40000, this, StringDecoder.decode("") + frame2.length);
	    	return;
	    }
	    
	    long requestedChunks = ByteConversions.bytesToLong( Arrays.copyOfRange(payload, 4, 12));
	    // Block indices are carried in a signed short, so at most 65536 blocks can be addressed
	    if ( requestedChunks < 0 || requestedChunks > 65536) {
			Logger2.log(30000, this, StringDecoder.decode("") + requestedChunks);
	    	return;
	    }
	    int numberOfChunks = (int) requestedChunks;
	    entry.header = Arrays.copyOfRange(payload, 12, 28);
		// A fresh array of nulls discards any earlier blocks, so every block counts as missing
		// again.
		entry.chunks = new byte[ numberOfChunks][];
	}
	
	/**
	 * Runs the entry's own verify, logs the elapsed time since the entry was created, touches the
	 * entry and returns 1; only an unknown id gives 2.
	 */
	private int finishSlot(Frame2 frame2) {
		CacheEntry entry = FileCache.getInstance().getDownload(frame2.length);
	    if ( entry == null) {
			Logger2.log(40000, this, StringDecoder.decode("") + frame2.length);
	    	return 2;
	    }
		entry.verify();
		
		if ( Logger2.isEnabled( "")) {
			Logger2.log(10000, "", StringDecoder.decode("") + entry.path + 
					StringDecoder.decode("") +
					StringDecoder.decode("") + (System.currentTimeMillis() - entry.createdTime) + StringDecoder.decode(""));
		}
		FileCache.getInstance().touchDownload( frame2.length);
		return 1;
	}

	/**
	 * Writes chunks[0], which holds the whole joined data only after verifyBlock has run; an
	 * IOException is logged along with the target path.
	 */
	public void saveSlot(File file, short slot) {
		try {
			CacheEntry entry = FileCache.getInstance().getDownload(slot);
			if ( entry == null) {
				Logger2.log(40000, this, StringDecoder.decode("") + slot);
				return;
			}
			FileOutputStream fos = new FileOutputStream( file);
			BufferedOutputStream bos = new BufferedOutputStream( fos);
			bos.write( entry.chunks[ 0]);
			bos.close();
		} catch (IOException e) {
			Logger2.log(40000, this, StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode("") + e.getMessage());
		}
	}

	// Sends every chunk of the upload; the block length comes from the request
	private byte[] sendBlocks( DatagramSocket socket, DatagramPacket packet, Frame2 frame2) {
		CacheEntry entry = FileCache.getInstance().getUpload( frame2.length);
		if ( entry == null) {
			Logger2.log(40000, this, StringDecoder.decode("") + frame2.length);
			return null;
		}
		
		// The first 4 bytes give the full datagram length, and it is stored so that resendBlocks
		// later cuts chunks the same way.
		int revision = ByteConversions.bytesToInt( Arrays.copyOfRange(frame2.payload, 0, 4));
		entry.revision = revision;
		byte[] data  = entry.data;
		
		ChunkPlan cp = new ChunkPlan(revision - 2, data.length);
		
		for (int i=0; i<cp.chunkCount; i++) {
			
			// i + 32768 cast to short; e.g. i 0 gives -32768 and i 1 gives -32767, matching the
			// position arithmetic in storeBlock.
			short s = (short) (i - Short.MIN_VALUE) ;
			
			// Block 32768 maps to short 0, which is sent as 32767
			if ( s == 0) {
				s = Short.MAX_VALUE;
			}
			
			byte[] chunk = ChunkUtils.chunk( data, i, revision - 2);
			byte[] wreath = ByteArrays.concat( ByteConversions.shortToBytes( s), chunk);
			
			if ( wreath.length != revision) {  // 2 were removed for block index
				if ( i != cp.chunkCount -1) { // need not do this for the last chunk, as it might have a different size
					Logger2.log(30000, this, StringDecoder.decode("") + i + StringDecoder.decode("") + wreath.length + StringDecoder.decode("") + cp.chunkCount);
				}
			}
			// Datagrams go out back to back with no pacing, and the first send failure stops the
			// rest of the loop.
			DatagramPacket output = new DatagramPacket(wreath, wreath.length, packet.getAddress(), packet.getPort());
			try {
				socket.send(output);
			} catch (IOException e) {
				Logger2.log(20000, this, StringDecoder.decode("") + e.getMessage());
				break;
			}
		}
		// Logs the planned chunk count even when the loop stopped early.
		Logger2.log(10000, "", StringDecoder.decode("") + cp.chunkCount);
		return null;
	}
	
}
