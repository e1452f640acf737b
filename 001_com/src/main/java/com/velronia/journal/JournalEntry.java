package com.velronia.journal;

import java.io.File;

/**
 * This class is used internally by the journal manager to record information related to a file/directory being accessed by a user.
 * Various listeners are used to directly react to this information placed in this entry.
 */
public class JournalEntry {
	public static final int TYPE_DIRECTORY = 1;

	public String userName;

	public String kind = String.valueOf(TYPE_DIRECTORY);

	public String serverName;

	public File source;
	public String clientName;

	public String computerName;

	/* Overrides the kind reported by getKind unless it is TYPE_UNKNOWN */
	public int kindOverride = TYPE_UNKNOWN;
	public static final int TYPE_UNKNOWN = 2;
	public static final int TYPE_FILE = 0;

	public FileOperation action;

	public String originLabel;
	public File target;
	
	
	private String toDirectory(final File file){
		if (file == null) {
			return "-";
		}
		else if (file.isDirectory()) {
			return file.getAbsolutePath();
		}
		else {
			return file.getParentFile().getAbsolutePath();
		}
	}

	public String getSourceName(){
		return toName(source);
	}

	public String getTargetName(){
		return toName(target);
	}

	public JournalEntry(final File source, final File target, final FileOperation action, final String userName, final String computerName,
			final String serverName, final String clientName, final String originLabel) {
		this.source = source;
		this.target = target;
		this.action = action;
		this.userName = userName;
		this.computerName = computerName;
		this.serverName = serverName;
		this.clientName = clientName;
		this.originLabel = originLabel;
	}
	
	public String getTargetDirectory(){
		return toDirectory(target);
	}
	
	public String getKind(){
		if (kindOverride != TYPE_UNKNOWN) {
			return String.valueOf(kindOverride);
		}

		if (target != null) {
			return String.valueOf((target.isFile() ? TYPE_FILE : TYPE_DIRECTORY));
		}

		return "-";
	}

	
	private String toName(final File f) {
		if (f == null) {
			return "-";
		}

		/* We only record names for files and not for directories */
		if (f.isDirectory()) {
			return "-";
		}

		return f.getName();
	}


	public String getSourceDirectory(){
		return toDirectory(source);
	}


	public String getOriginLabel(){
		if (originLabel == null) {
			return "-";
		}

		/* The home marker is reported as "Home" */
		if (originLabel.equals("SYNAMAN_USER_HOME")) {
			return "Home";
		}

		return originLabel;
	}
}
