package com.velronia.delta;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.Digests;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Synchronizes 2 files. The output file is produced in the folder of the 2nd file with time-stamp
 * embedded in the name. The 2nd file is then replaced with the output file.
 * <p>
 * Arguments: &lt;file1&gt; &lt;file2&gt; [&lt;optional&gt;] 
 * <br> where:
 * <br> file1 is the source
 * <br> file2 is the destination
 * <br> an option may name a file into which the prepared map is dumped 
 */
public class FileSyncTool {

	private String dumpPath = null;

	private void runSync(String f1, String f2, String optional) {
		if (optional == null) {
			try {
				StringBuffer sb = new StringBuffer();
				if (syncFiles(f1, f2, sb))
					return;

				System.out.println(sb.toString());
			}
			catch (IOException e) {
				System.out.println(e.getMessage());
			}
			return;
		}
	}

	private void parseArgs(String[] args) {
		String f1 = null, f2 = null, optional = null;
		int cnt = 0;

		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.startsWith("")) {
				if (arg.equals(unnamed.StringDecoder.decode("")) && i + 1 < args.length)
					dumpPath = args[i + 1];
				// an option always consumes the following argument
				i++;
			}
			else {
				if (cnt == 0)
					f1 = arg;
				else if (cnt == 1)
					f2 = arg;
				else if (cnt == 2)
					optional = arg;
				cnt++;
			}
		}

		if (f1 == null || f2 == null) {
			printUsage();
			return;
		}

		runSync(f1, f2, optional);
	}

	private void printUsage() {
		System.out.println(unnamed.StringDecoder.decode(""));
	}

	private boolean syncFiles(String f1, String f2, StringBuffer sb) throws IOException {
		DeltaCodec dc = new DeltaCodec();

		File file1 = new File(f1);
		File file2 = new File(f2);
		if ( !file2.exists()) {
			FileUtil2.copyFile(file1, file2);
			System.out.println(unnamed.StringDecoder.decode(""));
			return true;
		}

		File file3 = new File(file2.getParent(), System.currentTimeMillis() + unnamed.StringDecoder.decode(""));
		File temp = File.createTempFile(unnamed.StringDecoder.decode(""), null);
		temp.deleteOnExit();

		long start = System.currentTimeMillis();
		int chunkSize = dc.chunkSize(file1.length(), file2.length());
		System.out.println(unnamed.StringDecoder.decode("") + chunkSize + unnamed.StringDecoder.decode("") + dc.ceilDiv(file1.length(), chunkSize));

		// Create reference entries
		//
		Checksum2[] entries = dc.buildSignatures(file2, chunkSize);
		Map map = dc.groupByChecksum(entries);
		List keys = dc.selectEntries(map, (byte) 3);

		// Find matches
		//
		dc.prepareMatches(file1, map, chunkSize, null, entries.length, false, true);
		dc.writeDelta(file1, temp, map, keys, chunkSize, null);
		dc.applyDelta(entries, chunkSize, temp, file2, file3);

		// If a dump path was given, write the map to that file.
		//
		if (dumpPath != null)
			dc.writeListing(map, new File(dumpPath));

		try {
			String ck1 = Digests.hashFile(file1);
			String ck2 = Digests.hashFile(file3);

			if (ck1.equals(ck2) == false) {
				sb.append(unnamed.StringDecoder.decode(""));
				return false;
			}

			if (file2.delete() == false) {
				sb.append(unnamed.StringDecoder.decode("") + file2.getAbsolutePath());
				return false;
			}
			else {
				boolean result = file3.renameTo(file2);
				if (result) {
					System.out.println(unnamed.StringDecoder.decode("") + FileUtil2.formatDuration(System.currentTimeMillis() - start));
					return true;
				}
			}

			sb.append(unnamed.StringDecoder.decode("") + file3.getAbsolutePath() + unnamed.StringDecoder.decode("") + file2.getAbsolutePath() + unnamed.StringDecoder.decode(""));
			FileUtil2.copyFile(file3, file2);
			file3.deleteOnExit();

		}
		catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}

		return false;
	}

	public static void main(String[] args) {
		FileSyncTool o = new FileSyncTool();
		if (args.length < 2) {
			o.printUsage();
			return;
		}
		o.parseArgs(args);
	}

}
