/*
 * Splits a file into numbered part files, joins them back, and can copy a byte range out of a
 * file. splitFile reads the source in 4096-byte buffers and starts a new part after a fixed number
 * of buffers, naming each part with buildPartName from its 1-based number and the part count.
 * joinParts finds the parts with findParts and rebuilds each name the same way, so the prefix and
 * outputDirectory must match those used for the split. The static verbose flag turns console
 * tracing on or off, and main parses command-line options to run a split, a join or a range
 * extraction.
 */
package com.velronia.delta;

import com.velronia.commons.util.FileUtil2;
import com.velronia.x.cache.ProgressListener;
import com.velronia.x.cache.StatusListener;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.PatternFileFilter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Splits a single file into multiple files and joins multiple files
 * that were produced by the split operation. 
 * 
 */
public class FileSplitter {

	/**
	 * Receives split progress as a handle and a percentage; when null, no progress is reported.
	 */
	private StatusListener listener = null;
	/**
	 * When null or empty, parts go next to the original file; otherwise parts go into this
	 * directory, and findParts searches it too.
	 */
	private String outputDirectory;

	/**
	 * Splits a given file into a set of given size parts.
	 * @param aFilename file to split
	 * @param aLen maximum length of the part
	 * @param aBaseFilename file name preceding the segments
	 * @param aHandle used when reporting progress
	 * @param aParts number of parts to split into, if -1 then based on aLen the number of parts is calculated 
	 * @return list of File objects representing the produced segment files
	 * @throws IOException
	 */
	public List<File> splitFile(String aFilename, long aLen, String aBaseFilename, int aHandle, int aParts) throws IOException {

		int lBuffSize = 4096;
		long rem;
		// aLen is rounded down to a multiple of the buffer size but never goes below one buffer,
		// e.g. 10000 becomes 8192 and 1000 becomes 4096.
		if ((rem=aLen%lBuffSize) > 0)
		{
			aLen = Math.max(aLen - rem, lBuffSize);
			
			if (verbose) System.out.println(StringDecoder.decode("")+aLen);
		}
		
		File f = new File(aFilename);
		
		// A missing source returns null instead of throwing, as do an aParts of 0 and a part
		// length larger than the file.
		if (!f.exists())
		{
			if (verbose) System.out.println(StringDecoder.decode(""));
			return null;
		}
		
		if (aParts == 0)
		{
			LoggingFW.log(30000, this,
					StringDecoder.decode(""));

			return null;
		}
		
		long lSize = f.length();
		
		if (aLen > lSize)
		{
			if (verbose) System.out.println(StringDecoder.decode(""));
			
			LoggingFW.log(30000, this,
					StringDecoder.decode(""));

			return null;
		}
		
		int lCount = countParts(lSize, aLen);
		
		// Number of buffers per part; it divides exactly because aLen is now a multiple of 4096.
		int lBuffCount = (int) (aLen/(lBuffSize)); // auto floor
		long lRemainder = lSize % aLen;
		
		List<File> lFiles = new ArrayList<File>();
		
		if (verbose)
		{
			System.out.println(StringDecoder.decode("")+lSize);
			System.out.println(StringDecoder.decode("")+lCount);
			System.out.println(StringDecoder.decode("")+lBuffCount);
			System.out.println(StringDecoder.decode("")+lRemainder);
			System.out.println(StringDecoder.decode(""));
		}
		
		RandomAccessFile lRaF = new RandomAccessFile(f, "");
		
		byte lBuffer[] = new byte[lBuffSize];
		long lBytesRead = 0;
		// A positive aParts replaces the computed count, and that count also appears in every part
		// name.
		if (aParts > 0)
			lCount = aParts;
		// lBuffIndex counts buffers written into the current part, from 1 up to lBuffCount, and j
		// is the 1-based part number.
		int lBuffIndex = 1;
		int j = 1;
		OutputStream lOs = null;
		boolean lIsLast = false;
		while (true)
		{
			if (lBuffIndex == 1)
			{
				// start new output stream
				String lFileName = buildPartName(aFilename, aBaseFilename, j, lCount);
				
				if (verbose)
					System.out.println(StringDecoder.decode("")+lFileName);
				
				// The previous part's stream is closed before the next one opens, so only one
				// output file is open at a time.
				if (lOs != null)
					lOs.close();
				
				File fp = new File(lFileName);
				lFiles.add(fp);
				lOs = new BufferedOutputStream(new FileOutputStream(fp));
			}

			// The final short read takes exactly the bytes that remain, because a full readFully
			// past end of file would throw. When the file length is a multiple of 4096 and the end
			// falls inside a part, one more pass reads zero bytes here and ends the loop.
			if (lSize-lBytesRead < lBuffSize)
			{
				// just finish up the file, don't go all the way toward end
				int lLastBuffSize = (int) (lSize-lBytesRead);
				lRaF.readFully(lBuffer, 0, lLastBuffSize);
				lIsLast = true;
				
				lBytesRead += lLastBuffSize;
				
				lOs.write(lBuffer, 0, lLastBuffSize);

			}
			else
			{
				lRaF.readFully(lBuffer);
				lBytesRead += lBuffSize;
				lOs.write(lBuffer);
			}
			
			// After the last buffer of a part, the loop stops if a fixed part count has been
			// reached or every byte has been read. Otherwise the part number advances and the next
			// pass opens a new file.
			if (lBuffIndex == lBuffCount)
			{
				// time to create a new partition
				lBuffIndex = 1; // reset
				
				if ((aParts > 0) && (j >= aParts))
					break;
				
				if (lBytesRead == lSize)
					break;
				
				j++;
			}
			else
			{
				lBuffIndex++;
			}
			
			if (listener != null)
			{
				// Progress is sent only when the bytes read are a multiple of 50 buffers (204800
				// bytes), e.g. 50 percent for a 409600-byte file.
				if (lBytesRead%(lBuffSize*50) == 0)
				{
					listener.report(aHandle, (int)(((double) lBytesRead/ (double) lSize)*100));
				}
				 
			}
			
			if (lIsLast)
				break;
		}
		
		if (listener != null)
			listener.report(aHandle, 100);
		
		if (lOs != null)
			lOs.close();
		
		if (verbose)
		{
			System.out.println(StringDecoder.decode("")+j);
			
			if (lBytesRead == lSize)
				System.out.println(StringDecoder.decode(""));
			else
				System.out.println(StringDecoder.decode(""));
		}
		
		if (lFiles.size() != lCount)
		{
			// A mismatch between the parts produced and the expected count is logged with a stack
			// trace when the count was computed, or when more parts were produced than requested.
			if ((aParts < 0) || (lFiles.size() > lCount))
			{
				LoggingFW.logWithTrace(30000, this,
						StringDecoder.decode("")+lCount+
								StringDecoder.decode("")+lFiles.size()+
								StringDecoder.decode("")+f.getAbsolutePath()+
								StringDecoder.decode("")+f.length()+
								StringDecoder.decode("")+aLen+
								StringDecoder.decode("")+aParts, new Throwable());
			}
		}
		
		lRaF.close();
		
		return lFiles;
	}

	public void setOutputDirectory(String aDirectory)
	{
		outputDirectory = aDirectory;
	}
	
	/**
	 * Builds a part name from the prefix, the 1-based index, a fixed string and the part count. It
	 * appends this to the original path, or, when outputDirectory is set and the original path has
	 * a parent, to the original file name inside outputDirectory. joinParts depends on this giving
	 * the same names the split produced.
	 */
	private String buildPartName(String aOrginalFile, String aPrefix,
			int aSegmentIndex, int aSegmentCount)
	{
		
		String lFileName = aPrefix + ""
				+ aSegmentIndex + StringDecoder.decode("")
				+ aSegmentCount;
		
		if ((outputDirectory == null) || (outputDirectory.length() == 0))
			return aOrginalFile + lFileName;

		File f = new File(aOrginalFile);
		if (f.getParentFile() == null)
		{
			// the original file does not have a parent, attach new name based on original file name
			return aOrginalFile+lFileName;
		}
		
		if ((outputDirectory.endsWith(StringDecoder.decode(""))) || (outputDirectory.endsWith("")))
		{
			return outputDirectory+new File(aOrginalFile).getName()+lFileName;
		}
		
		return outputDirectory+FileUtil2.DEFAULT_VALUE+new File(aOrginalFile).getName()+lFileName;
	}
	
	
	
	/**
	 * Copies bytes from aLowerRange up to, but not including, aUpperRange into aDestination, or
	 * prints them as characters when aDestination is null. Earlier bytes are skipped one read at a
	 * time. IO errors are printed, not thrown.
	 */
	public void extractRange(long aLowerRange, long aUpperRange, String aFilename, String aDestination)
	{
		try {
			FileInputStream fin = new FileInputStream(new File(aFilename));
			BufferedInputStream bin = new BufferedInputStream (fin);
			
			BufferedOutputStream bos = null;
			
			if (aDestination != null)
			{
				FileOutputStream fos = new FileOutputStream(new File(aDestination));
				bos = new BufferedOutputStream(fos);
			}
			
			for (int i=0; i<aLowerRange; i++)
				bin.read();
			
			long c=0;
			for (long i = aLowerRange; i<aUpperRange; i++)
			{
				if (bos != null)
				{
					bos.write(bin.read());					
				}
				else
				{
					System.out.print((char)bin.read());
				}
				c++;
			}
			
			if (verbose)
				System.out.println(StringDecoder.decode("")+c);
			
			bin.close();
			
			if (bos != null)
				bos.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The listener may be null, and no output directory is set until setOutputDirectory is called.
	 */
	public FileSplitter(StatusListener aListener)
	{
		listener = aListener;
		outputDirectory = null;
	}

	/**
	 * Deletes every file that findParts matches, and returns quietly when the directory cannot be
	 * listed.
	 */
	public void deleteParts(String aFilename, String aBaseFilename)
	{
		File[] lFiles = findParts(aFilename, aBaseFilename);
		if (lFiles == null)
			return;
		for (int i=0; i<lFiles.length; i++)
		{
			lFiles[i].delete();
		}
	}


	private static void printUsage() {
		System.out.println(StringDecoder.decode("")); 
	}
	
	public String getOutputDirectory()
	{
		return outputDirectory;
	}

	/**
	 * Running count of bytes already in the target; each part's progress listener adds it, so
	 * reported progress includes the earlier parts.
	 */
	private long bytesCopied;
	
	/**
	 * Rebuilds the original file from parts 1..n, where n is the number of files findParts
	 * matched. With no target given, the original file name is used and any file already there is
	 * deleted first.
	 */
	public void joinParts(String aFilename, String aBaseFilename, File aTarget, boolean aDeleteSegments, final ProgressListener progressListener) throws IOException
	{
		if (aTarget == null)
		{
			aTarget = new File(aFilename);
			if (aTarget.exists())
				aTarget.delete();
		}

		
		// An absolute path makes sure findParts gets a non-null parent directory when no output
		// directory is set.
		aFilename = new File(aFilename).getAbsolutePath();
		
		File[] lParts = findParts(aFilename, aBaseFilename);
		
		if (lParts == null)
		{
			return;
		}
		
		BufferedOutputStream bos = null;
		
		// this is to to track progress
		bytesCopied = 0;
		for (int i=0; i< lParts.length; i++)
		{
			// this is to track progress across multiple files
			ProgressListener perFile = new ProgressListener() {
				
				@Override
				public void onProgress(long aProgress, long anOutOf) {
					
					// if anything is listening
					if (progressListener != null)
						progressListener.onProgress(bytesCopied+aProgress, anOutOf);
				}
			};
			
			// Only the number of matched files is used and each name is rebuilt here, so the order
			// findParts lists them in does not affect the join.
			String lCandidate = buildPartName(aFilename, aBaseFilename, i+1, lParts.length);
			
			File fCandidate = new File(lCandidate);
			
			if (verbose)
				System.out.println(StringDecoder.decode("")+lCandidate+StringDecoder.decode("")+aTarget.getName());
			
			// The first part is moved onto the target when rename succeeds, which avoids a copy,
			// and the stream then opens in append mode so later parts follow it. If rename fails,
			// the target is truncated and the first part is copied like the others.
			if (i == 0) {
				// is rename possible
				boolean renamed = fCandidate.renameTo(aTarget);
				if (renamed) {
					bytesCopied += aTarget.length();
					bos = new BufferedOutputStream(new FileOutputStream(aTarget, true));
					continue;
				} else {
					bos = new BufferedOutputStream(new FileOutputStream(aTarget));
				}
			}
			
			FileUtil2.copyFileWithProgress(fCandidate, bos, perFile);
			
			if (aDeleteSegments)
			{
				// The length is read before deletion because a deleted file reports a length of 0.
				bytesCopied += fCandidate.length();
				fCandidate.delete();
			}
			
		}
		
		// bos stays null when no part was processed.
		if (bos != null)
			bos.close();
	}
	
	

	/**
	 * Lists the files in outputDirectory, or in the original file's parent directory when none is
	 * set, whose names match a pattern built around the prefix. Returns null when the directory
	 * cannot be listed.
	 */
	private File[] findParts(String aFilename, String aBaseFilename)
	{
		PatternFileFilter lFilter = new PatternFileFilter(true);
		lFilter.addInclude(StringDecoder.decode("")+aBaseFilename+StringDecoder.decode(""));
		
		if ((outputDirectory == null) || (outputDirectory.length() == 0))
		{
			File[] lFiles = new File(aFilename).getParentFile().listFiles(lFilter);

			return lFiles;
		}
		else
		{
			File[] lFiles = new File(outputDirectory).listFiles(lFilter);

			return lFiles;
		}
	}

	/**
	 * Ceiling division, e.g. 10000 bytes in 4096-byte parts gives 2 full parts plus 1 for the
	 * 1808-byte remainder, so 3.
	 */
	public int countParts(long length, long aPartLength) {
		int howMany = (int) (length / aPartLength);
		if (length % aPartLength > 0)
			howMany ++;
		return howMany;
	}
	
	
	/**
	 * Reads option and value pairs, taking each valued option only if a value follows it, plus a
	 * join flag. A join comes first, then a split when a positive segment length is given, then a
	 * range extraction when both bounds are set; otherwise usage is printed.
	 */
	public static void main(String[] arg) {
		if (arg.length == 0) {
			printUsage();
			return;
		}
		
		long lStart = -1;
		long lEnd = -1;
		
		long lSegmentLength = 0;
		
		String lFileName = null;
		String lDestinationFile = null;
		String lOutputDirectory = null;
		String lBaseName = StringDecoder.decode("");
		boolean lIsJoin = false;
		
		int i=0;
		while (i<arg.length)
		{
			if (arg[i].equals(StringDecoder.decode("")) && ((i+1)<arg.length)) { 
				lFileName = arg[i+1];
				i++;
			}
			else if (arg[i].equals(StringDecoder.decode("")) && ((i+1)<arg.length)) { 
				lStart = Long.parseLong(arg[i+1]);
				i++;
			}
			else if (arg[i].equals(StringDecoder.decode("")) && ((i+1)<arg.length)) { 
				lEnd = Long.parseLong(arg[i+1]);
				i++;
			}
			else if (arg[i].equals(StringDecoder.decode("")) && ((i+1)<arg.length)) { 
				lDestinationFile = arg[i+1];
				i++;
			}
			else if (arg[i].equals(StringDecoder.decode("")) && ((i+1)<arg.length)) { 
				lSegmentLength = Long.parseLong(arg[i+1]);
				i++;
			}
			else if (arg[i].equals(StringDecoder.decode("")) && ((i+1)<arg.length)) { 
				lBaseName = arg[i+1];
				i++;
			}
			else if (arg[i].equals(StringDecoder.decode("")) && ((i+1)<arg.length)) { 
				lOutputDirectory = arg[i+1];
				i++;
			}
			else if (arg[i].equals(StringDecoder.decode(""))) { 
				lIsJoin = true;
			}

			// Moves past the option itself, since valued options already skipped their value
			// above.
			i++;
			
		}
		
		// Its report methods are empty, so split progress is computed but discarded.
		FileSplitter lSJ = new FileSplitter(new StatusListener() {
			
			@Override
			public void report(int handle, int status) {
				
			}

			@Override
			public void report(int handle, String filename) {
				
			}
		});
		
		FileSplitter.verbose = true;
		
		lSJ.setOutputDirectory(lOutputDirectory);
		
		if (lIsJoin)
		{
			try {
				// The joined output goes to a new file named from the input name, and each part is
				// deleted after it is copied.
				lSJ.joinParts(lFileName, lBaseName, new File(lFileName+StringDecoder.decode("")), true, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if (lSegmentLength > 0)
		{
			try {
				if ((lFileName != null))
					lSJ.splitFile(lFileName, lSegmentLength, lBaseName, 1, -1);
				else
					printUsage();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if ((lStart != -1) && (lEnd != -1))
		{
			if (lFileName != null)
			{
				lSJ.extractRange(lStart, lEnd, lFileName, lDestinationFile);
			}
			else
				printUsage();
		}
		else
			printUsage();
	}

	/**
	 * Shared by all instances; main sets it to true so tracing goes to standard output.
	 */
	public static boolean verbose = false;
}
