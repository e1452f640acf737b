package com.velronia.util;

import com.velronia.x.cache.FileValidator;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.search.HeaderTokenizer;
import com.velronia.search.TextToken;
import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import javax.swing.JOptionPane;
import unnamed.StringDecoder;

public class FileUtils {

	/**
	 * Removes HTML comments from the text. In aggressive mode matched tokens are removed
	 * (or blanked out) first and the result is passed through stripTags at the end.
	 */
	public static String stripHtml(String data, boolean bReplaceWithSpace, boolean aggressive) {
		String s = data;
		if (aggressive) {
			List vecOutput = new ArrayList();
			HeaderTokenizer.tokenize(s, StringDecoder.decode(""), vecOutput);
			for (int i = vecOutput.size() - 1; i >= 0; i--) {
				TextToken token = (TextToken) vecOutput.get(i);
				if (bReplaceWithSpace) {
					s = new StringBuilder(String.valueOf(s.substring(0, token.getStart()))).append(padRight(EMPTY, token.getEnd() - token.getStart(), ' ')).append(s.substring(token.getEnd())).toString();
				} else {
					s = new StringBuilder(String.valueOf(s.substring(0, token.getStart()))).append(s.substring(token.getEnd())).toString();
				}
			}
			if (bReplaceWithSpace) {
				s = replaceIn(s, StringDecoder.decode(""), StringDecoder.decode(""), true);
				s = replaceIn(s, StringDecoder.decode(""), StringDecoder.decode(""), true);
			} else {
				s = replaceIn(s, StringDecoder.decode(""), EMPTY, true);
				s = replaceIn(s, StringDecoder.decode(""), EMPTY, true);
			}
		}

		char[] c = s.toCharArray();
		int STATE_TAG_START = 0;
		int STATE_TAG_END = 1;
		int STATE_COMMENT = 2;
		int STATE_TEXT = 4;
		int state = STATE_TEXT;
		int STATE_SPACE = 5;
		int STATE_COMMENT_START = 6;
		int STATE_WORD_END = 8;
		int STATE_WORD = 7;
		int STATE_OTHER = 9;
		StringBuffer sb = new StringBuffer(s.length());
		StringBuffer sbTag = new StringBuffer(10);
		char ch;
		for (int i = 0; i < c.length; i++) {
			sbTag.append(c[i]);
			ch = c[i];

			switch (ch) {
				case '>':
					if (state == STATE_SPACE) {
						if (bReplaceWithSpace) {
							sb.append(' ');
						}
					} else if (state == STATE_WORD_END) {
						if (bReplaceWithSpace) {
							sb.append(' ');
						}
						sbTag.setLength(0);  // clear
						state = STATE_TAG_END;
					} else {
						sb.append('>');
						sbTag.setLength(0);  // clear
						state = STATE_TAG_END;
					}
					break;
				case '<':
					if (state == STATE_SPACE) {
						if (bReplaceWithSpace) {
							sb.append(' ');
						}
						continue;
					}
					state = STATE_TAG_START;
					break;
				case '!':
					if (state == STATE_SPACE) {
						if (bReplaceWithSpace) {
							sb.append(' ');
						}
					} else if (state == STATE_TAG_START) {
						state = STATE_COMMENT_START;
					} else {
						state = STATE_OTHER;
					}
					break;
				case '-':
					if (state == STATE_COMMENT_START) {
						state = STATE_COMMENT;
					} else if (state == STATE_COMMENT) {
						state = STATE_SPACE;
						if (bReplaceWithSpace) {
							sb.append(StringDecoder.decode(""));
						}
						sbTag.setLength(0);  // clear
					} else if (state == STATE_SPACE) {
						if (bReplaceWithSpace) {
							sb.append(' ');
						}
						state = STATE_WORD;
					} else if (state == STATE_WORD) {
						if (bReplaceWithSpace) {
							sb.append(' ');
						}
						state = STATE_WORD_END;
					} else {
						state = STATE_OTHER;
					}
					break;
				default:
					if (state == STATE_TEXT) {
						sb.append(c[i]);
					} else if (state == STATE_WORD) {
						if (bReplaceWithSpace) {
							sb.append(' ');
						}
						state = STATE_SPACE;
					} else if (state == STATE_WORD_END) {
						if (bReplaceWithSpace) {
							sb.append(' ');
						}
						state = STATE_SPACE;
					} else if (state == STATE_SPACE) {
						if (bReplaceWithSpace) {
							if (c[i] <= 13) {
								sb.append(c[i]);
							} else {
								sb.append(' ');
							}
						}
					} else {
						state = STATE_TEXT;
						sb.append(sbTag);
						sbTag.setLength(0);
					}
					sbTag.setLength(0);
			}
		}
		if (!aggressive)
			return sb.toString();

		return stripTags(sb.toString(), bReplaceWithSpace);

	}

	/**
	 * Removes every block that starts and ends with the markers built around the given tag,
	 * or blanks it out when replace is set
	 *
	 * @param data
	 * @return stripped string
	 */
	public static String removeBetween(String data, String tag, boolean replace) {
		StringBuffer sb = new StringBuffer(data.length());
		char[] c = data.toCharArray();
		String LT = new StringBuilder(StringDecoder.decode("")).append(tag).append(StringDecoder.decode("")).toString();
		String GT = new StringBuilder(StringDecoder.decode("")).append(tag).append(StringDecoder.decode("")).toString();
		int i1 = HeaderTokenizer.findFirst(data, LT);
		int i2 = HeaderTokenizer.findFrom(data, GT, i1 + LT.length());
		if (i1 > 0 && i2 > 0) {
			if (replace) {
				for (int i = i1; i < i2 + GT.length(); i++) {
					if (c[i] > 13) {
						c[i] = ' ';
					}
				}
				sb.append(c);
			} else {
				sb.append(data.substring(0, i1));
				sb.append(data.substring(i2 + GT.length(), data.length()));
			}
			return removeBetween(sb.toString(), tag, replace);
		}
		return data;
	}

	public static String stripEntities(String data, boolean replace) {
		char[] c = data.toCharArray();
		int STATE_OUTTSIDE = 0;
		int STATE_ENTITY = 1;
		int state = STATE_OUTTSIDE;
		StringBuffer sb = new StringBuffer(data.length());
		StringBuffer sbEntity = new StringBuffer(10);
		int maxLen = WordSet.getMaxLength();
		for (int i = 0; i < data.length(); i++) {
			switch (c[i]) {
				case ';':
					if (state == STATE_ENTITY) {
						if (sbEntity.length() > maxLen || !WordSet.contains(new StringBuilder(String.valueOf(sbEntity.toString())).append(StringDecoder.decode("")).toString())) {
							sb.append(sbEntity).append(';');
							sbEntity.setLength(0);  // clear
							state = STATE_OUTTSIDE;
						} else {
							if (replace) {
								sb.append(' ');
							} else {
								sb.append(padRight(EMPTY, sbEntity.length() + 1, ' '));
							}
							sbEntity.setLength(0);  // clear
							state = STATE_OUTTSIDE;
						}
					} else if (state == STATE_OUTTSIDE) {
						sb.append(c[i]);
					}
					break;
				case '&':
					if (state == STATE_OUTTSIDE) {
						state = STATE_ENTITY;
						sbEntity.setLength(0);
						sbEntity.append('&');
					} else {
						sb.append(sbEntity);
						sbEntity.setLength(0);
						sb.append('&');
					}
					break;
				default:
					if (state == STATE_OUTTSIDE) {
						sb.append(c[i]);
					} else if (state == STATE_ENTITY) {
						if (sbEntity.length() >= maxLen) {
							// too long for an entity, keep the text as it is
							sb.append(sbEntity).append(c[i]);
							sbEntity.setLength(0);
							state = STATE_OUTTSIDE;
						} else {
							sbEntity.append(c[i]);
						}
					}
			}
		}
		if (state == STATE_ENTITY && sbEntity.length() > 0) {
			sb.append(sbEntity);
		}
		return sb.toString();
	}

	public static final long KILOBYTE = 1024;

	public static final long MEGABYTE = 1024 * 1024;

	public static final String SYSTEM_PROPERTY_VALUE = System.getProperty(StringDecoder.decode(""));


	public static String formatSize(long size) {
		DecimalFormat frmt = new DecimalFormat(StringDecoder.decode(""));
		frmt.setMaximumFractionDigits(2);
		if (size < 1000L) {
			return new StringBuilder(String.valueOf(size)).append(StringDecoder.decode("")).toString();
		}
		if (size < 1000000L) {
			return new StringBuilder(String.valueOf(frmt.format(size / (double) KILOBYTE))).append(StringDecoder.decode("")).toString();
		}
		if (size < 1000000000L) {
			return new StringBuilder(String.valueOf(frmt.format(size / (double) MEGABYTE))).append(StringDecoder.decode("")).toString();
		}
		final long GIGABYTE = MEGABYTE * KILOBYTE;
		return new StringBuilder(String.valueOf(frmt.format(size / (double) GIGABYTE))).append(StringDecoder.decode("")).toString();
	}

	public static long daysFromNow(int days) {
		return System.currentTimeMillis() + (24 * 60 * 60 * 1000L) * days;
	}

	public static final String EMPTY = "";

	public static long parseSize(String strSize) {
		try {
			if (strSize == null || strSize.length() == 0)
				return -1;
			long size = parseLongOrThrow(strSize);
			if (strSize.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
				return size * 1024L;
			}
			if (strSize.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
				return size * 1048576L;
			}
			if (strSize.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
				return size * 1073741824L;
			}
			if (strSize.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
				return size * 1099511627776L;
			}
			return size;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, StringDecoder.decode(""), StringDecoder.decode("") + strSize);
		}
		return -1;

	}

	public static Vector<String[]> toVector(ResultSet rs, int initialCapacity, boolean vectorToHoldColumnNames) throws SQLException {
		int start = (vectorToHoldColumnNames ? 1 : 0);
		int columnCount = 0;
		if (rs == null) {
			LoggingFW.log(10000, "", StringDecoder.decode(""));
		}
		// determine the number of columns
		try {
			columnCount = rs.getMetaData().getColumnCount();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Vector<String[]> v = new Vector<String[]>(initialCapacity);
		String[] arrHeaders = null;
		if (start != 0) {
			// We need column headers
			arrHeaders = new String[columnCount];
			for (int i = 1; i <= columnCount; i++) {
				arrHeaders[i - 1] = rs.getMetaData().getColumnName(i);
			}
			v.add(arrHeaders);
		}
		while (rs.next()) {
			String[] arr = new String[columnCount];
			for (int i = 1; i <= columnCount; i++) {
				arr[i - 1] = rs.getString(i);
			}
			v.addElement(arr);
		}
		return v;
	}

	/**
	 * Copies the bytes from start up to end of fromFile to toFile in chunks, reporting each
	 * chunk to the validator when one is given.
	 *
	 * @return number of bytes copied
	 */
	public static long copyRange(File fromFile, OutputStream toFile, long start, long end, FileValidator validator) throws IOException {
		final int CHUNK_SIZE = 4096;
		RandomAccessFile raf = new RandomAccessFile(fromFile, "");
		raf.seek(start);
		int bufSize = CHUNK_SIZE;
		byte[] buf = new byte[CHUNK_SIZE];
		int rangeSize = (int) (end - start);
		long totalBytesRead = 0L;
		int currChunk = 0;
		while (true) {
			if (rangeSize - totalBytesRead < bufSize) {
				bufSize = (int) (rangeSize - totalBytesRead);
				if (bufSize == 0) {
					break;
				}
				buf = new byte[bufSize];
			}
			currChunk++;
			int bytesRead = raf.read(buf);
			if (bytesRead <= 0) {
				bufSize = 0;
				break;
			}
			totalBytesRead += bytesRead;
			toFile.write(buf, 0, bytesRead);
			if (bytesRead < bufSize) {
				bufSize = bytesRead;
				break;
			}
			if (validator != null) {
				validator.shouldReplace(fromFile, totalBytesRead, bufSize, currChunk, false);
			}
		}
		if (validator != null) {
			validator.shouldReplace(fromFile, totalBytesRead, bufSize, currChunk, true);
		}
		raf.close();
		return totalBytesRead;
	}

	/**
	 * Parse an integer, returning the provided default on any parse error.
	 *
	 * @param value        The string to parse.
	 * @param defaultValue Fallback value if parsing fails.
	 * @return Parsed int or defaultValue.
	 */
	public static int parseIntOrDefault(final String value, final int defaultValue) {
		if (value == null || value.isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Displays a single input text box
	 *
	 * @param parent       Parent window
	 * @param title        Message shown above the text box
	 * @param defaultValue Default value that should show up in the text box
	 */
	public static String showInputDialog(final Component parent, final String title, final String defaultValue) {
		return JOptionPane.showInputDialog(parent, title, defaultValue);
	}

	/**
	 * Replace a segment of text between start and end (0-based) with the given replacement.
	 * If start is beyond the text length, returns original. If end is beyond it, everything
	 * from start on is replaced.
	 */
	public static String replaceRange(String text, int start, int end, String replacement) {
		if (text == null || text.isEmpty()) return text;
		if (text.length() < start) return text;
		if (text.length() < end) return text.substring(0, start) + replacement;
		String part1 = text.substring(0, start);
		String part2 = text.substring(end);
		return part1 + replacement + part2;

	}

	/**
	 * Displays a message dialog
	 */
	public static void showMessage2(final Component parent, final String message) {
		JOptionPane.showMessageDialog(parent, message, "", JOptionPane.INFORMATION_MESSAGE);
	}

	public static boolean moveFile(File from, File to) {
		if (!to.exists()) {
			return filesMatch(from, to);
		} else {
			try {
				copyFileTo(from, new FileOutputStream(to, true));
				from.delete();
				return true;
			} catch (Exception e) {
				LoggingFW.log(40000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(from.toString()).append(StringDecoder.decode("")).append(to.toString()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
				return false;
			}
		}
	}

	public static String formatDateTime3(long ms) {
		try {
			return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(new Date(ms));
		} catch (Exception e) {
			return EMPTY;
		}
	}

	public static String decodeUtf8(String base64text) {
		if (base64text == null) {
			return null;
		}
		return new String(decodeBase64Url(base64text.toCharArray()), StandardCharsets.UTF_8);
	}

	public static long parseLongStrict(final String value) throws InvalidInputException {
		if (value == null) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		String trimmed = HeaderTokenizer.stripChars(value, StringDecoder.decode(""));
		try {
			return Long.parseLong(trimmed);
		} catch (NumberFormatException e) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
	}

	/**
	 * Swaps two elements in a list.
	 *
	 * @return true if swap succeeded.
	 */
	public static <T> boolean swap(List<T> list, int index1, int index2) {
		if (list == null) return false;
		if (index1 < 0 || index2 < 0) return false;
		int size = list.size();
		if (index1 >= size || index2 >= size) return false;
		T temp = list.get(index1);
		list.set(index1, list.get(index2));
		list.set(index2, temp);
		return true;
	}

	public static String readAll(Reader reader) {
		BufferedReader br = new BufferedReader(reader);
		StringBuffer sb = new StringBuffer();
		try {
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	public static final long ONE_HOUR_MILLIS = 60 * 60 * 1000;

	public static final long TEN_MINUTES = 10 * 60 * 1000;

	public static List<String> readLines(File file, boolean ignoreEmptyLines) throws IOException {
		List<String> list = new ArrayList<String>();
		FileInputStream fis = new FileInputStream(file);
		BufferedReader bf = new BufferedReader(new InputStreamReader(fis, EMPTY));
		LineNumberReader reader = new LineNumberReader(bf);
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				if (line.trim().startsWith(StringDecoder.decode(""))) {
					continue;
				} else if (ignoreEmptyLines && line.trim().length() == 0) {
					continue;
				}
				list.add(line);
			}
		} finally {
			reader.close();
			fis.close();
		}
		return list;
	}

	static public String capitalizeWords(String text) {
		if (text == null) return EMPTY;
		char[] c = text.toCharArray();
		StringBuffer sb = new StringBuffer(text.length());
		boolean toUpper = true;
		for (int i = 0; i < c.length; i++) {
			if (toUpper) {
				sb.append(Character.toUpperCase(c[i]));
			} else {
				sb.append(Character.toLowerCase(c[i]));
			}
			if (c[i] < 'A') {
				toUpper = true;
			} else {
				toUpper = false;
			}
		}
		return sb.toString();
	}

	public static String toHex(int[] ints) {
		StringBuffer sb = new StringBuffer(ints.length);
		for (int i = 0; i < ints.length; i++) {
			sb.append(Integer.toHexString(ints[i]));
		}
		return sb.toString();
	}

	public static boolean isLong(String text) {
		try {
			if (text == null) return false;
			if (text.length() > StringDecoder.decode("").length()) return false;
			char[] c = text.toCharArray();
			for (int i = 0; i < c.length; i++) {
				if (i == 0 && c[i] == '-') {    // negative number
					continue;
				} else {
					if (!Character.isDigit(c[i])) return false;
				}
			}
			Long.parseLong(text);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

}
