package com.velronia.sradef.backup;


import com.velronia.commons.util.FileUtil2;
import java.text.DateFormat;
import java.util.Date;

/**
 * Static formatting helpers.
 */
public class FormatUtil {
	
	public static String[] tokenize(String request) {
		return FileUtil2.tokenize(request);
	}
	

	/**
	 * Formats a date using the full date style of the default locale.
	 *  
	 * @param time the time to be formatted
	 * @return formatted date, or an empty string if formatting fails
	 */
	public static String formatDate(long time) {
		try {
			return DateFormat.getDateInstance(DateFormat.FULL).format(new Date(time)); 
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * @param time the time to be formatted
	 * @return formatted duration
	 */
	public static String formatDuration(long time) {
		return FileUtil2.formatDuration(time);
	}

	/**
	 * @param size the size to be formatted
	 * @return formatted size
	 */
	public static String formatSize(long size) {
		return FileUtil2.formatSize(size);
	}

	/**
	 * Replaces a substring within another string
	 * 
	 * @param search first argument passed to FileUtil2.replace
	 * @param source second argument passed to FileUtil2.replace
	 * @param target third argument passed to FileUtil2.replace
	 * @return the result of the replacement
	 * 
	 */
	public static String replace(String search, String source, String target) {
		return FileUtil2.replace(search, source, target);
	}

}
