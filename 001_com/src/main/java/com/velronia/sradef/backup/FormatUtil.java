package com.velronia.sradef.backup;

import com.velronia.util.FileUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Static formatting helpers.
 */
public class FormatUtil {
	
	public static String[] tokenize(String request) {
		return FileUtils.tokenize(request);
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
		return FileUtils.formatDuration(time);
	}

	/**
	 * @param size the size to be formatted
	 * @return formatted size
	 */
	public static String formatSize(long size) {
		return FileUtils.formatSize(size);
	}

	/**
	 * Replaces a substring within another string
	 * 
	 * @param search first argument passed to FileUtils.replace
	 * @param source second argument passed to FileUtils.replace
	 * @param target third argument passed to FileUtils.replace
	 * @return the result of the replacement
	 * 
	 */
	public static String replace(String search, String source, String target) {
		return FileUtils.replace(search, source, target);
	}

}
