/*
 * Describes one file-event trigger: the user, the action bits (upload, download, move, delete), a
 * folder filter, a file name pattern, an expiry time and a command line. parse fills the fields
 * from one delimited line, and serialize writes them back in the same order behind a version
 * field. toConfig turns a trigger into a display entry. runForFiles calls matches for each changed
 * file and, on a match, starts a process whose arguments come from buildArgs, with placeholder
 * tokens replaced by the file path, relative path, timestamps or user path.
 */
package com.velronia.wefmanager.license2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.util.FileUtils;
import com.velronia.util.LineParser;
import com.velronia.util.PatternFileFilter;
import com.velronia.util.ProcessRunner;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.Updater;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.branding.ResourceEntry;

import java.io.File;
import java.util.List;

import unnamed.StringDecoder;

public class Trigger {
    private static final String EMPTY_DEFAULT = "";

	/**
	 * The file name and path wildcards, stored in filePattern and pathFilter, make matches skip
	 * its name test and location test.
	 */
	public static final String WILDCARD_FILE_NAME = "$ANY_FILE_NAME$";
	
	public static final String WILDCARD_USER = "$ANY_USER$";
	public static final String WILDCARD_PATH = "$ANY_PATH$";
	
	
	/**
	 * Action bits combined in flags; a trigger for upload and delete has flags 0x01 | 0x08 = 9.
	 */
	public static final int FLAG_UPLOAD = 0x01;
	public static final int FLAG_DELETE = 0x08;
	public static final int FLAG_MOVE = 0x04;
	public static final int FLAG_DOWNLOAD = 0x02;
	
	private String triggerName;
	private String commandArgs;
	private String userName;	
	/**
	 * Milliseconds since the epoch; 0 or a negative value means the trigger never expires in
	 * matches.
	 */
	private long expiryTime;
	private int flags;
	private String filePattern;
	private String pathFilter;
	private String notes;
	private static final String TRIGGER_LOG_SOURCE = "Trigger.trigMgr";
	
	/**
	 * Fields are written in the order parse reads them, with a version first; parse skips that
	 * first token by starting at index 1.
	 */
	public String serialize() {
		StringBuffer sb = new StringBuffer();
		sb.append(Updater.getInstance().getVersion()).append(EMPTY_DEFAULT);
		sb.append(triggerName).append(EMPTY_DEFAULT);;
		sb.append(flags).append(EMPTY_DEFAULT);;
		sb.append(commandArgs).append(EMPTY_DEFAULT);;
		sb.append(userName).append(EMPTY_DEFAULT);;
		sb.append(expiryTime).append(EMPTY_DEFAULT);
		sb.append(filePattern).append(EMPTY_DEFAULT);
		sb.append(pathFilter).append(EMPTY_DEFAULT);		
		sb.append(notes).append(EMPTY_DEFAULT);
		return sb.toString();
	}
	
	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Reuses generic display fields. The title holds the user name and the command tokens with
	 * placeholders left unexpanded, since buildArgs gets nulls. Size holds the expiry time,
	 * description the file pattern, owner the trigger name, type the path filter and path the
	 * notes.
	 */
	public ResourceEntry toConfig() {
		ResourceEntry node = new ResourceEntry();
		node.setTitle(FileUtil2.join(buildArgs(null, null, null), StringDecoder.decode("")));
		node.setSize(expiryTime);
		node.setDescription(filePattern);
		node.setOwner(triggerName);
		node.setType(pathFilter);
		
		// Action names are joined in the order upload, move, download, delete, with a separator
		// only between names; flags 3 gives upload, then download.
		StringBuffer uf = new StringBuffer();
		if ((flags & FLAG_UPLOAD) == FLAG_UPLOAD) {
			uf.append("Upload");
		}
		if ((flags & FLAG_MOVE) == FLAG_MOVE) {
			if (uf.length() > 0) uf.append(StringDecoder.decode(""));
			uf.append(StringDecoder.decode(""));
		}
		if ((flags & FLAG_DOWNLOAD) == FLAG_DOWNLOAD) {
			if (uf.length() > 0) uf.append(StringDecoder.decode(""));
			uf.append("Download");
		}
		if ((flags & FLAG_DELETE) == FLAG_DELETE) {
			if (uf.length() > 0) uf.append(StringDecoder.decode(""));
			uf.append(StringDecoder.decode(""));
		}
		node.setNote(uf.toString());
		node.setPath(notes);
		return node;
	}	

	public void setCommandArgs(String commandArgs) {
		this.commandArgs = commandArgs;
	}
	

	public void setPathFilter(String pathFilter) {
		this.pathFilter = pathFilter;
	}

	public int getFlags() {
		return flags;
	}

	public String getFilePattern() {
		return filePattern;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Returns true if at least one file matched and its command started, and false for a null or
	 * empty list. A process that fails to start throws at once, so the remaining files are not
	 * processed.
	 */
	public boolean runForFiles(List<File> changes, int direction, String pathRelToRoot, String userPath) throws VelroniaException {
		if(changes == null || changes.size() == 0) {
			LoggingFW.log(10000, TRIGGER_LOG_SOURCE, StringDecoder.decode(""));
			return false;
		}
		
		boolean invoked = false;
		for (File fl: changes) {
			LoggingFW.log(10000, TRIGGER_LOG_SOURCE, new StringBuilder(StringDecoder.decode("")).append(fl).append(StringDecoder.decode("")).toString());
			if (matches(fl, direction)) {
				ProcessRunner runner = new ProcessRunner();
				// Each matching file gets its own process, with the file's absolute path available
				// to the command through the placeholder.
				String[] commandArr = buildArgs(fl, pathRelToRoot, userPath);
				LoggingFW.log(20000, TRIGGER_LOG_SOURCE, new StringBuilder(StringDecoder.decode("")).append(FileUtil2.join(commandArr, StringDecoder.decode(""))).toString());
				if (!runner.tryStart(commandArr, null)) {
					throw new VelroniaException(new StringBuilder(StringDecoder.decode("")).append(userName).toString(), 1);
				}
				invoked = true;
			}
			else {
				LoggingFW.log(10000, TRIGGER_LOG_SOURCE, new StringBuilder(StringDecoder.decode("")).append(fl.getName()).toString());
			}
		}
		return invoked;
	}
	
	public void setFilePattern(String filePattern) {
		this.filePattern = filePattern;
	}	


	/**
	 * Returns false for lines that start with a fixed prefix or have fewer than 9 tokens, and
	 * throws InvalidInputException when the flags or expiry field is not a number. Token 0, the
	 * version written by serialize, is skipped.
	 */
	public boolean parse(String x) throws InvalidInputException {
		x = x.trim();
		if(x.startsWith(StringDecoder.decode(""))) {
			return false;
		}
		Tokenizer tkn = new Tokenizer(x, EMPTY_DEFAULT, true);
		if(tkn.count() < 9) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(tkn.count()).toString());
			return false;
		}
		
		int index = 1;
		triggerName = tkn.token(index++);
		try {
			flags = Integer.parseInt(tkn.token(index++));
		}
		catch(NumberFormatException nfe) {
			throw new InvalidInputException(new StringBuilder(StringDecoder.decode("")).append(x).toString());
		}
		
		commandArgs = tkn.token(index++);
		userName = tkn.token(index++);		
		try {
			expiryTime = Long.parseLong(tkn.token(index++));
		}
		catch(NumberFormatException nfe) {
			throw new InvalidInputException(new StringBuilder(StringDecoder.decode("")).append(x).toString());
		}	
		filePattern = tkn.token(index++);
		pathFilter = tkn.token(index++);
		if (pathFilter.endsWith("") || pathFilter.endsWith(StringDecoder.decode(""))) {
			pathFilter = pathFilter.substring(0, pathFilter.length() - 1);
		}
		notes = tkn.token(index++);
		
		return true;
	}

	public void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}	

	/**
	 * Builds the argument array: element 0 is the trigger's user name and the rest are the trimmed
	 * command tokens, so a three-token command yields four elements. A placeholder is replaced
	 * only when its matching argument is non-null.
	 */
	private String[] buildArgs (File changedFile, String pathRelToRoot, String userPath) {
		Tokenizer tkn = new Tokenizer(commandArgs, StringDecoder.decode(""));
		String[] commandArr = new String[tkn.count() + 1];
		commandArr[0] = userName;
		for (int i = 0; i < tkn.count(); i++) {
			String token = tkn.token(i);
			String trimmedToken = token.trim();
			// The file path placeholder is compared case-sensitively, while the others ignore
			// case. The three time-stamp placeholders also need pathRelToRoot to be non-null.
			if (changedFile != null && trimmedToken.equals(StringDecoder.decode(""))) {
				trimmedToken = changedFile.getAbsolutePath();
			}
			else if (pathRelToRoot != null && trimmedToken.equalsIgnoreCase(StringDecoder.decode(""))) {
				trimmedToken = pathRelToRoot;
			}
			else if (pathRelToRoot != null && trimmedToken.equalsIgnoreCase(StringDecoder.decode(""))) {
				trimmedToken = FileUtil2.formatCompactTime(System.currentTimeMillis());
			}
			else if (pathRelToRoot != null && trimmedToken.equalsIgnoreCase(StringDecoder.decode(""))) {
				trimmedToken = FileUtil2.formatDateTime(System.currentTimeMillis());
			}
			else if (pathRelToRoot != null && trimmedToken.equalsIgnoreCase(StringDecoder.decode(""))) {
				trimmedToken = FileUtil2.currentStamp();
			}				
			else if (userPath != null && trimmedToken.equalsIgnoreCase(StringDecoder.decode(""))) {
				trimmedToken = userPath;
			}
			commandArr[i+1] = trimmedToken;
		}
		return commandArr;	
	}

	/**
	 * Checks run in order: license level below 3, expiry passed, required action bits missing,
	 * location, then file name; the first failing check returns false.
	 */
	public boolean matches(File changedFile, int flag) {
		if (LicenseLimits.getInstance().getLevel() < 3) {
			LoggingFW.log(10000, TRIGGER_LOG_SOURCE, StringDecoder.decode(""));
			return false;
		}
		if (expiryTime > 0 && expiryTime < System.currentTimeMillis()) {
			LoggingFW.log(10000, TRIGGER_LOG_SOURCE, StringDecoder.decode(""));
			return false;
		}
		// All bits of flag must be set: flags 5 with flag 4 passes, while flags 1 with flag 4
		// fails.
		if ((flags & flag) != flag) {
			LoggingFW.log(10000, TRIGGER_LOG_SOURCE, StringDecoder.decode(""));
			return false;
		}
		if (!pathFilter.equals(WILDCARD_PATH)) {
			boolean locationMatches;
			// A filter ending in the folder marker is a prefix, so any file under that folder
			// matches, ignoring case. Any other filter matches only files whose parent folder
			// equals it exactly.
			if (pathFilter.endsWith(StringDecoder.decode(""))) {
				String folder = pathFilter.substring(0, pathFilter.length() - 1);
				locationMatches = changedFile.getAbsolutePath().toLowerCase().startsWith(folder.toLowerCase());
			}
			else {
				locationMatches = changedFile.getParentFile().equals(new File(pathFilter));
			}
			// If locations don't match then return
			if (changedFile.getParent() != null && !locationMatches) {
				LoggingFW.log(10000, TRIGGER_LOG_SOURCE, new StringBuilder(StringDecoder.decode("")).append(changedFile.getParent()).append(StringDecoder.decode("")).append(pathFilter).append(StringDecoder.decode("")).toString());	
				LoggingFW.log(10000, TRIGGER_LOG_SOURCE, StringDecoder.decode(""));
				return false;
			}
		}
		if (!filePattern.equals(WILDCARD_FILE_NAME)) {
			// The pattern is parsed again on each call and tested against the file's folder and
			// name.
			LineParser lp = new LineParser();
			PatternFileFilter ffx = lp.parse(filePattern, 1);
			if (!ffx.accept(changedFile.getParentFile(), changedFile.getName())) {
				LoggingFW.log(10000, TRIGGER_LOG_SOURCE, StringDecoder.decode(""));
				return false;
			}
		}
		return true;
	}

	public String getTriggerName() {
		return triggerName;
	}

	public void setTriggerName(String triggerName) {
		this.triggerName = triggerName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCommandArgs() {
		return commandArgs;
	}

	public String getPathFilter() {
		return pathFilter;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

}
