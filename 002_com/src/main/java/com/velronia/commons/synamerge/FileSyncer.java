/*
 * Command-line tool that rebuilds a target file from a source file using DeltaEncoder. main checks
 * for at least two arguments and parseArgs takes out the source, the target, an optional delta
 * path and a backup option. run calls syncFiles only when no delta path is given. syncFiles
 * computes checksums of the target, scans the source against them, writes a delta to a temporary
 * stage file and rebuilds into a new file beside the target. It accepts the result only when its
 * hash equals the source's hash, and then puts it in place of the target.
 */
package com.velronia.commons.synamerge;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import unnamed.Messages;

public class FileSyncer {

	public static void main(String[] args) {
		FileSyncer fs = new FileSyncer();

		if(args.length < 2){
			fs.printUsage();
			return;
		}
		fs.parseArgs(args);

	}

	private String backupPath = null;
	/**
	 * Brings the target file to the contents of the source file. Returns true on success; otherwise
	 * the reason is appended to stringBuffer.
	 * @throws IOException
	 */
	private boolean syncFiles(String source, String target, StringBuffer stringBuffer) throws IOException {
		long l;
		DeltaEncoder de = new DeltaEncoder();
		File srcFile = new File(source);
		File tgtFile = new File(target);

		// With no target to diff against, a plain copy is enough and nothing is hashed.
		if(!tgtFile.exists()){
			// Copies the content of src file in tgt file, if tgt does not exists.
			FileUtil2.copyFile(srcFile, tgtFile);

			System.out.println(Messages.decode(""));

			return true;
		}
		// destStage is named from the current time in the target's own directory, so renameTo
		// later works within that directory.
		File destStage = new File(tgtFile.getParent(), System.currentTimeMillis() + Messages.decode(""));
		File stage = File.createTempFile(Messages.decode(""), null);
		stage.deleteOnExit();
		l = System.currentTimeMillis();
		// The block length len depends on both file lengths and is used for every later call, so
		// the checksums and the rebuild share one block size.
		int len = de.chooseBufferSize(srcFile.length(), tgtFile.length());
		System.out.println(Messages.decode("") + len + Messages.decode("") + de.blockCount(srcFile.length(), len));
		// The calls must run in this order: target checksums, then a table built from them, then a
		// source scan that fills the table, then writing the delta to stage, then rebuilding
		// destStage from stage and the old target.
		ChecksumBlock toTable[] = de.computeChecksums(tgtFile, len);
		Map map = de.createMatchTable(toTable);
		List matches = de.collectEntries(map, (byte)3);
		de.scanForMatches(srcFile, map, len, null, toTable.length, false, true);
		de.writeDelta(srcFile, stage, map, matches, len, null);
		de.reconstructFile(toTable, len, stage, tgtFile, destStage);
		if(backupPath != null){
			de.writeMatchTable(map, new File(backupPath));
		}
		boolean flag = true;
		try{
			String srcMD5 = HashUtil.hashFile(srcFile);
			String destMD5 = HashUtil.hashFile(destStage);
			// A hash mismatch leaves the target untouched and reports failure.
			if(!srcMD5.equals(destMD5)) {
				stringBuffer.append(Messages.decode(""));
				flag = false;
			} else if(tgtFile.delete()){
				if(destStage.renameTo(tgtFile)){
					// Worked!
					l = System.currentTimeMillis() - l;
					String formattedDiff = FileUtil2.formatDuration(l);
					System.out.println(Messages.decode("") + formattedDiff);
					return true;
				}else{
					// Could not rename dest stage to tgtFile
					stringBuffer.append(Messages.decode("") + destStage.getAbsolutePath() + Messages.decode("") + tgtFile.getAbsolutePath() + Messages.decode(""));
					// When the rename fails, the rebuilt contents are copied over the deleted
					// target, but the method still returns false with the message.
					FileUtil2.copyFile(destStage, tgtFile);
					destStage.deleteOnExit();
					flag = false;
				}
			}else{
				// Could not delete tgt file
				stringBuffer.append(Messages.decode("") + tgtFile.getAbsolutePath());
				flag = false;
			}
		}catch(VelroniaException synameException){
			LoggingFW.log(40000, this, synameException.getMessage());
			flag = false;
		}

		return flag;
	}

	private void printUsage() {
		System.out.println(Messages.decode(""));

	}

	private void parseArgs(String[] args) {
		int numNonKeywordArgs = 0;
		String Source = null;
		String snewfile = null;
		String soutfile = null;

		for(int i=0; i< args.length; i++){
			String s = args[i];

			// Arguments without the option prefix are positional: first the source, then the
			// target, then the delta. Any beyond the third are counted but ignored.
			if(!s.startsWith("")){
				if(numNonKeywordArgs == 0)
					Source = s;
				else
				if(numNonKeywordArgs == 1)
					snewfile = s;
				else
				if(numNonKeywordArgs == 2)
					soutfile = s;
				numNonKeywordArgs++;
				continue;
			}

			// The backup path is set only when a value follows the option.
			if(s.equals(Messages.decode("")) && (i+1) <= args.length-1)
				backupPath = args[i+1];
			// Skip the option's value
			i++;
		}

		if(Source == null || snewfile == null){
			printUsage();
			return;
		}
		run(Source, snewfile, soutfile);
	}

	private void run(String source, String target, String delta) {
		// When a delta path is given, nothing is done.
		if(delta == null)
			try {
				StringBuffer stringbuffer = new StringBuffer();
				if(this.syncFiles(source, target, stringbuffer))
					return;
				System.out.println(stringbuffer.toString());
				return;
			}catch (IOException e) {
				System.out.println(e.getMessage());
			}
				return;
	}


}
