package com.velronia.delta;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.util.ByteConversions;
import com.velronia.util.Digests;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>A class with methods to assist in preparing the delta file and applying the delta back, given
 * the original, baseline file.</p>
 *
 * <p>A delta file starts with the timestamp of the source file and is followed by any number
 * of records. Note that the types in the description below are the java types and not the
 * actual file format. For example, for an <i>int</i>, the file contains four bytes.
 * The overall format for the file is:
 * <pre>
 *		long		<timestamp of the source file>
 * 		0 - n		<record [repeat as needed]>
 *			i		<index>
 *			i		<slot> in the baseline file or -1 if not applicable
 *			i		<type>
 *			l		<length> number of inline bytes following the record
 *			...		<inline bytes>
 * </pre>
 *
 * <p>Many of the methods take an InputStream as input and read it one byte at a time, so they
 * should be given a BufferedInputStream. Otherwise each read() reaches all the way to the disk.</p>
 */
public class DeltaCodec {
	
	/** A record whose inline bytes are followed by the baseline block at its slot, if the slot is not negative */
	public static final int TYPE_LITERAL = 2;
	/** A record that carries only inline bytes */
	public static final int TYPE_COPY = 3;
	/** A record that is skipped when the delta is applied */
	public static final int TYPE_TAIL = 4;
	/** A record handled the same way as TYPE_LITERAL */
	public static final int TYPE_REF = 1;

	/* Several methods require an indication of what type of entries are being asked */
	public static final byte MODE_ALL = 2; /* only entries that are not flagged */
	public static final byte MODE_UNFLAGGED = 1; /* only flagged entries */
	public static final byte MODE_FLAGGED = 3; /* every entry */

	/* Set once a zero checksum has no unmatched entry left, so later zero checksums are skipped */
	private boolean zeroChecksumMissing = false;
	
	private static final String EMPTY = "";	
	
	/* Optional listener informed of the progress of scan() */
	private Cursor listener = null;
	
	/**
	 * For each of the blocks in the current delta, write a line showing its index, slot, gap and offset.
	 * @param entries
	 * @param out
	 * @throws IOException
	 */
	public void writeListing(Map<Integer, List<BlockEntry>> entries, File out)
		throws IOException {

		List<BlockEntry> list = selectEntries(entries, MODE_FLAGGED);
		
		FileOutputStream fos = new FileOutputStream(out);
		BufferedOutputStream bos = new BufferedOutputStream(fos);

		byte[] rn = "\r\n".getBytes();
		for (int j=0; j<list.size(); j++) {
			String b = unnamed.D.k("") + list.get(j).index + unnamed.D.k("") + list.get(j).slot + unnamed.D.k("") + list.get(j).gap + unnamed.D.k("") + list.get(j).offset + (list.get(j).flagged ? EMPTY : unnamed.D.k(""));
			bos.write(b.getBytes());
			bos.write(rn);
		}
		
		bos.close();
	}

	/**
	 * <p>Applies the delta records read from the open InputStream to the baseline and writes
	 * the result to the output stream. Returns the total length of the records read, counted
	 * as 12 bytes per record plus its inline length.</p>
	 *
	 * <p>For each record the inline bytes are copied first. For literal and ref records the
	 * baseline block at the record's slot follows, if the slot is not negative.</p>
	 *
	 * @throws IOException on any IO error.
	 * @throws VelroniaException on an unplanned EOF.
	 */
	public long applyOperations(Checksum2[] signatures, int chunkSize, InputStream recipies,
		RandomAccessFile baseline, OutputStream outStream, CopyCallback callback)
		throws IOException, VelroniaException {
		long totalLength = 0;

		int j, k=1;
		
		while (true) {
			if (callback!=null) {
				callback.step(k);
			}
			k++;

			if ((j = readInt(recipies)) == -2000) {
				break;
			}

			/* References to baseline. If -1, no baseline block is copied */
			int sourceLocation = readInt(recipies);
			if (j == -2000) {
				break;
			}

			int type = readInt(recipies);
			if (j == -2000) {
				break;
			}

			/* Length of the inline in the delta */
			long inlineLength = readLong64(recipies);

			totalLength += (12 + inlineLength);

			LoggingFW.log(10000,EMPTY, unnamed.D.k("") + j + unnamed.D.k("") + sourceLocation + unnamed.D.k("") + type + unnamed.D.k("") + inlineLength);
			
			if (type == TYPE_TAIL)
				continue;

			if (type == TYPE_LITERAL || type == TYPE_REF) {
				/* inline piece */
				copyBytes(recipies, outStream, inlineLength);
				if (sourceLocation >= 0) {
					copyFromOffset(chunkSize, baseline, outStream, sourceLocation);
				}
			}
				
			else if (type == TYPE_COPY){
				copyBytes(recipies, outStream, inlineLength);
			}
		}

		outStream.flush();
		return totalLength;
	}
	
	
	/**
	 * Computes the checksum and the MD5 for each block of the file passed, assuming the
	 * file is broken up into parts of the given chunkSize. The number of blocks is written
	 * to the stream first, followed by the checksum and the digest of each block. The same
	 * values are set in the returned array.
	 *
	 * @param out
	 */
	public Checksum2[] writeSignatures(OutputStream out, File copy, int chunkSize)
		throws IOException {

		int blocks;
		out.write(ByteConversions.intToBytes(blocks = ceilDiv(copy.length(), chunkSize)));

		Checksum2[] chunks = new Checksum2[blocks];
		for (int j=0; j<blocks; j++) {
			chunks[j] = new Checksum2();
		}

		/* Mark the beginning start time instance for diagnostic purposes */
		long start = System.currentTimeMillis();

		InputStream bis = new BufferedInputStream(new FileInputStream(copy));
		try {
			byte[] buff = new byte[chunkSize];
			int len;
			int blockLine = 0;

			/* For each block, compute the 16-byte MD5 digest and the checksum */
			Checksum crc32 = new Checksum();
			MessageDigest digester = null;
			try {
				digester = MessageDigest.getInstance(unnamed.D.k(""));
			} catch (NoSuchAlgorithmException e) {
				LoggingFW.log(30000,this,unnamed.D.k(""));
			}		
			
			while ((len = bis.read(buff)) != -1) {

				/* If we reached the very end of the file and the last chunk was not as big as the requested chunk
				 * size, we only process what we got back */
				if (len < chunkSize) {
					byte[] dup = new byte[len];
					System.arraycopy(buff,0,dup,0,len);
					buff = dup;
				}
			
				crc32.reset();
				crc32.update(buff, 0, len);
				int crc = crc32.value();

				/* Checksum */
				out.write(ByteConversions.intToBytes(crc));
				chunks[blockLine].count = crc;

				/* Digest */
				digester.reset();
				digester.update(buff);
				byte[] digest = digester.digest();
				out.write(digest);
				System.arraycopy(digest,0,chunks[blockLine].digest, 0, 16);

				blockLine++;
				if (len < chunkSize) {
					break;
				}
			}
		} catch (IOException e) {
			throw e;
		} finally {
			/* Close the file to unlock */
			bis.close();
		}

		/* Mark the ending time instance for diagnostic purposes */
		if (LoggingFW.isEnabled(EMPTY)) {
			long end = System.currentTimeMillis();
			LoggingFW.log(10000,EMPTY, unnamed.D.k("") + copy + unnamed.D.k("") + (end - start) );
		}
		
		return chunks;
	}

	private BlockEntry makeEntry(Checksum2[] chunks, int j) {
		/* Make a new entry for this one */
		BlockEntry next = new BlockEntry();
		next.index = j;
		next.digest = chunks[j].digest;
		return next;
	}
	
	/**
	 * In the event you want to process the same delta again, then this method
	 * should be called to reset the internal details of each of the entries.
	 *
	 * @param deltaEntries
	 */
	public void resetAll(Map<Integer, List<BlockEntry>> deltaEntries) {
		/* Reset every entry of every checksum group */
		for (Iterator<List<BlockEntry>> i=deltaEntries.values().iterator(); i.hasNext(); ) {
			List<BlockEntry> list = i.next();
			for (int j=0; j<list.size(); j++) {
				list.get(j).reset();
			}
		}
	}

	/**
	 * Returns the offset in the baseline file where the last matched block ends, or -1 if
	 * no slot points to a matched block.
	 *  
	 * @param indexSlots
	 * @param entriesSorted
	 */
	private long findLastOffset(List<Integer> indexSlots, List<BlockEntry> entriesSorted) {
		/* Search for the last non -1 index value */
		for (int j=indexSlots.size()-1; j>=0; j--) {
			if (indexSlots.get(j).intValue() >= 0) {
				int slot = indexSlots.get(j).intValue();
				if (slot >= entriesSorted.size()) {
					LoggingFW.log(30000,this,unnamed.D.k(""));
					continue;
				}
				long offset;
				if ((offset = entriesSorted.get(slot).offset) < 0) {
					continue;
				}
				return offset + entriesSorted.get(slot).blockSize;
			}
		}
		return -1;
	}
	
	private boolean arrayEquals(byte[] b1, byte[] b2) {
		if (b1.length != b2.length) {
			return false;
		}
		
		for (int j=0; j<b1.length; j++) {
			if (b1[j] != b2[j]) {
				return false;
			}
		}
		
		return true;
	}
	

	/**
	 * Registers a listener that is informed of the progress while scanning a file.
	 * @param cursor
	 */
	public void setListener(Cursor cursor) {
		this.listener = cursor;
	}
	
	/**
	 * Applies the delta back to the given baseline file and creates the checked file. The
	 * checked file gets the timestamp stored in the delta.
	 */
	public void applyDelta(Checksum2[] sesl, int chunkSize, File deltaFile, File baseFile, File checkedFile)
		throws IOException {

		InputStream fis = new FileInputStream(deltaFile);
		InputStream recipies = new BufferedInputStream(fis);
		RandomAccessFile baseline = new RandomAccessFile(baseFile,"");
		FileOutputStream fos = new FileOutputStream(checkedFile);
		OutputStream outStream = new BufferedOutputStream(fos);

		long stamp = 0;

		try {
			stamp = readLong64(recipies);
			applyOperations(sesl, chunkSize, recipies, baseline, outStream, null);
		} catch (VelroniaException e) {
			LoggingFW.log(40000,this,e.getMessage(), e);
		}

		recipies.close();
		outStream.close();

		fos.close();
		fis.close();
		baseline.close();

		checkedFile.setLastModified(stamp);
	}

	private List<Checksum2> asList(Checksum2[] chunks) {
		/* Create another list. */
		int len;
		List<Checksum2> list = new ArrayList<Checksum2>(len = chunks.length);
		for (int j=0; j<len; j++) {
			list.add(chunks[j]);
		}
		return list;
	}

	/**
	 * Reads an 8-byte long from the input stream.
	 * @param stream
	 * @return the long number after ensuring that the complete number was read. Exceptions thrown otherwise.
	 * @throws VelroniaException if the stream ends first
	 * @throws IOException
	 */
	public long readLong64(InputStream stream)
		throws VelroniaException, IOException {	

		byte[] buff = new byte[8];
		for (int j = 0; j < 8; j++) {
			int b;
			if ((b = stream.read()) == -1) {
				throw new VelroniaException(unnamed.D.k(""));
			}
			buff[j] = (byte)b;
		}		
		return ByteConversions.bytesToLong(buff);
	}
	
	/**
	 * Scans the baseline file with a rolling window for blocks whose checksum and MD5 digest
	 * match the given entries. Each match sets the gap, slot, offset and block size of the
	 * matching entry.
	 *
	 * @param baseline the file to scan
	 * @param baselineChecks the entries grouped by checksum
	 * @param chunkSize the block size
	 * @param callback optional progress callback
	 * @param indexCount the number of blocks looked for
	 * @param aggressive stop once indexCount - 1 blocks have matched
	 * @param fileWorthChecking check every megabyte whether the scan is still worth doing
	 * @return the number of matched blocks
	 */
	public int scan(File baseline, Map<Integer, List<BlockEntry>> baselineChecks, int chunkSize, ScanCallback callback,
		int indexCount, boolean aggressive, boolean fileWorthChecking)
		throws IOException{	
		InputStream recipies1 = new FileInputStream(baseline);
		InputStream recipies = new BufferedInputStream(recipies1);

		/* Time of the last progress report to the listener */
		long last = 0; 
		if (listener != null) {
			Cursor listener2;
			(listener2 = listener).advanceBy(System.currentTimeMillis());
			listener2.open(baseline);
			listener2.seek(chunkSize);
			listener2.retreat(indexCount);
		}
		
		/* Fill the first window */
		byte[] buff = new byte[chunkSize];
		int bytesRead;
		for (int j=0; j<chunkSize; j++) {
			if ((bytesRead = recipies.read()) == -1) {
				recipies1.close();
				recipies.close();
				return 0;
			}
			buff[j] = (byte)bytesRead;	
		}
		
		bytesRead = chunkSize;
		/* Position of the last byte in the window */
		long offset = bytesRead - 1;

		int totalChunks = (int)(baseline.length() / chunkSize);

		int blocksHit = 0;
		RollingWindow window;

		try {
			window = new RollingWindow(chunkSize, buff);
		} catch (InvalidInputException e) {
			LoggingFW.log(1,this,e.getMessage(), e);
			recipies.close();
			return 0;
		}
		
		/* This is used to compute checksum */
		Checksum crc = new Checksum();
		crc.update(buff,0,chunkSize);

		/* Number of bytes read so far */
		long itemsRead = chunkSize;

		int windowSize = 0;
		int percentComplete = 0;

		long gap = 0;
		zeroChecksumMissing = false;
		while (true) {
			if ((windowSize = window.size()) == chunkSize) {

				/* Figure out the percent for loggin purposes */
				if (callback != null) {
					int blockLine = (int)(itemsRead/chunkSize);
					int newPercent = (blockLine * 100)/totalChunks;
					if (newPercent != percentComplete) {
						percentComplete = newPercent;
						callback.progress(totalChunks, blockLine, blocksHit);
					}
				}

				/* Enough blocks matched, so stop */
				if (aggressive && (blocksHit >= indexCount-1)) {
					LoggingFW.log(10000,EMPTY, unnamed.D.k("") + blocksHit + unnamed.D.k("") + indexCount);
					break;
				} else {
					if (matchBlock(chunkSize, chunkSize, baselineChecks, window, crc, offset, gap)) {
						blocksHit++;
						if (listener != null) {
							listener.seek(0);
							listener.advance(blocksHit);
						}
						gap = 0;
					} else if (windowSize >= chunkSize) {
						gap++;
					}
				}
			}

			if ((bytesRead = recipies.read()) == -1) {
				if (window.size() == 0) {
					break;
				}
				crc.update(window.bytes(), 0, window.bytes().length);
				if (matchBlock(window.size(), chunkSize, baselineChecks, window, crc, offset, gap)) {
					blocksHit++;
				}
				break;
			}
			
			byte b = (byte)bytesRead;

			offset++;
			itemsRead++;

			window.push(b);
			crc.update(b);
						
			if (listener != null && last < (System.currentTimeMillis() - 5000L)) {
				last = System.currentTimeMillis();
				listener.seek(gap);
				listener.retreatBy(itemsRead);
			}

			if (fileWorthChecking && (itemsRead % 1048576 == 0)) {
				if (!isWorthChecking(indexCount, blocksHit, chunkSize, gap, baseline)) {
					break;
				}
			}
		}
		
		recipies.close();		
		if (listener != null) {
			listener.reset();
		}		
		
		return blocksHit;
	}
	
	/**
	 * Sorts the list of blocks passed and returns the list sorted based on the count.
	 */
	public List<Checksum2> sortedBlocks(Checksum2[] chunks) {
		List<Checksum2> list = asList(chunks);
		Collections.sort(list, blockOrder());
		return list;
	}
	

	/**
	 * <p>Reads the block count followed by the checksum and the 16-byte digest of each block
	 * from the given stream. Call this like this:</p>
	 *
	 * <pre>
	 *    Checksum2[] blocks;
	 *
	 *    if ((blocks = codec.readSignatures(dis)) == null) {
	 *        fail();
	 *    }
	 * </pre>
	 *
	 * @param dis
	 * @return a list of chunk objects that include the digest and other details, or null on error.
	 */
	public Checksum2[] readSignatures(InputStream dis) {

		int count = 0, j=0;

		try {
			if ((count = readInt(dis)) < 0) {
				throw new VelroniaException(unnamed.D.k(""));
			}

			/* Entries are added as they are read, so the stream content bounds the memory used */
			List<Checksum2> chunks = new ArrayList<Checksum2>();

			byte[] buff = new byte[16];

			for (j = 0; j < count; j++) {

				Checksum2 chunk = new Checksum2();
				chunk.count = readInt(dis);

				/* Read a 16-byte md5 digest */
				for (int k = 0; k < 16; k++) {
					int b;
					if ((b = dis.read()) == -1) {
						throw new VelroniaException(unnamed.D.k(""));
					}
					buff[k] = (byte)b;
				}
				
				chunk.setDigest(buff);
				chunks.add(chunk);
			}
			return chunks.toArray(new Checksum2[chunks.size()]);
		} catch (VelroniaException e) {
			LoggingFW.log(40000,this,unnamed.D.k("") + j + unnamed.D.k("") + count + unnamed.D.k("") + e.getMessage(), e);			
		} catch (IOException e) {
			LoggingFW.log(40000,this,unnamed.D.k("") + j + unnamed.D.k("") + count + unnamed.D.k("") + e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * This writes down a single record header followed by sourceLength bytes read from the
	 * current position of the file. Returns the header size plus sourceLength, even if a
	 * different number of bytes could be read.
	 */
	private long writeBlockRecord(RandomAccessFile baseline, OutputStream out, int index, int sourceOffset, int type, long sourceLength,
		OutputStream debugOut, int k)
		throws IOException {

		long offset = 0;

		/* Block number */
		out.write(ByteConversions.intToBytes(index));
		offset += 4;

		/* Pointer to where the source location is known to us. */
		out.write(ByteConversions.intToBytes(sourceOffset));
		offset += 4;

		out.write(ByteConversions.intToBytes(type));
		offset += 4;

		/* Writes the block length of the inline item. */
		out.write(ByteConversions.longToBytes(sourceLength));
		offset += 8;
		
		/* Debug reporting. For each record, write the details to a debug file. */
		if (debugOut != null) {
			String b1 = unnamed.D.k("") + (k+1) + unnamed.D.k("") + (index+1) + unnamed.D.k("") + (sourceOffset+1) + unnamed.D.k("") + typeName(type) + unnamed.D.k("") + sourceLength + "\r\n";
			debugOut.write(b1.getBytes());
		}

		int allowedChunkSize = 4096;
		byte[] copyChairs = new byte[4096];
		int len;
		long readOffset = 0;
		if (readOffset + allowedChunkSize < sourceLength) {
			len = allowedChunkSize;
		} else {
			len = (int)(sourceLength - readOffset);
		}
		
		while (len != 0) {
			if (len < 0) {
				LoggingFW.log(30000,this,unnamed.D.k("") + readOffset + unnamed.D.k("") + len);
			}
			if ((len = baseline.read(copyChairs,0,len)) == -1) {
				break;
			}
			out.write(copyChairs, 0, len);
			readOffset += len;
			if (readOffset + allowedChunkSize < sourceLength) {
				len = allowedChunkSize;
			} else {
				len = (int)(sourceLength - readOffset);
			}
		}
			
		if (readOffset != sourceLength) {
			LoggingFW.log(30000,this,unnamed.D.k("") + sourceLength + unnamed.D.k("") + readOffset);
		}
		
		offset += sourceLength;
		
		return offset;
	}

	/**
	 * Writes the delta for the given file to the output file.
	 * @param copy the file the delta is built from
	 * @param out the delta file to write
	 * @param entriesSorted
	 * @param deltaEntries
	 * @param chunkSize
	 * @param debugFile optional stream for a readable listing, may be null
	 * @throws IOException
	 */
	public void writeDelta(File copy, File out, Map<Integer, List<BlockEntry>> entriesSorted,
		List<BlockEntry> deltaEntries, int chunkSize, OutputStream debugFile)
		throws IOException {

		FileOutputStream fos = new FileOutputStream(out, false);
		RandomAccessFile baseline = new RandomAccessFile(copy, "");
		
		OutputStream out2 = new BufferedOutputStream(fos);
		writeMatches(copy.lastModified(), baseline, out2, entriesSorted, deltaEntries, chunkSize, copy.length(), debugFile);
		
		baseline.close();
		out2.close();
		fos.close();
	}
	
	/**
	 * Returns the entries of all groups selected by the given mode, sorted.
	 */
	public List<BlockEntry> selectEntries(Map<Integer, List<BlockEntry>> deltaEntries, byte rules) {	
		List<BlockEntry> sorted = new ArrayList<BlockEntry>(100);
		for (Iterator<List<BlockEntry>> i = deltaEntries.values().iterator(); i.hasNext();) {
			List<BlockEntry> list = i.next();
			
			for (int j = 0; j < list.size(); j++) {
				if (rules != MODE_FLAGGED && (rules != MODE_UNFLAGGED || !list.get(j).flagged)) {
					if (rules == MODE_ALL && !list.get(j).flagged) {
							sorted.add(list.get(j));
					}
				} else {
					sorted.add(list.get(j));
				}
			}
		}		
		Collections.sort(sorted);
		return sorted;
	}
	
	/*
	 * Compares the count of each block with another count and returns a 1/-1 based on whether block1 is bigger
	 * or smaller.
	 * @return a comparator object which helps arrange the digest objects by count.
	 */
	public Comparator<Checksum2> blockOrder() {
		return new Comparator<Checksum2>() {
			@Override
			public int compare(Checksum2 block1, Checksum2 block2) {
				if (block1.getCount() == block2.getCount()) {
					return 0;
				} else if (block1.getCount() > block2.getCount()) {
					return 1;
				}
				return -1;
			}
		};		
	}	


	/* Checks whether the current window matches an unmatched entry with the same checksum and digest and records the match */
	private boolean matchBlock(int sectionSize, int chunkSize, Map<Integer, List<BlockEntry>> baselineChecks, RollingWindow window, Checksum crc, long offset, long gap)  {

		int checksum;
		if ((checksum = crc.value()) == 0 && zeroChecksumMissing) {
			/* This cuts down on the time wasted in reading digest when we keep getting the same zeros. */
			return false;
		}
			
		List<BlockEntry> deltaEntries;
		if ((deltaEntries = baselineChecks.get(new Integer(checksum))) == null) {
			/* Our current checksum is not found amongst the list of existing blocks */
			return false;
		}

		/* Only go on if one of the entries has not been matched yet */
		boolean replaceLater = hasEmptyEntry(deltaEntries);

		/* A zero checksum whose entries are all matched is skipped from now on */
		if (checksum == 0 && !replaceLater) {
			zeroChecksumMissing = true;
			LoggingFW.log(20000,EMPTY, unnamed.D.k("") + deltaEntries.size());		
		}

		if (!(replaceLater)) {
			return false;
		} else {
			
			byte[] digest = Digests.digest2(window.bytes());

			for (int k = 0; k < deltaEntries.size(); k++) {
				if (!deltaEntries.get(k).flagged && deltaEntries.get(k).gap == 0 &&
					arrayEquals(digest, deltaEntries.get(k).digest)) {
						
					deltaEntries.get(k).gap = gap;
					if (gap > 0) {
						deltaEntries.get(k).flagged = false;
					} else {
						deltaEntries.get(k).flagged = true;
					}
					
					int index = deltaEntries.get(k).index;
					int slot;
					if (chunkSize != sectionSize) {
						slot = (int)((offset + 1) / chunkSize);
					} else {
						slot = ((int)((offset + 1) / sectionSize)) - 1;
					}
					deltaEntries.get(k).slot = slot;
					
					/* This is not always accurate, namely when the same block occurs in two places. */
					long offset2;
					if ((offset2 = offset - sectionSize + 1) < 0) {
						offset2 = 0;
					}
					deltaEntries.get(k).offset = offset2;
					deltaEntries.get(k).blockSize = sectionSize;
					if (LoggingFW.isEnabled(EMPTY)) {
						LoggingFW.log(10000,EMPTY,unnamed.D.k("") + index + unnamed.D.k("") + slot + unnamed.D.k("") + offset2 + unnamed.D.k("") + (sectionSize));
					}
		
					/* Reset the window because we just created a match. */
					window.reset();
					return true;
				}
			}
			return false;
		}
	}
	
	private boolean hasEmptyEntry(List<BlockEntry> entries) {
		for (int i=0; i<entries.size(); i++) {
			if (entries.get(i).blockSize == 0) {
				return true;
			}
		}
		return false;
	}

	/* Copies a single chunk from the input to output */
	private void copyFromOffset(int chunkSize, RandomAccessFile input, OutputStream output, int offset)
		throws IOException {

		long thisOffset;
		if ((thisOffset = (long)offset * chunkSize) < 0) {
			LoggingFW.log(30000,this,unnamed.D.k("") + offset + unnamed.D.k("") + chunkSize);
			return;
		}
		input.seek(thisOffset);
		copyStream(input, output, chunkSize);		
	}

	/* Builds a list indexed by slot that holds the index of the entry matched at that slot, or -1
	 * where no entry matched. Running through it sequentially gives the order of the matched blocks.
	 */
	private List<Integer> buildIndexSlots(List<BlockEntry> entriesSorted) {

		List<Integer> indexSlots = new ArrayList<Integer>(entriesSorted.size());

		for (int j=0; j<entriesSorted.size(); j++) {
			indexSlots.add(new Integer(-1));
		}

		for (int j=0; j< entriesSorted.size(); j++) {

			int index;

			if (entriesSorted.get(j).slot >= indexSlots.size()) {
				/* Grow the list up to the slot of this entry */
				int entriesRemaining = entriesSorted.get(j).slot - indexSlots.size() + 1;
				for (int m=0; m<entriesRemaining; m++) {
					if (indexSlots.size() == entriesSorted.get(j).slot) {
						indexSlots.add(new Integer(entriesSorted.get(j).index));
					} else {
						indexSlots.add(new Integer(-1));
					}
				}
				LoggingFW.log(10000,EMPTY, unnamed.D.k("") + entriesSorted.get(j).slot + unnamed.D.k("") + entriesSorted.size());
				continue;
			}

			if (entriesSorted.get(j).slot >= 0) {
				indexSlots.set(entriesSorted.get(j).slot, new Integer(entriesSorted.get(j).index));
			}

			int previousSlot = entriesSorted.get(j).slot;
			index = entriesSorted.get(j).index;

			if (previousSlot >= 0 && indexSlots.get(previousSlot).intValue() != index) {
				LoggingFW.log(30000,this,unnamed.D.k(""));
			}

		}
		return indexSlots;
	}
	
	/**
	 * Writes the file timestamp followed by one record for each matched slot and a final record
	 * for the bytes after the last matched block. Returns the number of bytes written for the
	 * records, not counting the timestamp.
	 *
	 * @param fileTimestamp
	 * @param baseline
	 * @param out
	 * @param deltaEntries
	 * @param entriesSorted
	 * @param chunkSize
	 * @param baselineLength
	 * @param debugFile
	 * @throws IOException
	 */
	public long writeMatches(long fileTimestamp, RandomAccessFile baseline, OutputStream out,
		Map<Integer, List<BlockEntry>> deltaEntries, List<BlockEntry> entriesSorted, int chunkSize, long baselineLength,
		OutputStream debugFile)
		throws IOException{	

		long deltaOffset = 0;

		/* Mark the timestamp. Always. */
		out.write(ByteConversions.longToBytes(fileTimestamp));

		/* The position of each entry in this list is given by its `slot` */
		List<Integer> indexSlots = buildIndexSlots(entriesSorted);

		int index;
		long sourceLength;
		
		for (int j=0; j < indexSlots.size(); j++) {
			if ((index = indexSlots.get(j).intValue()) < 0) {
				continue;
			}
			
			if (entriesSorted.get(index).isOrphan()) {
				sourceLength = entriesSorted.get(index).gap;
				deltaOffset += writeBlockRecord(baseline, out, entriesSorted.get(index).index, entriesSorted.get(index).index, TYPE_LITERAL, sourceLength,
					debugFile, j);
				continue;
			}
						
			if (!entriesSorted.get(index).flagged) {
				/* Write the gap bytes that precede the matched block */
				baseline.seek(entriesSorted.get(index).offset - entriesSorted.get(index).gap);
				
				sourceLength = entriesSorted.get(index).gap;
				deltaOffset += writeBlockRecord(baseline, out, entriesSorted.get(index).index, index, TYPE_LITERAL, sourceLength, debugFile, j);
			}

			else if (entriesSorted.get(index).slot >= 0) {
				sourceLength = entriesSorted.get(index).gap;		
				deltaOffset += writeBlockRecord(baseline, out, entriesSorted.get(index).index, index, TYPE_LITERAL, 
					sourceLength, debugFile, j);
			} else {
				/* A flagged entry without a slot */
				LoggingFW.log(30000,this,unnamed.D.k(""));
			}
		}
		
		/* Write a record with all bytes after the last matched block. */
		if  ((sourceLength = findLastOffset(indexSlots, entriesSorted)) == -1) {
			sourceLength = 0;
		}
		
		if (sourceLength < baselineLength) {
			long tailOffset = sourceLength;
			sourceLength = baselineLength - tailOffset;
			baseline.seek(tailOffset);
			deltaOffset += writeBlockRecord(baseline, out, entriesSorted.size(), -1, TYPE_COPY, sourceLength, debugFile, indexSlots.size());
		}

		return deltaOffset;
	}
	
	
	
	/**
	 * <p>Reads the given number of bytes from the recipie (which is a delta file) and writes the
	 * bytes found to the output stream. Both streams stay open. If you ask for max long length,
	 * then this function reads until you hit a -1 and then comes back silently.</p>
	 *
	 * @param recipies
	 * @param outStream
	 * @param lineLength
	 * @throws IOException
	 * @throws VelroniaException if the stream ends early
	 */
	private void copyBytes(InputStream recipies, OutputStream outStream, long lineLength)
		throws IOException, VelroniaException {

		int b;
		long epoch = 0;

		while (epoch < lineLength) {
			if ((b = recipies.read()) == -1) {
				if (lineLength == Long.MAX_VALUE) {
					/* User wants ALL the data. */
					return;
				}
				throw new VelroniaException(unnamed.D.k("") + lineLength + unnamed.D.k("") + epoch, 1000004);
			}
			outStream.write(b);
			epoch++;
		}
	}
	/**
	 * This builds the signatures of the file, writing them into a byte array stream.
	 * @param source
	 * @param staticChunkSize
	 * @return
	 * @throws IOException
	 */
	public Checksum2[] buildSignatures(File source, int staticChunkSize) throws IOException {
		
		int chunks = ceilDiv(source.length(), staticChunkSize);
		ByteArrayOutputStream dos = new ByteArrayOutputStream(chunks * 20);
		return writeSignatures(dos, source, staticChunkSize);
	}
	
	/**
	 * Reads a 4-byte integer from the input stream.
	 * @param stream
	 * @return the number after ensuring that the complete number was read. Returns -2000
	 * if an integer could not be read. 
	 * @throws VelroniaException
	 * @throws IOException
	 */
	public int readInt(InputStream stream)
		throws VelroniaException, IOException {

		byte[] data = new byte[4];
		for (int j = 0; j < 4; j++) {
			int b;
			if ((b = stream.read()) == -1) {
				return -2000;
			}
			data[j] = (byte)b;
		}
		return ByteConversions.bytesToInt(data);
	}

	/**
	 * Purely a convenience method. This makes life easier
	 * @param divided
	 * @param divisor
	 * @return
	 */
	public int ceilDiv(long divided, int divisor) {
		if (divided % divisor == 0) {
			return (int)(divided / divisor);
		}
		return (int)(divided / divisor) + 1;
	}

	/**
	 * <p>Loops through and describes the delta file. This is a utility used by developers.</p>
	 *
	 * @param deltaFile
	 * @param returnInfo if true, we return the info to the caller, else we show on the console
	 * @return a string with the message contained in the given recipie
	 */
	public String describe(File deltaFile, boolean returnInfo) {
		StringBuffer s = new StringBuffer();
		String newLine = "\r\n";
		String b;
		try {
			InputStream fis = new FileInputStream(deltaFile);
			InputStream recipies = new BufferedInputStream(fis);

			long timestamp = readLong64(recipies);
			if (returnInfo) {
				s.append(unnamed.D.k("") + timestamp).append(newLine);
			} else {
				System.out.println(unnamed.D.k("") + timestamp);
			}

			/* For each record, read down and then proceed to the next one */
			boolean read = true;
			int j, offset, type;

			while (read) {
				if ((j = readInt(recipies)) == -2000) {
					break;
				}

				offset = readInt(recipies);
				if (j == -2000) {
					break;
				}

				type = readInt(recipies);
				if (j == -2000) {
					break;
				}
				long lineLength = readLong64(recipies);
				int b1;
				long bytesRead = 0;
				
				switch (type) {
					case TYPE_TAIL: break;
					case TYPE_REF:
					case TYPE_LITERAL:
					case TYPE_COPY:
						long item = 0;
						long count = 0;
						while (item < lineLength) {
							if ((b1 = recipies.read()) == -1) {
								if (lineLength == Long.MAX_VALUE) {
									break;
								}
								throw new VelroniaException(unnamed.D.k(""));
							}
							bytesRead++;
							item = count + 1;
							count = item;
						}
				}						
								
				b = unnamed.D.k("") + j + unnamed.D.k("") + offset + unnamed.D.k("") + type + unnamed.D.k("") + lineLength + EMPTY + bytesRead;
				if (returnInfo) {
					s.append(b + newLine);
				} else {
					System.out.println(b);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s.toString();
	}

	/**
	 * Returns true if the file is still worth checking. Small files are always worth it. For
	 * larger ones the unmatched bytes since the last match are compared with limits read from
	 * system properties.
	 * @param currentBlocks
	 * @param currentMatches
	 * @param chunkSize
	 * @param digestBuffer the number of unmatched bytes since the last match
	 * @param candidate
	 * @return
	 */
	private boolean isWorthChecking(int currentBlocks, int currentMatches, int chunkSize, long digestBuffer, File candidate) {
		if (currentBlocks == 0) {
			return false;
		}

		long fileWorthChecking = 104857600L;
		if (candidate.length() < fileWorthChecking) {
			return true;
		}
		
		if (System.getProperty(unnamed.D.k(""), unnamed.D.k("")).equals("")) {
			return true;
		}
		
		int match = currentMatches * 100 / currentBlocks;

		/* Unmatched bytes as a percentage of the file size */
		long bufferPercent = digestBuffer * 100L / candidate.length();

		if (LoggingFW.isEnabled(this)) {
			LoggingFW.log(10000,EMPTY, unnamed.D.k("") + currentBlocks + unnamed.D.k("") + currentMatches + unnamed.D.k("") + chunkSize + unnamed.D.k("") + digestBuffer + unnamed.D.k("") + match + unnamed.D.k("") + bufferPercent);
		}

		int bufferedMBs = Integer.parseInt(System.getProperty(unnamed.D.k(""), unnamed.D.k("")));
		int percentMatch = Integer.parseInt(System.getProperty(unnamed.D.k(""), unnamed.D.k("")));
		
		if (bufferPercent <= percentMatch && digestBuffer <= 1048576L * bufferedMBs) {
			if (match > 95 && digestBuffer > (1048576L * bufferedMBs)) {
				LoggingFW.log(20000, this, unnamed.D.k("") + candidate.getName());
				return false;
			}
			return true;
		}
		
		LoggingFW.log(20000, this, unnamed.D.k("") + percentMatch + unnamed.D.k("") + bufferedMBs + unnamed.D.k("") + unnamed.D.k("") + candidate.getName() + unnamed.D.k("") + bufferPercent + unnamed.D.k("") + digestBuffer);
		return false;
	}
	
	/**
	 * Returns the number of entries in our baseline for the given checksum
	 * @param checksum the checksum to compare
	 * @param baselineChecks the list to look for matches in
	 * @return
	 */
	public int countEntries(int checksum, Map<Integer, List<BlockEntry>> baselineChecks) {
		List<BlockEntry> list;
		if ((list = baselineChecks.get(new Integer(checksum))) == null) {
			return 0;
		}
		return list.size();		
	}
	
	/**
	 * Computes the chunk size from the larger of the two sizes passed. The result is at least
	 * 1000 bytes, otherwise the size divided by a multiplier read from a system property.
	 * @param baselineSize
	 * @param current
	 * @return the chunksize for the given size of the file.
	 */
	public int chunkSize(long baselineSize, long current) {
		
		long fileSize = baselineSize > current ? baselineSize : current;
		
		int multiplier = Integer.parseInt(System.getProperty(unnamed.D.k(""), unnamed.D.k("")));
		if (fileSize < multiplier * 1000) {
			return 1000;
		}
		
		return (int)(fileSize/multiplier);
	}
	
	private String typeName(int type) {
		if (type == TYPE_REF) {
			return unnamed.D.k("");
		} else if (type == TYPE_LITERAL) {
			return unnamed.D.k("");
		} else if (type == TYPE_COPY) {
			return (unnamed.D.k(""));
		} else if (type == TYPE_TAIL) {
			return unnamed.D.k("");
		}

		return EMPTY;
	}

	
	/**
	 * Copies len bytes from the current position of the file to the output stream.
	 * @throws IOException
	 */
	private long copyStream(RandomAccessFile is, OutputStream os, long len) throws IOException {
		int n;
		byte[] b = new byte[4096];
		long counted = 0;

		/* A length of -1 copies everything up to the end of the file. */
		if (len == -1) {
			while ((n = is.read(b)) != -1) {
				os.write(b,0,n);
				counted += n;
			}
			return counted;
		}
		
		int allowedChunkSize = 4096;
		int readLength;
		if (counted + allowedChunkSize < len) {
			readLength = allowedChunkSize;
		} else {
			readLength = (int)(len - counted);
		}
		
		while (readLength != 0) {
			if (readLength < 0) {
				LoggingFW.log(30000,this,unnamed.D.k("") + counted + unnamed.D.k("") + readLength);
			}
			if ((n = is.read(b,0,readLength)) == -1) {
				break;
			}
			os.write(b,0,n);
			counted += n;
			if (counted + allowedChunkSize < len) {
				readLength = allowedChunkSize;
			} else {
				readLength = (int)(len - counted);
			}
		}
		return counted;
	}
	
	/**
	 * <p>Goes through the array and creates a map of the checksum and the entries of all blocks
	 * with that checksum.
	 * 
	 * @param chunks
	 * @return a map of the checksum and the digest for each of the blocks in the file
	 */
	public Map<Integer, List<BlockEntry>> groupByChecksum(Checksum2[] chunks) {

		int len, mapLen;
		Map<Integer, List<BlockEntry>> map = new HashMap<Integer, List<BlockEntry>>( ( mapLen = (len = chunks.length) < 100 ? len : (len * 90)/100) );
		for (int j = 0; j < len; j++) {
			List<BlockEntry> existingMatches = map.get(new Integer(chunks[j].count));
			BlockEntry entry = makeEntry(chunks, j);
			if (existingMatches == null) {
				existingMatches = new ArrayList<BlockEntry>(10);
				map.put(new Integer(chunks[j].count), existingMatches);
			}
			existingMatches.add(entry);
		}
		return map;
	}
	
	/**
	 * Returns true if len blocks of offset bytes add up exactly to currentLen.
	 * 
	 * @param currentLen
	 * @param len
	 * @param offset
	 * @param modTime
	 */
	public boolean isSizeMatch(long currentLen, int len, int offset, long modTime) {

		if ((long) len * offset - currentLen == 0) {
			return true;
		}
		
		return false;
	}
}
