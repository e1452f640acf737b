package com.velronia.commons.synamerge;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ByteConverter;
import com.velronia.commons.util.HashUtil;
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

import unnamed.StringDecoder;

/**
 * This class takes care of creating the signatures and the delta, and conversely reconstruction of the updated
 * file from the original file, its signatures, and the Delta.
 */
public class DeltaEncoder {

	private SyncListener progressListener = null;

	// This flag defines whether the zero checksum entry was missed or not, if so, continue moving without attempting to
	// calculate digest on every byte, else check digest for every byte that rolls.
	private boolean zeroChecksumMissed = false;

	// Operation codes
	public static final byte OP_COPY_FILE = 1;
	public static final byte OP_COPY_NEW = 2;
	public static final byte OP_LITERAL = 3;
	public static final int OP_SKIP = 4; 

	// Definitions for the list filter
	public static final int LIST_UNMATCHED = 1;
	public static final int LIST_MATCHED  = 2;
	public static final int LIST_ALL = 3;

	private static final String EMPTY_STRING = "";

	/**
	 * Copies the given number of bytes from the input to the output stream. A count of Long.MAX_VALUE copies
	 * until the end of the input.
	 * @param in
	 * @param out
	 * @param count
	 * @throws IOException
	 * @throws VelroniaException if the input ends before count bytes were copied
	 */
	private void copyBytes(InputStream in, OutputStream out, long count) throws IOException, VelroniaException {
		long copied = 0;
		while (copied < count) {
			int b = in.read();
			if (b == -1) {
				if (count == Long.MAX_VALUE) return;
				throw new VelroniaException(StringDecoder.decode("") + count + StringDecoder.decode("") + copied, 1000004);
			}
			out.write(b);
			copied++;
		}
	}

	/**
	 * Executed for debug only.
	 * Dumps the contents of a delta file. If <code>buffer</code> is true, the lines are collected and returned,
	 * else they are printed to system out.
	 * @param sigFile
	 * @param buffer
	 * @return the collected lines, empty when not buffering
	 */
	public String dumpSignatures(File sigFile, boolean buffer) {

		StringBuffer sb = new StringBuffer(); final String NL = "\r\n";

		try {
			InputStream in = new FileInputStream(sigFile);
			InputStream bin = new BufferedInputStream(in);

			long lastModified = readLong(bin);
			if (buffer) {
			    sb.append(StringDecoder.decode("") + lastModified).append(NL);
			} else
				System.out.println(StringDecoder.decode("") + lastModified);
			int index = 0, matchIndex = 0, op = 0;
			long count = 0, shortTotal = 0;
			while (true) {
				if ((index = readInt(bin)) == -2000) break;
				matchIndex = readInt(bin);
				if (index == -2000) break;
				op = readInt(bin);
				if (index == -2000) break;
				count = readLong(bin);
				// Skip through the appropriate number of bytes
				shortTotal = 0;
				if (op == OP_SKIP) {
					// skip operations carry no data
				} else if (op == OP_COPY_NEW || op == OP_COPY_FILE || op == OP_LITERAL ) {
					long count1 = 0;
					while (count1 < count) {
						if (bin.read() == -1) {
							if (count != Long.MAX_VALUE)
							throw new VelroniaException(StringDecoder.decode(""));
							else break;
						}
						shortTotal++;
						count1++;
					}
				}
				String nextLine = StringDecoder.decode("") + index + StringDecoder.decode("") + matchIndex + StringDecoder.decode("") + op + StringDecoder.decode("") + count + EMPTY_STRING + shortTotal;
				if (buffer)
					sb.append(nextLine).append(NL);
				else
				    System.out.println(nextLine);
				
			} //while

		} catch (Exception e) { e.printStackTrace(); }
		return sb.toString();
	}

	public int readInt(InputStream in) throws VelroniaException, IOException {
		byte[] buff = new byte[4];
		int count = 0;
		while (count < 4) {
			int b = 0;
			if ((b = in.read() ) == -1)
				return -2000;
			buff[count++] = (byte) b;
		} //while
		return ByteConverter.bytesToInt(buff);
	}

	public List<ChecksumBlock> sortedBlocks(ChecksumBlock[] blocks) {
		List<ChecksumBlock> list = toList(blocks);
		Collections.sort(list, checksumComparator());

		return list;
	}
	
	/**
	 * Writes the match table to the given file, one entry per line
	 * @param hashTable
	 * @param targetFile
	 * @throws IOException
	 */
	public void writeMatchTable(Map<Integer, List<BlockMatch>> hashTable, File targetFile) throws IOException {

		List<BlockMatch> sortedList = collectEntries(hashTable, (byte) DeltaEncoder.LIST_ALL);
		OutputStream out = new FileOutputStream(targetFile);
		out = new BufferedOutputStream(out);
		byte[] NEW_LINE = "\r\n".getBytes();
		for (int i = 0; i < sortedList.size();i++) {
			String l = StringDecoder.decode("") + sortedList.get(i).index + StringDecoder.decode("") + sortedList.get(i).matchIndex + StringDecoder.decode("") +
					sortedList.get(i).cost + StringDecoder.decode("") + sortedList.get(i).total + (sortedList.get(i).found ? EMPTY_STRING : StringDecoder.decode(""));
			out.write(l.getBytes());
			out.write(NEW_LINE);
		} //for
		out.close();

	}
	
	/**
	 * Finds the offset just past the last matched block, walking the list of matched file indices from its end.
	 * @param matchedFileIndices
	 * @param table
	 * @return the offset, or -1 if no matched block has a valid offset
	 */
	private long findBlockOffset (List<Integer> matchedFileIndices, List<BlockMatch> table) {
		// Traverse the list from end
	    for (int i = matchedFileIndices.size() - 1; i >= 0;i--) {
	    
			int matchIndex = -1;
		    if((matchedFileIndices.get(i)).intValue() < 0) continue;
			matchIndex = (matchedFileIndices.get(i)).intValue();
		    if (matchIndex >= table.size()) { LoggingFW.log(30000, this, StringDecoder.decode("")); continue; }
		    long startIndex = table.get(matchIndex).total;
		    if (startIndex < 0) continue;
		    int len = table.get(matchIndex).count;
		    return startIndex + len;

	    } // for
	
	    return -1;
	
	}

	/**
	 * This method is the main method that reconstructs the file from the base file and the delta.
	 * @param sigs
	 * @param bs
	 * @param sigGzip
	 * @param baseFile
	 * @param outFile
	 * @throws IOException
	 */
	public void reconstructFile(ChecksumBlock[] sigs, int bs, File sigGzip, File baseFile, File outFile) throws IOException {
	    InputStream in = new FileInputStream(sigGzip);
	    InputStream bin = new BufferedInputStream(in);

	    RandomAccessFile bf = new RandomAccessFile(baseFile, EMPTY_STRING);
	    OutputStream fileOut = new FileOutputStream(outFile);
	    OutputStream out = new BufferedOutputStream(fileOut);
	    long lastModified = 0;
	    try {

	    lastModified = readLong(bin);
	    applyPatch(sigs, bs, bin, bf , out, null);

	    } catch (VelroniaException e) {
	    	LoggingFW.log(40000, this, e.getMessage(), e);
	    }

	    bin.close();
	    out.close();
	    fileOut.close();
	    in.close();
	    bf.close();
	    // The reconstructed file takes the last modified date stored in the delta
	    outFile.setLastModified(lastModified);

	}

	/**
	 * Returns a comparator object that sorts checksum blocks based on their adler checksums
	 * @return
	 */
	public Comparator<ChecksumBlock> checksumComparator() {

		return new Comparator<ChecksumBlock>() {
			@Override
			public int compare(ChecksumBlock a, ChecksumBlock b) {
				if (a.getAdlerChecsum() == b.getAdlerChecsum()) return 0;
				else if (a.getAdlerChecsum() > b.getAdlerChecsum()) return 1;
				else return -1;
			}
		};

	}

	public long readLong(InputStream in) throws VelroniaException, IOException {
		byte[] buff = new byte[8];
		int count = 0;
		while (count < 8) {
			int b = 0;
			if ((b = in.read() ) == -1)
				throw new VelroniaException(StringDecoder.decode(""));
			buff[count++] = (byte) b;
		} //while
		return ByteConverter.bytesToLong(buff);
	}

	private boolean hasEmptyEntry(List<BlockMatch> table) {

		for (int i = 0; i < table.size();i++)
			if ((table.get(i)).count == 0) return true;
		return false;

	}

	private boolean arraysEqual(byte[] first, byte[] second) {
		if (first.length != second.length) return false;
		for (int i = 0; i < first.length; i++)
			if (first[i] != second[i]) return false;
		return true;
	}

	private String opTypeName(int op) {
		if (op == OP_COPY_FILE) return StringDecoder.decode("");
		else if (op == OP_COPY_NEW) return StringDecoder.decode("");
		else if (op == OP_LITERAL) return StringDecoder.decode("");
		else if (op == OP_SKIP) return StringDecoder.decode("");
		else return EMPTY_STRING;
	}

	/**
	 * This method takes the file size and the block size and returns the block count
	 * @param fileSize
	 * @param bs
	 * @return
	 */
	public int blockCount(long fileSize, int bs) {
		return (fileSize % bs == 0 ? (int) (fileSize / bs) : ((int) (fileSize / bs) + 1));
	}

	public long applyPatch(ChecksumBlock[] sigs, int bs, InputStream deltaStream, RandomAccessFile baseFile, OutputStream targetStream, ProgressListener listener)
	throws IOException,	VelroniaException {
	
		// Will contain total counts of bytes processed
		long totalCount = 0;
		// Loop for all operators
		int op = 0, index = 0, matchIndex = 0, opCount = 0;
		long count = 0;
		for (int i = 1; true;) {

			if (listener != null) listener.onProgress(i);
			i++;

			// Read the index
			if ((index = readInt ( deltaStream)) == -2000) break;

			// Read the match index
			matchIndex = readInt ( deltaStream);
			if (index == -2000) break;

			// Read the op
			op = readInt ( deltaStream);
			if (index == -2000) break;

			// Read the count
			count = readLong (deltaStream);
			totalCount += 12 + count;

			LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode("") + index + StringDecoder.decode("") + matchIndex + StringDecoder.decode("") + op + StringDecoder.decode("") + count);
			if (op == OP_SKIP) { opCount ++; continue; }
			if (op == OP_COPY_NEW || op == OP_COPY_FILE) {
				copyBytes(deltaStream, targetStream,  count);
				if (matchIndex >= 0) copyBlockAt(bs, baseFile, targetStream, matchIndex);
				opCount++;
			}
			else if (op == OP_LITERAL) {
				copyBytes(deltaStream, targetStream,  count);
			}
		}

		targetStream.flush();
		return totalCount;
		}
	
	/**
	 * This method is used to determine if the given length is exactly the length of the given number of blocks
	 * @param length
	 * @param blockCount
	 * @param blockSize
	 * @param breakOnInvalidCount
	 * @return
	 */
	public boolean isExactLength(long length, int blockCount, int blockSize, long breakOnInvalidCount) {

		boolean returnValue = false;

	    if (((long) blockCount * blockSize - length) == 0) returnValue = true;

			return returnValue;

	}
	
	/**
	 * Scans the base file with a rolling checksum and stores every block of the signature that matches in the
	 * match table. If <code>continueOnMaxMatches</code> is set, scanning stops once <code>maxMatches - 1</code>
	 * matches were found. If <code>forceFullScan</code> is set, after every megabyte
	 * {@link #shouldScanFully(int, int, int, long, File)} decides whether scanning goes on.
	 *
	 * @param baseFile
	 * @param matchTable
	 * @param blockSize
	 * @param listener - that shall be notified of the progress
	 * @param maxMatches
	 * @param continueOnMaxMatches
	 * @param forceFullScan
	 * @return the number of matches found
	 * @throws IOException
	 */
	public int scanForMatches(File baseFile, Map<Integer, List<BlockMatch>> matchTable, int blockSize, MatchListener listener, int maxMatches, boolean continueOnMaxMatches, boolean forceFullScan)
	  throws IOException {

		InputStream in = new FileInputStream(baseFile);
		in = new BufferedInputStream(in);

		// Signal to the sync listener if necessary
		long lastFireAt = 0;
		if (progressListener != null) {
			progressListener.seekTo(System.currentTimeMillis());
			progressListener.setFile(baseFile);
			progressListener.setBlockSize(blockSize);
			progressListener.setCount(maxMatches);
		}

		// Read the first block
		byte[] buff = new byte[blockSize]; int count = 0, bc = 0;

		while (count < blockSize) {
			if ((bc = in.read() ) == -1) {
				in.close(); return 0;
			}
			buff[count++] = (byte) bc;
		} //while

		// # of bytes processed
		long byteCount = 0; byteCount= blockSize;

		int toProcess = (int)(baseFile.length() / blockSize);
		
		RingBuffer rb = null;
		try {
			rb = new RingBuffer(blockSize, buff);
		} catch (InvalidInputException ie) {
			LoggingFW.log(1, this, ie.getMessage(), ie);
			in.close(); return 0;

		}
		int byteRead = 0; int totalMatches = 0;
		AdlerCheckSum adler = new AdlerCheckSum();
		adler.check(buff, 0, buff.length);
		long remainder = blockSize - 1;


		long unmatchedBytesCount = 0;

		int lastPercentComplete = 0;

		// Reset the flag
		zeroChecksumMissed = false;
		while (true) {

			if (rb.size() == blockSize) {
				if (listener != null) {

					bc = (int) (byteCount / blockSize); int per = (bc * 100) / toProcess;
					if (per != lastPercentComplete) { lastPercentComplete = per; listener.onMatch(toProcess, bc,  totalMatches); }

				}
				// Stop once the requested number of matches has been found
				if (continueOnMaxMatches && totalMatches >= (maxMatches -1)) {
					LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode("") + totalMatches + StringDecoder.decode("") + maxMatches);
					break;
				}

				// Call the match routine
				if (tryMatchBlock(blockSize, blockSize, matchTable, rb, adler, remainder, unmatchedBytesCount)) {
					totalMatches++;
					if (progressListener != null) {
						progressListener.skip(0L);
						progressListener.setMatchCount(totalMatches);
					}
					unmatchedBytesCount = 0;
				} else {
					if (rb.size() >= blockSize) unmatchedBytesCount ++;
				}
			}

			if ((byteRead = in.read()) == -1) {
				if (rb.size() != 0) {
					adler.check(rb.toArray(), 0, rb.toArray().length);
					if ( tryMatchBlock( rb.size(), blockSize, matchTable, rb, adler, remainder, unmatchedBytesCount)) {
						totalMatches ++;
					}
				}
				break;
			} // end if
			byte b = (byte) byteRead;
			remainder++;
			byteCount++;
			rb.add(b);
			adler.roll(b);
			if (progressListener != null && (lastFireAt < System.currentTimeMillis() - 5 * 1000)) {
				lastFireAt = System.currentTimeMillis();

				progressListener.skip(unmatchedBytesCount); progressListener.setLength( byteCount);
			}
			// Consider every 1 MB block
			if (forceFullScan && byteCount % (1024 * 1024) == 0) {
				if (shouldScanFully(maxMatches, totalMatches, blockSize, unmatchedBytesCount, baseFile) == false ) {
					break;
				}
			} //if

		} //while

		in.close();
		if (progressListener != null) progressListener.close();
		return totalMatches;

	}	

	/** 
	 * This method creates one instance of the block match. 
	 * @param checksums 
	 * @param index 
	 * @return 
	 */
	private BlockMatch createEntry(ChecksumBlock[] checksums, int index) {
		BlockMatch te = new BlockMatch(); 
		te.index = index;
		te.digest = checksums[index].md5Checksum;
		return te; 
	} 

	/**
	 * This method copies bytes of the file to the output stream: the rest of the file if bytesToCopy is -1,
	 * else the specified number of bytes.
	 * @param fileName
	 * @param targetStream
	 * @param bytesToCopy
	 * @return the number of bytes copied
	 * @throws IOException
	 */
	private long copyFromFile(RandomAccessFile fileName, OutputStream targetStream, long bytesToCopy) throws IOException {

		int bs = 4096;
		long totalSize = 0;
		byte[] buff = new byte[bs];

		int len = 0;

		if (bytesToCopy == -1) {

			while ((len = fileName.read(buff)) != -1) {
				targetStream.write(buff, 0, len);
				totalSize += len;
			} //while
			return totalSize;
		} // if

		int targetMax = 0;
		while (true) {
			if ((totalSize + bs) < bytesToCopy)
				targetMax = bs;
			else
				targetMax = (int) (bytesToCopy - totalSize);

			if (targetMax == 0) break;
			if (targetMax < 0) LoggingFW.log(30000, this, StringDecoder.decode("") + totalSize + StringDecoder.decode("") + targetMax);
			len = fileName.read(buff, 0, targetMax);
			if (len == -1) {
				break;
			}
			targetStream.write(buff, 0, len); totalSize += len;
		} //while

		return totalSize;
	}
	
	/**
	 * This method computes the checksums for the entire file, buffering the written signature in memory.
	 * @param sourceFile
	 * @param blockSize
	 * @return
	 */
	public ChecksumBlock[] computeChecksums(File sourceFile, int blockSize) throws IOException {

		int blockCount = blockCount(sourceFile.length(), blockSize);
		ByteArrayOutputStream out = new ByteArrayOutputStream(blockCount * (4 + 16));
		return writeChecksums(out, sourceFile, blockSize);

	}

	/**
	 * This method will try to match the block held in the ring buffer. The adler checksum selects the candidates
	 * from the match table, the digest of the block confirms the match. The first candidate that has not been
	 * used yet is marked with its position in the base file and the ring buffer is cleared.
	 * @param blockSize - number of bytes in the ring buffer
	 * @param bs - block size of the signature
	 * @param matchTable
	 * @param rb
	 * @param adler
	 * @param endOffset - offset of the last byte read
	 * @param unmatched - count of bytes read since the last match
	 * @return true if a match was found
	 */
	private boolean tryMatchBlock(int blockSize, int bs, Map<Integer, List<BlockMatch>> matchTable, RingBuffer rb, AdlerCheckSum adler, long endOffset, long unmatched) {

		boolean returnValue = false;

		// Now use the adler checksum and see if we get a match
		BlockMatch me = null;
		int value = adler.getValue();
		if (value == 0 && zeroChecksumMissed) return false;
		
		List<BlockMatch> tlist = null;

		if ((tlist = matchTable.get(new Integer(value))) != null ) {
			boolean emptyEntry = hasEmptyEntry(tlist);
			
			// If not found, then set the flag to retain checksum
            if (value == 0 && emptyEntry == false) { zeroChecksumMissed = true;
				LoggingFW.log(20000, EMPTY_STRING, StringDecoder.decode("") + tlist.size());
                }
			
			if (emptyEntry) {
			byte[] digest = HashUtil.digestBytes ( rb.toArray());
			
			for (int j = 0; j < (tlist ).size(); j++)
				if ((tlist.get(j)).found == false &&
					(tlist.get(j)).cost == 0 &&
					arraysEqual(digest, (tlist.get(j)).digest)
					) {
					me = tlist.get(j);
					
					me.cost = unmatched;
					if (unmatched > 0) me.found = false;
					else me.found = true;

					int foundAt = me.index;

					me.matchIndex = bs == blockSize ? (int)((endOffset+1) / blockSize) - 1 : (int)((endOffset+1) / bs);
					me.total = endOffset - blockSize + 1;
					if (me.total < 0) me.total = 0;
					me.count = blockSize;

					if (LoggingFW.isDebugEnabled(EMPTY_STRING)) LoggingFW.log(10000,EMPTY_STRING, StringDecoder.decode("") + foundAt + StringDecoder.decode("") + me.matchIndex + StringDecoder.decode("") + me.total + StringDecoder.decode("") + me.count);

					rb.clear();
					returnValue = true;
					// Break as soon as found
					break;
				} //if
				} //if
		} //if

		return returnValue;
	}

	/**
	 * This is a helper method that returns the count of all entries with the given adler checksum.
	 * @param rolling
	 * @param hashTable
	 * @return
	 */
	public int countEntries(int rolling, Map<Integer, List<BlockMatch>> hashTable) {
		List<BlockMatch> summary = hashTable.get(new Integer(rolling));
		if (summary == null) return 0;
		return summary.size();
	}
	
	public void resetMatchFlags(Map<Integer, List<BlockMatch>> matchTable) {

       for (Iterator<List<BlockMatch>> iter = matchTable.values().iterator(); iter.hasNext();) {
		List<BlockMatch>element = iter.next();
        for (int i = 0; i < element.size() ;)
        	element.get(i++).reset();

       } //for

	}

	/**
	 * This method calculates the buffer size from the larger of the two file sizes and the configured number
	 * of blocks. The result is never less than 1000.
	 * @param client
	 * @param server
	 */
	public int chooseBufferSize(long client, long server) {

		long max = client > server ? client : server;

		String defaultValue = StringDecoder.decode("");
		int numBlocks = Integer.parseInt(System.getProperty(StringDecoder.decode(""), defaultValue));

		return max < (numBlocks * 1000) ? 1000 : (int) (max/numBlocks);

	}
	
	/**
	 * This method is used by all other methods that will filter, depending on the mode
	 * @param hashTable
	 * @param mode
	 * @return
	 */
	public List<BlockMatch> collectEntries(Map<Integer, List<BlockMatch>> hashTable, byte mode) {

		List<BlockMatch> list = null;
		Iterator<List<BlockMatch>> iter = hashTable.values().iterator();
		list = new ArrayList<BlockMatch>(100);
		while (iter.hasNext()) {
			List<BlockMatch> tlist = iter.next();
			for (int i =0; i < tlist.size();) {

			if (mode == LIST_ALL)
				list.add(tlist.get(i));
			
			else if (mode == LIST_UNMATCHED && tlist.get(i).found) list.add(tlist.get(i));
			else if (mode == LIST_MATCHED && tlist.get(i).found == false) list.add(tlist.get(i));
			i++;
			}
		} //while

		// Sort
		Collections.sort(list);

		return list;

	}

	/**
	 * This method works with the sorted list and writes the delta
	 * @param inputFile
	 * @param outFile
	 * @param matchHT
	 * @param entries
	 * @param blockSize
	 * @param deltaStream - optional stream receiving a readable listing of the operations, may be null
	 */
	public void writeDelta(File inputFile, File outFile, Map<Integer, List<BlockMatch>> matchHT, List<BlockMatch> entries, int blockSize, OutputStream deltaStream) throws IOException {

			OutputStream out = new FileOutputStream(outFile, false);
			RandomAccessFile targetFile = new RandomAccessFile(inputFile, EMPTY_STRING);
			out = new BufferedOutputStream(out);

			writeOperations(inputFile.lastModified(), targetFile, out, matchHT, entries, blockSize, inputFile.length(), deltaStream);
    
			targetFile.close();
			out.close();
			out.close();

	}

	private List<ChecksumBlock> toList(ChecksumBlock[] blocks) {
		int length = blocks.length;
		List<ChecksumBlock> list = new ArrayList<ChecksumBlock>(length);
		for (int i = 0; i < length;)
			list.add(blocks[i++]);

		return list;
	}

	/**
	 * This method takes care of determining whether scan should occur for the entire file or not.
	 * Files under 100 MB are always scanned fully. For larger files the share of unmatched bytes in the file
	 * and the total of unmatched bytes are compared against the configured thresholds.
	 * <b>NOTE:</b> This method will always return false if <code>maxMatches</code> is 0.
	 * @param maxMatches
	 * @param totalMatches
	 * @param blockSize
	 * @param unmatchedBytesCount - count of bytes that have been read and failed to find a match
	 * @param file
	 * @return boolean
	 */
	private boolean shouldScanFully(int maxMatches, int totalMatches, int blockSize, long unmatchedBytesCount, File file) {


		// There is no potential of matching at all, no use scanning the whole file
		if (maxMatches == 0) return false;

		// Files under 100 MB are always scanned fully
		if (file.length() < (100 * 1024 * 1024)) return true;

		// An empty value of this setting always allows the full scan
		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(EMPTY_STRING)) {
			return true;	
		}

		int missedPercentage = (totalMatches * 100) / maxMatches;
		long unmatchedPercentage = (unmatchedBytesCount * 100L) / file.length();

		if (LoggingFW.isDebugEnabled(this)) LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode("") + maxMatches + StringDecoder.decode("") + totalMatches + StringDecoder.decode("") + blockSize + StringDecoder.decode("") + unmatchedBytesCount + StringDecoder.decode("") + missedPercentage + StringDecoder.decode("") + unmatchedPercentage);

		// Threshold of unmatched bytes in MB
		int unmatchedCountInMB = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		// Threshold of unmatched bytes as percentage of the file size
		int unmatchCountPercentage = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));

		if (unmatchedPercentage <= unmatchCountPercentage
				&& unmatchedBytesCount <= 1048576L * unmatchedCountInMB) {

			if (missedPercentage > 95 && unmatchedBytesCount > 1048576L * unmatchedCountInMB) {
				LoggingFW.log(20000, this, StringDecoder.decode("") + file.getName());
				return false;
			}
			return true;

		}
		LoggingFW.log(20000, this, StringDecoder.decode("") + unmatchCountPercentage + StringDecoder.decode("") + unmatchedCountInMB + StringDecoder.decode("") + StringDecoder.decode("") + file.getName() + StringDecoder.decode("") + unmatchedPercentage + StringDecoder.decode("") + unmatchedBytesCount);
		return false;

		}

	/** Copies the block with the given index of the base file to the output stream */
	private void copyBlockAt(int bs, RandomAccessFile raf, OutputStream out, int index) throws IOException {

		long totalBytes = ((long)bs) * index;
		if (totalBytes < 0)
			{ LoggingFW.log(30000, this, StringDecoder.decode("") + index + StringDecoder.decode("") + bs);
			return;
		}
		raf.seek(totalBytes);
		copyFromFile( raf, out, bs);
	}

	/**
	 * This method takes care of registering a progress listener that shall be invoked with details of the file being read
	 * @param pv
	 */
	public void setProgressListener (SyncListener pv) {
		progressListener  = pv;

	}

	/**
	 * This method writes the copy operations to the output stream.
	 * @param lastModified
	 * @param targetFile
	 * @param targetStream
	 * @param matchTable
	 * @param sortedList
	 * @param bs
	 * @param totalFileSize
	 * @param deltaStream
	 * @return the number of bytes written
	 * @throws IOException
	 */
	public long writeOperations(long lastModified, RandomAccessFile targetFile, OutputStream targetStream, Map<Integer, List<BlockMatch>> matchTable,  List<BlockMatch> sortedList, int bs, long totalFileSize, OutputStream deltaStream) throws IOException {

		
		long totalBytes = 0;
	
		// Write the last modified date
		targetStream.write(ByteConverter.longToBytes(lastModified));
	
		// Position i holds the index of the entry matched at block i of the file, or -1
		List<Integer> matchedFileIndices = buildIndexList(sortedList);

	for (int i=0; i < matchedFileIndices.size(); i++) {
	int ix = -1;
	    if((ix = matchedFileIndices.get(i).intValue()) < 0) continue; // unused slot

	if (sortedList.get(ix).isExactMatch()) {
		long bytesToRead = sortedList.get(ix).cost;
		totalBytes += writeCopyOp( targetFile, targetStream, sortedList.get(ix).index, sortedList.get(ix).index, OP_COPY_NEW, bytesToRead, deltaStream, i);
	}

	else if (sortedList.get(ix).found == true ) {
		if (sortedList.get(ix).matchIndex >= 0) {
		long offset = sortedList.get(ix).cost;
		totalBytes += writeCopyOp( targetFile, targetStream, sortedList.get(ix).index, ix, OP_COPY_NEW, offset, deltaStream, i);
		} else LoggingFW.log(30000, this, StringDecoder.decode(""));
	}
	else {
	// Copy the unmatched bytes that precede the matched block
	targetFile.seek(sortedList.get(ix).total - sortedList.get(ix).cost);
	totalBytes += writeCopyOp( targetFile, targetStream, sortedList.get(ix).index, ix, OP_COPY_NEW, sortedList.get(ix).cost, deltaStream, i);
	}

	}

	// Write the rest of the file after the last matched block as a literal
	long fileTotal = 0;
	long lastIndex = findBlockOffset(	 matchedFileIndices, sortedList );
	if (lastIndex == -1)
		lastIndex = 0;
	fileTotal = lastIndex;

	if (fileTotal < totalFileSize) {

	long bytesToRead = totalFileSize - fileTotal;
	targetFile.seek( fileTotal);
	totalBytes += writeCopyOp( targetFile, targetStream, sortedList.size(), -1, OP_LITERAL, bytesToRead, deltaStream, matchedFileIndices.size());
	}

	return totalBytes;

	}

	public ChecksumBlock[] writeChecksums(OutputStream out, File sourceFile, int blockSize) throws IOException {

		int blockCount = blockCount(sourceFile.length(), blockSize);
		// Block count first, then per block: adler checksum 4 bytes, digest 16 bytes
		out.write(ByteConverter.intToBytes(blockCount));

		// This block will store the digest as well as adler checksum
		ChecksumBlock[] results = new ChecksumBlock[blockCount];
		for (int i = 0; i < blockCount;)
			results[i++] = new ChecksumBlock();

    	long startTime = System.currentTimeMillis();
    	InputStream in = new BufferedInputStream ( new FileInputStream(sourceFile) );
		byte[] buff = new byte[blockSize];

		AdlerCheckSum adler = new AdlerCheckSum();
		MessageDigest digester = null;
		try {
			digester = MessageDigest.getInstance(StringDecoder.decode(""));
		} catch (NoSuchAlgorithmException nae) { LoggingFW.log(30000, this, StringDecoder.decode("")); }
		int len = 0; int bs = blockSize; int digestEntryIndex = 0;
		try {
		while (true ) {
			len = in.read(buff);
			if (len == -1) break;
			if (len < bs) {
				// The last block is shorter, so work with a smaller array
				byte[] newBuff = new byte[len];
				System.arraycopy(buff, 0, newBuff, 0, len);
				buff = newBuff;
			}

			adler.reset();
			adler.check(buff, 0, len);
			// read the checksum
			int tint = adler.getValue();
			out.write(ByteConverter.intToBytes(tint));
			// Store the digest and the checksum
			results[digestEntryIndex].adlerChecksum = tint;
			digester.reset();
			digester.update(buff);
			byte[] digest = digester.digest();
			out.write(digest);
			// Store this digest
			System.arraycopy(digest, 0, results[digestEntryIndex].md5Checksum, 0, 16);
			digestEntryIndex++;
			if (len < bs) break;
		} //while
		} finally { in.close(); }
		if (LoggingFW.isDebugEnabled(EMPTY_STRING)) {
			long endTime = System.currentTimeMillis(); LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode("") + sourceFile + StringDecoder.decode("") + (endTime - startTime));
		}

		return results;

	}

	/**
	 * This method writes out one operation: the header with index, match index, op code and byte count,
	 * followed by the given number of bytes read from the base file. Optionally it also writes a readable
	 * line to the delta stream.
	 *
	 * @param	baseFile
	 * @param	targetStream
	 * @param	index
	 * @param	matchIndex
	 * @param	op
	 * @param	bytesToRead
	 * @param	deltaStream
	 * @param	vindex
	 * @return the number of bytes written
	 * @throws IOException
	 */
	private long writeCopyOp(RandomAccessFile baseFile, OutputStream targetStream, int index, int matchIndex, int op, long bytesToRead, OutputStream deltaStream, int vindex) throws IOException {

	long totalBytes = 0;
	// 4 for the index, 4 for the match index, 4 for the op code
	targetStream.write(ByteConverter.intToBytes(index)); totalBytes += 4;
	targetStream.write(ByteConverter.intToBytes(matchIndex)); totalBytes += 4;
	targetStream.write(ByteConverter.intToBytes(op)); totalBytes += 4;

	targetStream.write(ByteConverter.longToBytes(bytesToRead)); totalBytes += 8;

	if (deltaStream != null)
		// Write to the delta also
		deltaStream.write( (StringDecoder.decode("") + (vindex + 1) + StringDecoder.decode("") + (index + 1) + StringDecoder.decode("") + (matchIndex + 1) + StringDecoder.decode("") + opTypeName(op) + StringDecoder.decode("") + bytesToRead + "\r\n").getBytes() );

	// Write as many bytes as needed
	int targetMax = 0;
	long countBytes = 0; int len = 0; int bsIndex = 4096;
	byte[] buff1 = new byte[bsIndex];
	while (true) {
	if ((countBytes + bsIndex) < bytesToRead)
	targetMax = bsIndex;
	else
	targetMax = (int) (bytesToRead - countBytes);

	if (targetMax == 0) break;
	if (targetMax < 0) LoggingFW.log(30000, this, StringDecoder.decode("")+ countBytes + StringDecoder.decode("") + targetMax);
	len = baseFile.read(buff1, 0, targetMax);
	if (len == -1) break;
	targetStream.write(buff1, 0, len); countBytes += len;
	} //while

	if (bytesToRead != countBytes) LoggingFW.log(30000, this, StringDecoder.decode("") + bytesToRead + StringDecoder.decode("") + countBytes);
	// Total on bytes read
	totalBytes += bytesToRead;

	return totalBytes;
	}

	/**
	 * This method is responsible for reading the checksums from the stream
	 * @param sigstream
	 * @return the checksums, or null on error
	 */
	public ChecksumBlock[] readChecksums(InputStream sigstream) {

		int t = 0, count = 0;
		try {
		t = readInt(sigstream );
		count = 0; // reusing count
		if (t < 0)
			throw new VelroniaException(StringDecoder.decode(""));

		// Blocks are added as they are read, so the list only grows with the data actually present
		List<ChecksumBlock> sigs = new ArrayList<ChecksumBlock>(Math.min(t, 1024));

		// Buffer to hold the digest
		byte[] digest = new byte[16];

		// All blocks
		int blockCount = 0;
		while (blockCount < t) {

			ChecksumBlock block = new ChecksumBlock();
			block.adlerChecksum = readInt(sigstream);
			blockCount++;

			int byteRead = 0; int byteCount = 0;
			while (byteCount < 16) {
				if ((byteRead = sigstream.read() ) == -1)
					throw new VelroniaException(StringDecoder.decode(""));
				digest[byteCount++] = (byte) byteRead;
			} //while

		    count ++;
		    block.setMd5Checksum(digest);
		    sigs.add(block);

		} //while

		return sigs.toArray(new ChecksumBlock[sigs.size()]);
		} catch (VelroniaException e) { LoggingFW.log(40000, this, StringDecoder.decode("") + count  + StringDecoder.decode("") + t + StringDecoder.decode("") + e.getMessage(), e); }
		catch (IOException ie) { LoggingFW.log(40000, this, StringDecoder.decode("") + count + StringDecoder.decode("") + t + StringDecoder.decode("") + ie.getMessage(), ie); }

		return null;

	}

	/**
	 * This method builds a list that contains indices of the blocks that have matches
	 * @param sortedList
	 * @return
	 */
	private List<Integer> buildIndexList(List<BlockMatch> sortedList) {
		List<Integer> matchedFileIndices = new ArrayList<Integer>(sortedList.size());
		for (int i = 0; i < sortedList.size();) { i++; matchedFileIndices.add( new Integer(-1)); // unmatched index
		}
	
		int indexLocation, matchIndex, fileIndex;
		// Place them based on their "matchIndex"
		for (int j = 0; j < sortedList.size();) {
	
		matchIndex = sortedList.get(j).matchIndex;
		fileIndex = sortedList.get(j).index;
		// Make sure there is enough space in the list to add the new match entry
	
		if ((sortedList.get(j).matchIndex) >= matchedFileIndices.size()) {
	
		int incrementSize = (sortedList.get(j).matchIndex) - matchedFileIndices.size() + 1;
	for (int i = 0; i < incrementSize;i++) {
		if (matchedFileIndices.size() == (sortedList.get(j).matchIndex)) // the slot at matchIndex gets the source file index
			matchedFileIndices.add(new Integer(sortedList.get(j).index));
		else
			matchedFileIndices.add(new Integer(-1));
		} // for
	
		LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode("") + (sortedList.get(j).matchIndex) + StringDecoder.decode("") + sortedList.size());
	
		} else {
		indexLocation = matchIndex;
	if (indexLocation >= 0) matchedFileIndices.set(indexLocation, new Integer(fileIndex));
	// Make sure the stored index is identical to what we received, else there is a problem
	if (indexLocation >= 0 && (matchedFileIndices.get(indexLocation)).intValue() != fileIndex) LoggingFW.log(30000, this, StringDecoder.decode(""));
		}
	
		j++;
		}
		
		return matchedFileIndices;

		}

	/**
	 * Builds the match table, grouping the entries by their adler checksum
	 * @param checksums
	 * @return
	 */
	public Map<Integer, List<BlockMatch>> createMatchTable(ChecksumBlock[] checksums) {
		int length = checksums.length;
		int capacity = length < 100 ? length : length * 90 / 100;
		Map<Integer, List<BlockMatch>> table = new HashMap<Integer, List<BlockMatch>>(capacity);
		for (int i = 0; i < length;) {
			List<BlockMatch> list = table.get(new Integer(checksums[i].adlerChecksum));
			BlockMatch entry = createEntry(checksums, i);
			if (list == null) {
				list = new ArrayList<BlockMatch>(10);
				table.put(new Integer(checksums[i].adlerChecksum), list);
			}
			i++;
			list.add(entry);
		}
		return table;
	}
} //class
