/*
 * Round-trip test for DeltaEncoder. setUp builds a generated source file and several altered
 * copies in workDir. testRoundTrip computes checksums for the source once, then for each copy
 * scans it against the match table, writes a delta and match table, and rebuilds a file from the
 * source. It asserts that the rebuilt file hashes the same as the copy. A last scenario repeats
 * this on a hand-supplied pair of files and times each step. The checksums and md5Map are shared
 * by the first six scenarios, and each of them overwrites rebuiltFile.
 */
package com.velronia.commons.mergetest;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.DeltaEncoder;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.HashUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MergeRoundTripTest extends TestCase {

	/**
	 * Every fixture, delta and table file resolves against this directory, so it must exist before
	 * setUp opens output streams in it.
	 */
	private File workDir = new File(StringDecoder.decode(""));
	/**
	 * Encoder block size in bytes; setUp also uses it to decide when the label in each generated
	 * line advances.
	 */
	private int blockSize = 1000;
	/**
	 * setUp writes it only when absent, so one generated source is kept between runs, and every
	 * copy is derived from it.
	 */
	private File sourceFile = new File(workDir, StringDecoder.decode("")); 
	private File fullCopy = new File(workDir, StringDecoder.decode(""));
	private File skipCopy = new File(workDir, StringDecoder.decode(""));
	private File markedCopy = new File(workDir, StringDecoder.decode(""));
	private File prefixedCopy = new File(workDir, StringDecoder.decode(""));
	/**
	 * Target of every reconstructFile call in scenarios one to six, overwritten each time and
	 * deleted by setUp.
	 */
	private File rebuiltFile = new File(workDir, StringDecoder.decode(""));
	private File trailedCopy = new File(workDir, StringDecoder.decode(""));
	/**
	 * setUp writes this copy only when it is missing and never deletes it, so an existing file is
	 * reused as is.
	 */
	private File lastBlockCopy = new File(workDir, StringDecoder.decode(""));
	/**
	 * Sums the header lengths setUp adds to prefixedCopy; JUnit 3 makes a new instance per test
	 * method, so it is zero when setUp starts.
	 */
	long bytesWritten = 0;

	public void testRoundTrip(){
		// When true, writeDelta gets null instead of the buffered stream, and scenario seven skips
		// closing it.
		boolean skipDumpAndCopySteps = false;
		// Element 0 is never read; elements 1 to 7 each enable one scenario when equal to 1.
		int[] flags = { blockSize, 1, 1, 1, 1, 1, 1, 1 };
		
		// Checks the fixture before any encoding: prefixedCopy must be exactly the source plus the
		// headers counted in bytesWritten.
		assertEquals(StringDecoder.decode(""), sourceFile.length() + bytesWritten, prefixedCopy.length() );
		
		try {
			DeltaEncoder encoder = new DeltaEncoder();		
			// Built from sourceFile once and shared by scenarios one to six; scenario seven
			// replaces both.
			ChecksumBlock[] checksums = encoder.computeChecksums(sourceFile, blockSize);
			Map md5Map = encoder.createMatchTable(checksums);
			try {
				List matches;
				// Passed unchanged to every collectEntries call.
				byte direction = 3;
				// full file 
				if (flags[1] == 1){
					// Each scenario starts by resetting the shared table, because the previous
					// scenario's scan ran against the same md5Map.
					encoder.resetMatchFlags(md5Map);
					matches = encoder.collectEntries(md5Map, direction);
					encoder.scanForMatches(fullCopy, md5Map, blockSize, null, checksums.length, false, true);
					encoder.writeMatchTable(md5Map, new File(workDir, StringDecoder.decode("")));
					FileOutputStream out = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
					BufferedOutputStream outputsmpd = new BufferedOutputStream(out);
					// writeDelta takes the copy, a target file in workDir, the table and the
					// collected entries; the buffered stream is passed only while
					// skipDumpAndCopySteps is false.
					encoder.writeDelta(fullCopy, new File(workDir, StringDecoder.decode("")), md5Map, matches, blockSize, !skipDumpAndCopySteps ? outputsmpd : null);
					encoder.writeMatchTable(md5Map, new File(workDir, StringDecoder.decode("")));
					
					// Rebuilds into rebuiltFile from sourceFile and a workDir file, using the same
					// checksums and blockSize the table was built from.
					encoder.reconstructFile(checksums, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, rebuiltFile);
					
					outputsmpd.close();

					// Passes only if the rebuilt output hashes the same as the copy it should
					// reproduce.
					assertEquals(StringDecoder.decode(""), HashUtil.hashFile(this.fullCopy), HashUtil.hashFile(this.rebuiltFile) );
				}
				
				// skip a few
				if (flags[2] == 1){
					encoder.resetMatchFlags(md5Map);
					matches = encoder.collectEntries(md5Map, direction);
					encoder.scanForMatches(skipCopy, md5Map, blockSize, null, checksums.length, false, true);
					encoder.writeMatchTable(md5Map, new File(workDir, StringDecoder.decode("")));
					
					FileOutputStream out = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
					BufferedOutputStream outputsmpd = new BufferedOutputStream(out);
					encoder.writeDelta(skipCopy, new File(workDir, StringDecoder.decode("")), md5Map, matches, blockSize, !skipDumpAndCopySteps ? outputsmpd : null);
					encoder.writeMatchTable(md5Map, new File(workDir, StringDecoder.decode("")));
					
					outputsmpd.close();
					
					encoder.reconstructFile(checksums, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, rebuiltFile);
					assertEquals(StringDecoder.decode(""), HashUtil.hashFile(this.skipCopy), HashUtil.hashFile(this.rebuiltFile) );
				}
				
				// end marker appended
				if (flags[3] == 1){
					encoder.resetMatchFlags(md5Map);
					matches = encoder.collectEntries(md5Map, direction);
					encoder.scanForMatches(markedCopy, md5Map, blockSize, null, checksums.length, false, true);
		
					FileOutputStream out = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
					BufferedOutputStream outputsmpd = new BufferedOutputStream(out);
					encoder.writeMatchTable(md5Map, new File(workDir, StringDecoder.decode("")));
					encoder.writeDelta(markedCopy, new File(workDir, StringDecoder.decode("")), md5Map, matches, blockSize, !skipDumpAndCopySteps ? outputsmpd : null);
					encoder.reconstructFile(checksums, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, rebuiltFile);
					encoder.writeMatchTable(md5Map, new File(workDir, StringDecoder.decode("")));
	
					outputsmpd.close();  // flush the delta output
					
					assertEquals(StringDecoder.decode(""), HashUtil.hashFile(this.markedCopy), HashUtil.hashFile(this.rebuiltFile) );
				}
				
				// extra in the beginning
				if (flags[4] == 1){
					encoder.resetMatchFlags(md5Map);
					matches = encoder.collectEntries(md5Map, direction);
					encoder.scanForMatches(prefixedCopy, md5Map, blockSize, null, checksums.length, false, true);
					
					FileOutputStream out = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
					BufferedOutputStream outputsmpd = new BufferedOutputStream(out);
					encoder.writeMatchTable(md5Map, new File(workDir, StringDecoder.decode("")));
					encoder.writeDelta(prefixedCopy, new File(workDir, StringDecoder.decode("")), md5Map, matches, blockSize, !skipDumpAndCopySteps ? outputsmpd : null);
					encoder.reconstructFile(checksums, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, rebuiltFile);
		
					outputsmpd.close(); // flush the delta output
					
					assertEquals(StringDecoder.decode(""), HashUtil.hashFile(this.prefixedCopy), HashUtil.hashFile(this.rebuiltFile));
				}
				
				// extra in the end
				if (flags[5] == 1){
					encoder.resetMatchFlags(md5Map);
					matches = encoder.collectEntries(md5Map, direction);
					encoder.scanForMatches(trailedCopy, md5Map, blockSize, null, checksums.length, false, true);
	
					FileOutputStream out = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
					BufferedOutputStream outputsmpd = new BufferedOutputStream(out);
					encoder.writeDelta(trailedCopy, new File(workDir, StringDecoder.decode("")), md5Map, matches, blockSize, !skipDumpAndCopySteps ? outputsmpd : null);
					encoder.writeMatchTable(md5Map, new File(workDir, StringDecoder.decode("")));
					
					encoder.reconstructFile(checksums, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, rebuiltFile);
					
					outputsmpd.close();  // flush the delta output

					assertEquals(StringDecoder.decode(""), HashUtil.hashFile(this.trailedCopy), HashUtil.hashFile(this.rebuiltFile) );
				}

				// sixth block moved to the end
				if (flags[6] == 1){
					encoder.resetMatchFlags(md5Map);
					matches = encoder.collectEntries(md5Map, direction);
					encoder.scanForMatches(lastBlockCopy, md5Map, blockSize, null, checksums.length, false, true);
	
					FileOutputStream out = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
					BufferedOutputStream outputsmpd = new BufferedOutputStream(out);
					encoder.writeDelta(lastBlockCopy, new File(workDir, StringDecoder.decode("")), md5Map, matches, blockSize, !skipDumpAndCopySteps ? outputsmpd : null);
					encoder.writeMatchTable(md5Map, new File(workDir, StringDecoder.decode("")));
					outputsmpd.close();
					
					encoder.reconstructFile(checksums, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, rebuiltFile);

					assertEquals(StringDecoder.decode(""), HashUtil.hashFile(this.lastBlockCopy), HashUtil.hashFile(this.rebuiltFile) );
				}
				
				// externally supplied original and new version
				if (flags[7] == 1){
					File originalFile = new File(workDir, StringDecoder.decode(""));
					File newVersion = new File(workDir, StringDecoder.decode(""));
					File buildFile = new File(workDir, StringDecoder.decode(""));
					long timer;
					
					if(!originalFile.exists() || !newVersion.exists() ){
						System.out.println(StringDecoder.decode(""));
						return;
					}
					
					// A build file left from an earlier run is removed before reconstruction
					// writes a new one.
					if(buildFile.exists())
						buildFile.delete();
					
					// create signature block tables for the source file
					timer = System.currentTimeMillis();
					// Checksums and md5Map are rebuilt from originalFile, replacing those computed
					// from sourceFile.
					checksums = encoder.computeChecksums(originalFile, blockSize);
					// The message reports the number of checksums produced and the blockSize used.
					timer = logTiming( 
							new StringBuilder(StringDecoder.decode("")).append(checksums.length).append(StringDecoder.decode("")).append(blockSize).append(StringDecoder.decode("")).toString(),
							timer);

					md5Map = encoder.createMatchTable(checksums);
					timer = logTiming(StringDecoder.decode(""), timer);
					matches = encoder.collectEntries(md5Map, direction);
					timer = logTiming(StringDecoder.decode(""), timer);
					encoder.scanForMatches(newVersion, md5Map, blockSize, null, checksums.length, false, true);
					timer = logTiming(StringDecoder.decode(""), timer);
					
					// next, generate a patch file. 
					FileOutputStream out = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
					BufferedOutputStream outputsmpd = new BufferedOutputStream(out);
					encoder.writeDelta(newVersion, new File(workDir, StringDecoder.decode("")), md5Map, matches, blockSize, !skipDumpAndCopySteps ? outputsmpd : null);
					timer = logTiming(StringDecoder.decode(""), timer);
					encoder.writeMatchTable(md5Map, new File(workDir, StringDecoder.decode("")));
					// Closing flushes the buffered delta bytes before reconstructFile runs; it is
					// skipped only when the stream was never handed to writeDelta.
					if (!skipDumpAndCopySteps)
						outputsmpd.close();
					
					// reconstruct the new file, using original file and the match file generated earlier. 
					encoder.reconstructFile(checksums, blockSize, new File(workDir, StringDecoder.decode("")), originalFile, buildFile);
					timer = logTiming(StringDecoder.decode(""), timer);

					assertEquals(StringDecoder.decode(""), HashUtil.hashFile(newVersion), HashUtil.hashFile(buildFile) );
					
					timer = logTiming(StringDecoder.decode(""), timer);
				}
								
			} catch (VelroniaException e) {
				// Encoder failures fail the test with the exception message appended instead of
				// propagating.
				this.fail(new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			}			
		} catch (IOException e) {
			// I/O errors from the streams or encoder calls likewise become a test failure.
			this.fail(new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		} 
		
	}
	
	/**
	 * Builds one CRLF-terminated line from a decoded prefix, the line number padded by
	 * FileUtils.padLeft to 10 with '+' and the block label to 8 with '#'. getBytes uses the
	 * platform default charset.
	 */
	private byte[] formatLine(int line, int block){
		return new StringBuilder(StringDecoder.decode("")).append(FileUtils.padLeft( "" + line, 10, '+')).append(FileUtils.padLeft("" + block, 8, '#')).append("\r\n").toString().getBytes();
	}
	
	/**
	 * Prints the message and the milliseconds since timer, then returns the current time, so
	 * chained calls each report only their own step.
	 */
	private long logTiming(String message, long timer) {
		System.out.println(new StringBuilder(String.valueOf(message)).append(StringDecoder.decode("")).append((System.currentTimeMillis() - timer)).append(StringDecoder.decode("")).toString());
		return System.currentTimeMillis();
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
		// write source file
		if (!sourceFile.exists()){
			FileOutputStream out = new FileOutputStream(sourceFile);
			for (int count = 0, block = 0; count < 10000; count++){
				if (count > 0){
					if ((count * 50) % blockSize == 0)
						block++;
				}
				
				// new line
				out.write(formatLine(count+1, block));
			}
			out.close();
		}
		
		// copies
		StringDecoder.decode("");
		
		// The copies are altered in units of these 4 KiB reads, not of encoder blocks; delay holds
		// the read withheld from lastBlockCopy.
		byte[] buffer = new byte[4 * 1024];
		byte[] delay = new byte[buffer.length];
		String sentinelHeader = StringDecoder.decode("");
		
		// remove leftovers first
		if (this.fullCopy.exists() ) this.fullCopy.delete();
		if (this.skipCopy.exists() ) this.skipCopy.delete();
		if (this.markedCopy.exists() ) this.markedCopy.delete();
		if (this.prefixedCopy.exists() ) this.prefixedCopy.delete();
		if (this.trailedCopy.exists() ) this.trailedCopy.delete();

		FileOutputStream lastOut = null;
		// lastOut stays null when lastBlockCopy already exists, and every later use of it is
		// guarded.
		if (!this.lastBlockCopy.exists() ) 
			lastOut = new FileOutputStream(this.lastBlockCopy, false);

		if (this.rebuiltFile.exists() ) this.rebuiltFile.delete();
		(new File(workDir, StringDecoder.decode(""))).delete();
		(new File(workDir, StringDecoder.decode(""))).delete();
		(new File(workDir, StringDecoder.decode(""))).delete();

		// build the copies
		
		FileInputStream in = new FileInputStream(sourceFile);
		FileOutputStream out1 = new FileOutputStream(fullCopy, false);
		FileOutputStream out2 = new FileOutputStream(skipCopy, false);
		FileOutputStream out3 = new FileOutputStream(markedCopy, false);
		FileOutputStream out4 = new FileOutputStream(prefixedCopy, false);
		FileOutputStream out5 = new FileOutputStream(trailedCopy, false);
		
		
		// Each header written to prefixedCopy is added to bytesWritten for the length check in
		// testRoundTrip.
		out4.write(sentinelHeader.getBytes());
		bytesWritten += sentinelHeader.length();
		int ctr = 0;
		int read;
		while((read = in.read(buffer) ) != -1){
			// ctr counts reads from zero, so reads 1 and 2 are left out of skipCopy.
			if (ctr >= 1 && ctr < 3){
				// blocks 1 and 2 are left out of the skip copy
			}else{
				//  write to skip
				out2.write(buffer, 0, read);
			}
			
			// write buffer to full
			out1.write(buffer, 0, read);
			
			// write buffer always to marked
			out3.write(buffer, 0, read);
			
			// write buffer to prefixed
			out4.write(buffer, 0, read);

			// write buffer to trailed
			out5.write(buffer, 0, read);

			// write to last block copy
			if (ctr == 5){
				// Read 5 is parked in delay instead of being written in place.
				System.arraycopy(buffer, 0, delay, 0, read);
			}else{
				if (lastOut != null){
					lastOut.write(buffer, 0, read);
				}
			}

			ctr++;
			// ctr is incremented first, so the first in-stream header follows read index 99 and
			// another follows every 100 reads after it.
			if( ctr % 100 == 0){
				out4.write(sentinelHeader.getBytes() );
				bytesWritten += sentinelHeader.length();
			}

			// Happens only once, right after the 100th read.
			if(ctr == 100){
				out5.write(FileUtils.readFileBytes(new File(workDir, StringDecoder.decode(""))));	// insert file contents into trailed copy
			}
		}
		
		out4.write(sentinelHeader.getBytes() );
		bytesWritten += sentinelHeader.length();

		// The marker uses -1 for both fields, while generated lines number from 1 and labels from
		// 0.
		out3.write( formatLine(-1, -1));
		buffer = FileUtils.readFileBytes(new File(workDir, StringDecoder.decode("")));
		out5.write(buffer);	// append file contents to trailed copy
		
		if (lastOut != null){
			// The withheld read goes last; delay is written in full, buffer.length bytes.
			lastOut.write(delay);
		}
		
		in.close();
		out1.close();
		out2.close();
		out3.close();
		out4.close();
		out5.close();
		
		if (lastOut != null){
			lastOut.close();
		}
	}
}
