/*
 * Turns each journal entry into a single text line and passes it to the LineSink that a subclass
 * supplies through getManager. The field separator is the first character of a system property
 * read when the class loads. The character that replaces the separator inside values is read the
 * same way. codeFor maps the entry's FileOperation to a short code for the line.
 */
package com.velronia.journal;

import com.velronia.logging.LineSink;

abstract public class AbstractJournalListener implements JournalListener {
	public static final String COPY_CODE = "COPY";
	public static final String RENAME_CODE = "RNME";
	public static final String ACCESS_CODE = "";
	public static final char REPLACEMENT_CHAR;
	public static final String UNKNOWN_CODE = "UNKN";
	public static final String READ_CODE = "READ";
	public static final String CREATE_CODE = "";
	public static final String WRITE_CODE = "WRTE";
	public static final String OTHER_CODE = "";
	public static final String DELETE_CODE = "DELE";
	public static final String CHECK_CODE = "";
	public static final String PASTE_CODE = "PSTE";
	public static final String PASTE_BACKUP_CODE = "PBUP";
	public static final char SEPARATOR = System.getProperty(unnamed.D.k(""), unnamed.D.k("")).charAt(0);
	
	static {
		final String str = System.getProperty(unnamed.D.k(""), unnamed.D.k(""));
		REPLACEMENT_CHAR = str.charAt(0);
	}

	@Override
	abstract public String getFile ();
	protected abstract LineSink getManager();
	
	/**
	 * Checks each FileOperation by identity in turn; a null or unmatched value yields
	 * UNKNOWN_CODE.
	 */
	public static String codeFor (FileOperation a) {
		if (a == FileOperation.READ) {
			return READ_CODE;
		}
		
		if (a == FileOperation.WRITE) {
			return WRITE_CODE;
		}

		if (a == FileOperation.RENAME) {
			return RENAME_CODE;
		}

		if (a == FileOperation.COPY) {
			return COPY_CODE;
		}

		if (a == FileOperation.DELETE) {
			return DELETE_CODE;
		}
		
		if (a == FileOperation.PASTE) {
			return PASTE_CODE;
		}
		
		if (a == FileOperation.PASTE_BACKUP) {
			return PASTE_BACKUP_CODE;
		}

		if (a == FileOperation.OTHER) {
			return OTHER_CODE;
		}
		
		if (a == FileOperation.CREATE) {
			return CREATE_CODE;
		}

		if (a == FileOperation.ACCESS) {
			return ACCESS_CODE;
		}

		if (a == FileOperation.CHECK) {
			return CHECK_CODE;
		}

		return UNKNOWN_CODE;
	}
	

	@Override
	public void onEvent(JournalEntry e){
		final String tDirectory = e.getTargetDirectory();
		final String tName = e.getTargetName();
		final String kind = e.getKind();
		final String sDirectory = e.getSourceDirectory();
		final String sName = e.getSourceName();
		
		
		StringBuilder sb = new StringBuilder();
		// The line starts with the raw kind field, then the current time in milliseconds, then the
		// kind computed by getKind, which honours kindOverride.
		sb.append(e.kind);
		sb.append(SEPARATOR);
		sb.append(System.currentTimeMillis());
		sb.append(SEPARATOR);
		sb.append(kind);
		sb.append(SEPARATOR);
		sb.append(sanitize(e.originLabel));
		sb.append(SEPARATOR);
		// Unlike the text fields, the timestamp and this code are not passed through sanitize.
		sb.append(codeFor(e.action));
		sb.append(SEPARATOR);
		sb.append(sanitize(e.userName));
		sb.append(SEPARATOR);
		sb.append(sanitize(e.computerName));
		sb.append(SEPARATOR);
		sb.append(sanitize( e.serverName));
		sb.append(SEPARATOR);
		sb.append(sanitize(sDirectory));
		sb.append(SEPARATOR);
		sb.append(sanitize(sName));
		sb.append(SEPARATOR);
		sb.append(sanitize(tDirectory));
		sb.append(SEPARATOR);
		sb.append(sanitize(tName));
		sb.append(SEPARATOR);
		sb.append(sanitize( e.clientName));
		
		// Each event produces exactly one write to the sink.
		getManager().write(sb.toString());
	}
	

	/**
	 * Keeps a value from splitting the line. A null becomes "-", and if the separator were '|' and
	 * the replacement '_', "a|b" would become "a_b".
	 */
	protected String sanitize(String a){
		if (a == null){
			return "-";
		}
		
		if (a.indexOf(SEPARATOR) == -1){
			return a;
		}
		
		return a.replace(SEPARATOR, REPLACEMENT_CHAR);
	}
		
	
}
