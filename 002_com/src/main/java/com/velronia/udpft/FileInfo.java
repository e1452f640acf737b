/*
 * Holds the header fields for one transferred file, which the constructor parses from a stream in
 * one of two layouts chosen by the transaction type. verifySizeAndTime and verifyChecksum then
 * find the local file through FileLocator. They look it up by folder and name when both were
 * parsed, and otherwise by id and stamp. Separately, openFile attaches a ChunkedFileReader that
 * readBlock drains one decoded chunk at a time.
 */
package com.velronia.udpft;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.DeltaEncoder;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class FileInfo {
	File file;

	String folder;
	String alias;

	public static final byte FORMAT_V1 = 1;
	public static final byte FORMAT_V2 = 2;
	byte formatVersion, signature[];


	int fileId;
	long fileStamp, length;

	String fileName;

	long lastModified;

	/**
	 * If the file cannot be opened, the failure is only logged and blockReader keeps its previous
	 * value, which is null on a fresh object.
	 */
	public void openFile(File f) {
		file = f;
		try {
			blockReader = new ChunkedFileReader(f);
		} catch(FileNotFoundException ownException)	{
			LoggingFW.log(40000, this, unnamed.M.B("") + f.getAbsolutePath() );
		}

	}

	long currentBlock = -1;
	long totalBlocks, bytesRead, offset;
	int  entryCount;
	ChunkedFileReader blockReader;
	byte[][] checksums;
	byte[] blockData;
	long startTime;

	// Reads the next chunk only when a later block is requested; otherwise returns the cached one
	public byte[] readBlock(long blockNumber) throws IOException {
		// At most one chunk is read per call, so blocks must be requested in order: with
		// currentBlock at -1, readBlock(3) reads only the first chunk and leaves currentBlock at
		// 0.
		if(currentBlock < blockNumber) {
			byte[] compressed = blockReader.readChunk();
			blockData = (new CodecHelper()).decodeBytes(compressed);
			currentBlock++;
		}
		return blockData;
	}



	public void verifySizeAndTime() {
		File f;
		if(folder != null && fileName != null) {
			f = FileLocator.getInstance().locateFileByName(folder, fileName, alias);
		} else {
			f = FileLocator.getInstance().locateFile(fileId, fileStamp, alias);
		}


		if(f == null) return;

		// The stored modification time is applied only when the length matches; on a mismatch both
		// sizes are logged and the file is left as is.
		if(f.length() != length) {
			LoggingFW.log(30000, this, unnamed.M.B("") + f.getAbsolutePath() + unnamed.M.B("") + FileUtil2.formatSize(length) + unnamed.M.B("") + FileUtil2.formatSize(f.length()));
		} else {
			f.setLastModified(lastModified);
		}
	}


	/**
	 *
	 * @param is Input stream from which the header is read
	 * @param c Transaction type
	 * @throws VelroniaException
	 * @throws IOException
	 */
	public FileInfo(BufferedInputStream is, int c) throws VelroniaException, IOException {
		// Type 2 or 4 selects the first layout and 3 the second; any other value throws before
		// anything is read from the stream.
		if(c == 2 || c == 4)
			formatVersion = FORMAT_V1;
		else if(c == 3)
			formatVersion = FORMAT_V2;
		else
			throw new VelroniaException(unnamed.M.B("") );

		startTime = System.currentTimeMillis();


		if(formatVersion == FORMAT_V1) {

			if(c == 2) {
				fileId = new DeltaEncoder().readInt(is);
				fileStamp = new DeltaEncoder().readLong(is);
			} else {
				int size = new DeltaEncoder().readInt(is);
				// The length prefix is capped at 1,000,000 so a corrupt header cannot force a huge
				// allocation; the same bound guards each prefixed record below.
				if(size < 0 || size > 1000000)
					throw new VelroniaException(unnamed.M.B("") + size );

				byte[] temp = new byte[size];
				is.read(temp);

				String encodedKey = new String((new CodecHelper()).encodeBytes(temp), StandardCharsets.UTF_8);
				Tokenizer st = new Tokenizer(encodedKey, "");
				if(st.countTokens() < 2) {
					throw new VelroniaException(unnamed.M.B("") + st.countTokens() );
				}

				folder = st.getToken(0);
				fileName = st.getToken(1);
			}

			// Both first-layout variants continue with length and modification time, which
			// verifySizeAndTime compares and restores.
			length = new DeltaEncoder().readLong(is);
			lastModified = new DeltaEncoder().readLong(is);

			int size = new DeltaEncoder().readInt(is);
			if(size < 0 || size > 1000000)
				throw new VelroniaException(unnamed.M.B("") + size );

			byte[] temp = new byte[size];
			is.read(temp);
			String encodedKey = new String((new CodecHelper()).encodeBytes(temp), StandardCharsets.UTF_8);
			alias = encodedKey;

		} else {
			// The second layout is a single record holding folder, name and alias; length and
			// lastModified keep their default 0 here.
			int size = new DeltaEncoder().readInt(is);
			if(size < 0 || size > 1000000)
				throw new VelroniaException(unnamed.M.B("") + size );

			byte[] temp = new byte[size];
			is.read(temp);

			String encodedKey = new String((new CodecHelper()).encodeBytes(temp), StandardCharsets.UTF_8);
			Tokenizer st = new Tokenizer(encodedKey, "");
			if(st.countTokens() < 3) {
				throw new VelroniaException(unnamed.M.B("") + st.countTokens() );
			}

			folder = st.getToken(0);
			fileName = st.getToken(1);
			alias = st.getToken(2);
		}
	}

	public FileInfo() {
	}

	private static final String EMPTY = "";

	public void verifyChecksum() {
		File f = null;
		if(folder != null && fileName != null) {
			f = FileLocator.getInstance().locateFileByName(folder, fileName, alias);
		} else {
			f = FileLocator.getInstance().locateFile(fileId, fileStamp, alias);
		}
		if(f == null) {
			LoggingFW.log(30000, this, unnamed.M.B("") + fileId + unnamed.M.B("") + fileStamp + unnamed.M.B("") );
			return;
		}

		// Only the first entry of checksums is written, so it must be filled before this call.
		if(!FileUtil2.writeBytes(f, checksums[0], true)) {
			LoggingFW.log(40000, this, unnamed.M.B("") + f );
		} else {
			if(LoggingFW.isDebugEnabled(EMPTY)) {
				LoggingFW.log(10000, EMPTY, unnamed.M.B("") + f);
			}
		}
	}

}
