package com.velronia.commons.cleanup;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ArchiveUtil;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import unnamed.M;

/**
 * The class removes all files that are prior to the current month
 * 
 */
public class FileCleaner {

	/**
	 * Runs a cleanup on a fixed folder and prints the number of files removed.
	 * 
	 * @param a
	 */

	public static void main(String a[]) {
		FileCleaner cleaner = new FileCleaner();
		int count = cleaner.cleanup(new File(M.B("")));
		System.out.println(M.B("") + count);
	}

	/**
	 * Retains one backup for each month except for the current month. 
	 * 
	 * @param folder Folder to apply clean up against
	 * @param filter Filter to apply when choosing files
	 * @return number of files cleaned up, or -1 if the folder does not exist
	 */
	public int cleanup(File folder, FilenameFilter filter) {

		if (!folder.exists()) {
			return -1;
		}
		int count = 0;
		for (TransferAgent agent : groupTransfers(folder.listFiles(filter))) {
			if (agent.isCurrentMonth()) {
				// Exclude the current month from cleansing
				continue;
			}
			File masterFile = new File(folder, agent.buildName(null));
			if (masterFile.exists()) {
				LoggingFW.log(20000, this, M.B("") + agent.getYear() + ""
						+ agent.getMonth() + M.B("") + masterFile + M.B(""));
				masterFile = new File(folder, agent.buildName(""));
				if (masterFile.exists()) {
					LoggingFW.log(40000, this, M.B("") + agent.getYear() + ""
							+ agent.getMonth() + M.B("") + masterFile + M.B(""));
				}
			}

			List<File> deletables = new ArrayList<File>();
			try {
				ArchiveUtil.zipDirectory(folder.getAbsolutePath(), masterFile.getAbsolutePath(), agent.getFilter(), deletables);
				for (File deletable : deletables) {
					count++;
					deletable.delete();
				}

			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, M.B("") + e.getMessage());
				continue;
			} catch (IOException e) {
				LoggingFW.log(40000, this, M.B("") + e.getMessage());
				continue;
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, M.B("") + e.getMessage());
				continue;
			}

		}
		return count;
	}

	/**
	 * Retains one backup for each month except for the current month. 
	 * 
	 * @param folder Folder to apply clean up against, using the default include pattern
	 * @return number of files cleaned up
	 */
	public int cleanup(File folder) {
		FileNameFilter filter = new FileNameFilter();
		filter.addIncludePattern(M.B(""));
		return cleanup(folder, filter);
	}

	protected Collection<TransferAgent> groupTransfers(File files[]) {
		Hashtable<String, TransferAgent> groups = new Hashtable<String, TransferAgent>();
		for (File f : files) {
			try {
				TransferAgent info = parseTransfer(f);
				TransferAgent agent = groups.get(info.getKey());
				if (agent == null) {
					agent = info;
					groups.put(info.getKey(), info);
				}
				agent.addFile(f);

			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, M.B("") + f);
				continue;
			}
		}
		return groups.values();
	}

	protected TransferAgent parseTransfer(File f) throws InvalidInputException {
        TransferAgent agent = new TransferAgent();
        String name = f.getName();
        int y = Integer.parseInt(name.substring(0, 4));
        agent.setMonth(Integer.parseInt(name.substring(4, 6)));
        agent.setYear(y);
        return agent;
}

}
