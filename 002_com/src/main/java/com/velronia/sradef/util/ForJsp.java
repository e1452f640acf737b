/*
 * Static helpers for JSP pages that format dates, file sizes and timestamps and split or join
 * text, handing all but date formatting to FileUtil2 or FileUtils.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;

import java.text.DateFormat;
import java.util.Date;

public class ForJsp  {

	public static String formatDate(long ts) {
		try {
			// FULL date style in the default locale, date only; on any exception the trace is
			// printed and an empty string returned.
			DateFormat df = DateFormat.getDateInstance(DateFormat.FULL );
			return df.format( new Date( ts ));
		} catch ( Exception t ) { t.printStackTrace(); }
		return "";
	}

	public static String formatFileSize(long size) {
		return FileUtil2.formatSize( size );
	}
	
	public static String[] breakLines( String s ) {
		return FileUtil2.splitLines(s );
	}
	
	/**
	 * Despite sharing the name with the splitter above, this overload joins tokens through
	 * FileUtils.joinTokens.
	 */
	public static String breakLines( String commands, String quote1, String quote2) {
		return FileUtils.joinTokens(commands, quote1, quote2 );
	}
	
	public static String formatDatetime(long ts) {
		return FileUtil2.formatDateTime( ts );
	}
}
