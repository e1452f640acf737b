/*
 * Checks a chunk-based delta round trip on generated files. setUp writes a source file of numbered
 * records and several altered copies of it. testChunking builds block signatures of the source
 * once, then runs one phase per copy: it writes blocks, a listing and a delta through DeltaCodec,
 * passes the saved delta file and sourceFile to applyDelta with mergedFile as output, and compares
 * content hashes. The phases share checksums and checksumMap, and each reads files and the
 * bytesWritten count that setUp must leave first.
 */
package com.velronia.filesplit;

import com.velronia.commons.util.FileUtil2;
import com.velronia.delta.Checksum2;
import com.velronia.delta.DeltaCodec;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.Digests;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ChunkFileTest extends TestCase {
	private File tempDir = new File(StringDecoder.decode(""));
	/**
	 * Block size for buildSignatures and every write and apply call; setUp also uses it to number
	 * records, so changing it shifts both.
	 */
	private int chunkSize = 1000;

	/**
	 * sourceFile and chunkFileA are kept between runs once they exist; setUp recreates the other
	 * chunk files each time and removes mergedFile.
	 */
	private File sourceFile = new File(tempDir, StringDecoder.decode(""));
	private File chunkFileA = new File(tempDir, StringDecoder.decode(""));
	private File chunkFileB = new File(tempDir, StringDecoder.decode(""));
	private File chunkFileC = new File(tempDir, StringDecoder.decode(""));
	private File chunkFileD = new File(tempDir, StringDecoder.decode(""));
	private File chunkFileK = new File(tempDir, StringDecoder.decode(""));
	private File chunkFileM = new File(tempDir, StringDecoder.decode(""));
	private File mergedFile = new File(tempDir, StringDecoder.decode(""));

	/**
	 * Verifies that applying the delta of each chunk file to the source file reproduces that chunk file.
	 */
	public void testChunking() {
		// Each position represents a phase -- 1 = on and 0 = off
		final int[] standardPhases =     {1000, 1,1,1,1,1,1,1};
		final int[] skipChunkAPhases =   {1000, 1,1,1,1,1,0,1};
		final int[] findNeedlePhases =   {1000, 0,0,0,0,0,1,1}; // Only chunk A and the final test

		final boolean gzip = false;
		long start = 0;


		// Chunk file M is the whole source plus one PRELUDE per insert, and setUp sums those
		// insert lengths into bytesWritten, so three inserts of length L give source length plus
		// 3L.
		assertEquals( StringDecoder.decode(""), sourceFile.length() + bytesWritten, chunkFileM.length());

		// Read source file and create chunks
		try {
			// Signatures of the source are built once and grouped into checksumMap; every phase
			// before the final block reuses both objects.
			DeltaCodec codec = new DeltaCodec();
			Checksum2[] checksums = codec.buildSignatures(sourceFile, chunkSize);
			Map checksumMap = codec.groupByChecksum(checksums);

			// A VelroniaException from any phase becomes a test failure here; IOException goes to
			// the outer handler.
			try {
				// Delta chunk B
				{
					// Entries 1 to 7 of standardPhases switch the phases on in order; entry 0 is
					// never read as a switch.
					if (standardPhases[1] == 1) {
						// checksumMap is shared by all phases, and each phase passes it through
						// resetAll before selecting entries.
						codec.resetAll(checksumMap);
						List deltas = codec.selectEntries(checksumMap, (byte) 3);
						codec.writeBlocks(chunkFileB, checksumMap, chunkSize, null, checksums.length, gzip, true);
						codec.writeListing(checksumMap, new File(tempDir, StringDecoder.decode("")));
						// Opened with append false, so each phase truncates this file instead of
						// adding to an earlier phase's output.
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(tempDir, StringDecoder.decode("")), false));
						codec.writeDelta(chunkFileB, new File(tempDir, StringDecoder.decode("")), checksumMap, deltas, chunkSize, true?bos:null);
						codec.writeListing(checksumMap, new File(tempDir, StringDecoder.decode("")));
						// Builds mergedFile from sourceFile, the saved file and the source
						// checksums; the assertion below compares it with chunk file B.
						codec.applyDelta(checksums, chunkSize, new File(tempDir, StringDecoder.decode("")), sourceFile, mergedFile);
						bos.close();

						assertEquals( StringDecoder.decode(""), Digests.hashFile(chunkFileB), Digests.hashFile(mergedFile));
					}

				}

				// Delta chunk K
				{
					// Chunk file K lacks the second and third 4096-byte reads of the source, so
					// the merged output must match a file with a gap.
					if (standardPhases[2] == 1) {
						codec.resetAll(checksumMap);
						List deltas = codec.selectEntries(checksumMap, (byte) 3);
						codec.writeBlocks(chunkFileK, checksumMap, chunkSize, null, checksums.length, gzip, true);
						codec.writeListing(checksumMap, new File(tempDir, StringDecoder.decode("")));
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(tempDir, StringDecoder.decode("")), false));
						codec.writeDelta(chunkFileK, new File(tempDir, StringDecoder.decode("")), checksumMap, deltas, chunkSize, true?bos:null);
						codec.writeListing(checksumMap, new File(tempDir, StringDecoder.decode("")));
						bos.close();

						codec.applyDelta(checksums, chunkSize, new File(tempDir, StringDecoder.decode("")), sourceFile, mergedFile);
						assertEquals(StringDecoder.decode(""), Digests.hashFile(chunkFileK), Digests.hashFile(mergedFile));
					}

				}

				// Delta chunk C
				{
					// Chunk file C is the full source followed by one extra record from
					// formatRecord(-1, -1).
					if (standardPhases[3] == 1) {
						codec.resetAll(checksumMap);
						List deltas = codec.selectEntries(checksumMap, (byte) 3);
						codec.writeBlocks(chunkFileC, checksumMap, chunkSize, null, checksums.length, gzip, true);
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(tempDir, StringDecoder.decode("")), false));
						codec.writeListing(checksumMap, new File(tempDir, StringDecoder.decode("")));
						codec.writeDelta(chunkFileC, new File(tempDir, StringDecoder.decode("")), checksumMap, deltas, chunkSize, true?bos:null);
						codec.applyDelta(checksums, chunkSize, new File(tempDir, StringDecoder.decode("")), sourceFile, mergedFile);
						codec.writeListing(checksumMap, new File(tempDir, StringDecoder.decode("")));
						bos.close();

						assertEquals(StringDecoder.decode(""), Digests.hashFile(chunkFileC), Digests.hashFile(mergedFile));
					}

				}

				// Delta chunk M
				{
					// Chunk file M holds the source with PRELUDE at the start, after every 100th
					// read and at the end.
					if (standardPhases[4] == 1) {
						codec.resetAll(checksumMap);
						List deltas = codec.selectEntries(checksumMap, (byte) 3);
						codec.writeBlocks(chunkFileM, checksumMap, chunkSize, null, checksums.length, gzip, true);
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(tempDir, StringDecoder.decode("")), false));
						codec.writeListing(checksumMap, new File(tempDir, StringDecoder.decode("")));
						codec.writeDelta(chunkFileM, new File(tempDir, StringDecoder.decode("")), checksumMap, deltas, chunkSize, true?bos:null);
						codec.applyDelta(checksums, chunkSize, new File(tempDir, StringDecoder.decode("")), sourceFile, mergedFile);
						bos.close();
						assertEquals(StringDecoder.decode(""), Digests.hashFile(chunkFileM), Digests.hashFile(mergedFile));
					}

				}

				// Delta chunk D
				{
					// Chunk file D holds the source with a tempDir file's contents inserted after
					// the 100th read and another tempDir file's contents appended.
					if (standardPhases[5] == 1) {
						codec.resetAll(checksumMap);
						List deltas = codec.selectEntries(checksumMap, (byte) 3);
						codec.writeBlocks(chunkFileD, checksumMap, chunkSize, null, checksums.length, gzip, true);
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(tempDir, StringDecoder.decode("")), false));
						codec.writeDelta(chunkFileD, new File(tempDir, StringDecoder.decode("")), checksumMap, deltas, chunkSize, true?bos:null);
						codec.writeListing(checksumMap, new File(tempDir, StringDecoder.decode("")));
						codec.applyDelta(checksums, chunkSize, new File(tempDir, StringDecoder.decode("")), sourceFile, mergedFile);
						bos.close();

						assertEquals(StringDecoder.decode(""), Digests.hashFile(chunkFileD), Digests.hashFile(mergedFile));
					}

				}

				// Delta chunk A
				{
					// Chunk file A is the source with its sixth 4096-byte read moved to the end.
					if (standardPhases[6] == 1) {
						codec.resetAll(checksumMap);
						List deltas = codec.selectEntries(checksumMap, (byte) 3);
						codec.writeBlocks(chunkFileA, checksumMap, chunkSize, null, checksums.length, gzip, true);
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(tempDir, StringDecoder.decode("")), false));
						codec.writeDelta(chunkFileA, new File(tempDir, StringDecoder.decode("")), checksumMap, deltas, chunkSize, true?bos:null);
						codec.writeListing(checksumMap, new File(tempDir, StringDecoder.decode("")));
						bos.close();
						codec.applyDelta(checksums, chunkSize, new File(tempDir, StringDecoder.decode("")), sourceFile, mergedFile);
						assertEquals(StringDecoder.decode(""), Digests.hashFile(chunkFileA), Digests.hashFile(mergedFile));
					}

				}

				// Actual test
				{
					// Works on three tempDir files that setUp does not create, and rebuilds all
					// codec state from original.
					if (standardPhases[7] == 1) {
						File original = new File(tempDir, StringDecoder.decode(""));
						File chunked = new File(tempDir,StringDecoder.decode(""));
						File target = new File(tempDir,StringDecoder.decode(""));

						// Missing inputs print a message and skip the block instead of failing.
						if (original.exists() && chunked.exists()) {
							if (target.exists()) {
								target.delete();
							}
							start = System.currentTimeMillis();
							// Reassigns checksums and, below, checksumMap, so this block uses
							// signatures of original, not of sourceFile.
							checksums = codec.buildSignatures(original, chunkSize);
							// Each logElapsed call returns the current time, which becomes the
							// start for the next call, so each printed line times only the step
							// just before it.
							long elapsed = logElapsed(StringDecoder.decode("") + checksums.length +StringDecoder.decode("")+ chunkSize + StringDecoder.decode(""), start);
							checksumMap = codec.groupByChecksum(checksums);
							elapsed = logElapsed(StringDecoder.decode(""), elapsed);
							List deltas = codec.selectEntries(checksumMap, (byte) 3);
							elapsed = logElapsed(StringDecoder.decode(""), elapsed);
							codec.writeBlocks(chunked, checksumMap, chunkSize, null, checksums.length, gzip, true);
							elapsed = logElapsed(StringDecoder.decode(""), elapsed);
							BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(tempDir, StringDecoder.decode("")), false));
							codec.writeDelta(chunked, new File(tempDir, StringDecoder.decode("")), checksumMap, deltas, chunkSize, true?bos:null);
							elapsed = logElapsed(StringDecoder.decode(""), elapsed);
							codec.writeListing(checksumMap, new File(tempDir, StringDecoder.decode("")));
							if (true) {
								bos.close();
							}
							codec.applyDelta(checksums, chunkSize, new File(tempDir, StringDecoder.decode("")), original, target);
							elapsed = logElapsed(StringDecoder.decode(""), elapsed);
							assertEquals(StringDecoder.decode(""), Digests.hashFile(chunked), Digests.hashFile(target));
							elapsed = logElapsed(StringDecoder.decode(""), elapsed);

						} else {
							System.out.println(StringDecoder.decode(""));
						}

					}

				}
			} catch (VelroniaException e) {
				fail(StringDecoder.decode("") + e.getMessage());
			}

		} catch (IOException e) {
			fail(StringDecoder.decode("") + e.getMessage());
		}



	}

	/**
	 * Builds one record: a prefix, i passed to FileUtil2.pad with width 10 and fill '+', k with
	 * width 8 and fill '#', then CRLF. The bytes use the platform default charset. setUp passes
	 * the 1-based record number and the block number.
	 */
	private byte[] formatRecord(int i, int k) {
		StringBuilder sb = new StringBuilder(StringDecoder.decode(""));
		sb.append(FileUtil2.pad(i + "", 10, '+'));
		sb.append(FileUtil2.pad(k + "", 8, '#'));
		sb.append("\r\n");
		byte[] bytes = sb.toString().getBytes();

		return bytes;
	}

	/**
	 * Prints msg with the milliseconds since start and returns a fresh timestamp; start 1000 with
	 * the clock at 1250 prints 250 and returns about 1250.
	 */
	private long logElapsed(String msg, long start) {
		System.out.println(msg + StringDecoder.decode("") + (System.currentTimeMillis() - start) + StringDecoder.decode(""));
		return System.currentTimeMillis();
	}

	/**
	 * Sum of PRELUDE.length() over every insert into chunk file M; setUp adds to it and the first
	 * assertion of testChunking reads it.
	 */
	long bytesWritten = 0;


	/**
	 * Writes the source file if missing, then copies it in 4096-byte reads into chunk files B, K,
	 * C, M, D and, when absent, A, altering each copy in its own way.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// Write source file to disk

		int numRecs = 10000;
		// The source is generated only once; later runs reuse the existing file even if the record
		// format has changed.
		if (!sourceFile.exists()) 
		{
			FileOutputStream fos = new FileOutputStream(sourceFile);
			int block = 0;
			for (int i=0;i<numRecs;i++) {
				// Next block number every chunkSize / 50 records
				if (i>0 && (i*50) % chunkSize == 0) {
					// With chunkSize 1000 this fires at i = 20, 40, 60 and so on, so records 1 to
					// 20 carry block 0 and records 21 to 40 carry block 1.
					block++;
				}
				fos.write(formatRecord(i+1, block));
			}
			fos.close();
		}

		// Build chunk files

		final int chunkSamples = 1;     // Samples written to chunk file K before the gap
		final int samplesToSkip = 2;    // Samples left out of chunk file K
		final int copyRepeats = 100;    // Samples between inserted preludes in chunk file M
		final int sampleInterval = 5;   // Sample moved to the end of chunk file A

		final String POSTLUDE = StringDecoder.decode("");
		final String PRELUDE = StringDecoder.decode("");

		// Delete existing files if they exist
		if (chunkFileB.exists()) chunkFileB.delete();
		if (chunkFileK.exists()) chunkFileK.delete();
		if (chunkFileC.exists()) chunkFileC.delete();
		if (chunkFileM.exists()) chunkFileM.delete();
		if (chunkFileD.exists()) chunkFileD.delete();
		FileOutputStream fosA = null;
		// A is written only when missing; otherwise fosA stays null and every later write to A is
		// skipped.
		if (!chunkFileA.exists()) {
			fosA = new FileOutputStream(chunkFileA, false);
		}
		if (mergedFile.exists()) mergedFile.delete();
		new File(tempDir, StringDecoder.decode("")).delete();
		new File(tempDir, StringDecoder.decode("")).delete();
		new File(tempDir, StringDecoder.decode("")).delete();

		FileInputStream fis = new FileInputStream(sourceFile);
		FileOutputStream fosB = new FileOutputStream(chunkFileB, false);
		FileOutputStream fosK = new FileOutputStream(chunkFileK, false);
		FileOutputStream fosC = new FileOutputStream(chunkFileC, false);
		FileOutputStream fosM = new FileOutputStream(chunkFileM, false);

		FileOutputStream fosD = new FileOutputStream(chunkFileD, false);

		// Preludes
		fosM.write(PRELUDE.getBytes());
		// Counts chars of PRELUDE, which matches the bytes written only when getBytes yields one
		// byte per char.
		bytesWritten += PRELUDE.length();



		byte[] buffB = new byte[4096];
		byte[] buffA = new byte[4096];
		int sample = 0;
		while (true) {
			int read = fis.read(buffB);
			if (read == -1) {
				break;
			}
			
			// Leave some samples out of chunk file K
			if (sample < chunkSamples || sample >= chunkSamples+samplesToSkip) {
				// With chunkSamples 1 and samplesToSkip 2, sample 0 and samples 3 onward are
				// written, and samples 1 and 2 are left out.
				fosK.write(buffB, 0, read);
			} 

			fosB.write(buffB, 0, read);
			fosC.write(buffB, 0, read);
			fosM.write(buffB, 0, read);
			fosD.write(buffB, 0, read);

			// Sample 5 is kept in buffA instead of being written to A in place.
			if (sample == sampleInterval) {
				System.arraycopy(buffB, 0, buffA, 0, read);
			} else {
				if (fosA != null) {
					fosA.write(buffB, 0, read);
				}
			}

			// Incremented before the checks below, so the first mid-file PRELUDE goes in after 100
			// reads, not after the first read.
			sample++;

			if (sample % copyRepeats == 0) {
				fosM.write(PRELUDE.getBytes());
				bytesWritten += PRELUDE.length();
			}

			if (sample == copyRepeats ) {
				fosD.write(FileUtil2.readAllBytes(new File(tempDir, StringDecoder.decode(""))));
			}

		}

		// At-end-of-file
		fosM.write(PRELUDE.getBytes());
		bytesWritten += PRELUDE.length();

		// Append a trailing record to chunk file C
		fosC.write(formatRecord(-1, -1));
		fosD.write(FileUtil2.readAllBytes(new File(tempDir, StringDecoder.decode(""))));

		if (fosA != null) {
			// Writes the held-back sample as the last part of A.
			fosA.write(buffA);
		}

		fis.close();
		fosB.close();
		fosK.close();
		fosC.close();
		fosM.close();
		fosD.close();
		if (fosA != null) {
			fosA.close();
		}
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
