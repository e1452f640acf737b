package com.velronia.commons.util;
import com.velronia.commons.exception.VelroniaException;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;

/**
 * <p>Class that contains general utility functions.</p>
 */
public class FileUtils {

	public static final int ONE = 0x01;
	public static final long BYTES_PER_KB = 1024L;
	public static final long BYTES_PER_TB = BYTES_PER_KB * BYTES_PER_KB * BYTES_PER_KB * BYTES_PER_KB;
	private static final int NOT_FOUND = -1;
	public static final String EMPTY = "";
	public static final long BYTES_PER_GB = BYTES_PER_KB * BYTES_PER_KB * BYTES_PER_KB;
	public static final long MILLIS_PER_SECOND = 1000L;
	public static final int DEFAULT_MODE;
	private static String cachedValue;

	/**
	 * Test harness
	 * @param args	None
	 */
	public static void main(String[] args) {
		
		String str;
		{
			if (isValidHost(str = unnamed.M.B(""), true)) {
				System.out.println(str + unnamed.M.B(""));
			} else {
				System.out.println(str + unnamed.M.B(""));
			}
		}{
			if (isValidHost(str = unnamed.M.B(""), true)) {
				System.out.println(str + unnamed.M.B(""));				
			} else {
				System.out.println(str + unnamed.M.B(""));
			}
		}{
			if (isValidHost(str = unnamed.M.B(""), true)) {
				System.out.println(str + unnamed.M.B(""));				
			} else {
				System.out.println(str + unnamed.M.B(""));				
			}
		}
		
		if (true)return;
		System.out.println(System.currentTimeMillis() - getTodayStartMillis());
		
		if (true)return;
		
		// latestModified
		{
			long latest = FileUtils.latestModified(new File(unnamed.M.B("")), (FilenameFilter) null, 2);
			System.out.println(unnamed.M.B("") + formatDateTime2(latest));
		}
		
		if (true)return;

		{
			for (String w : getWordsArray(unnamed.M.B(""))) {
				System.out.println(w);
			}
		}
		
		{
			str = unnamed.M.B("");
			System.out.println(transformBytesToString(str));
			
		}
		
		{
			if (!isSet(str = unnamed.M.B(""))) {
				System.out.println("" + str);
			}
			if (isSet(str = unnamed.M.B(""))) {
				System.out.println("" + str);
			}
			if (!isSet(str = unnamed.M.B(""))) {
				System.out.println("" + str);
			}
			if (isSet(str = unnamed.M.B(""))) {
				System.out.println("" + str);
			}
		}
		
		System.out.println(unnamed.M.B(""));
		
		if (true)return;
		
		{
			System.out.println(removeEnclosing(unnamed.M.B(""), 16));
		}
		
		if (true)return;
		
		{
			String out = escapeText(str = unnamed.M.B(""), true);
			System.out.println(out + unnamed.M.B("") + str.length() + unnamed.M.B("") + out.length());
			out = escapeText(str = unnamed.M.B(""), true);
			System.out.println(out + unnamed.M.B("") + str.length() + unnamed.M.B("") + out.length());
			out = escapeText(str = unnamed.M.B(""), false);
			System.out.println(out + unnamed.M.B("") + str.length() + unnamed.M.B("") + out.length());
			out = escapeText(str = unnamed.M.B(""), false);
			System.out.println(out + unnamed.M.B("") + str.length() + unnamed.M.B("") + out.length());
		}

		if (true)return;

		final String RepositoryDirectory = unnamed.M.B("");
		
		// Test: buildCacheKey
		{
			System.out.println(buildCacheKey(new File(unnamed.M.B("")), true, RepositoryDirectory ));
			System.out.println(buildCacheKey(new File(unnamed.M.B("")), true, RepositoryDirectory ));
		}

		// isUrl
		try {
			System.out.println(removeEnclosing(unnamed.M.B(""), 8));
			System.out.println(isUrl(unnamed.M.B("")) + unnamed.M.B(""));
			System.out.println(isUrl(unnamed.M.B("")) + unnamed.M.B(""));
			System.out.println(isUrl("") + unnamed.M.B(""));
			System.out.println(isUrl(unnamed.M.B("")) + unnamed.M.B(""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (true) return;
		{
			String s1, s2;
			s1 = unnamed.M.B("");
			s2 = unnamed.M.B("");
			System.out.println(unnamed.M.B("") + editDistance (s1, s2));
			System.out.println(isSimilar(s1, s2, 85) ? unnamed.M.B("") : unnamed.M.B(""));
		}{
			String s1, s2;
			s1 = unnamed.M.B("");
			s2 = unnamed.M.B("");
			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B("") + editDistance (s1, s2));
			System.out.println(isSimilar(s1, s2, 85) ? unnamed.M.B("") : unnamed.M.B(""));
		} {
			String s1, s2;
			s1 = unnamed.M.B("");
			s2 = unnamed.M.B("");
			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B("") + editDistance (s1, s2));
			System.out.println(isSimilar(s1, s2, 85) ? unnamed.M.B("") : unnamed.M.B(""));
		} {
			String s1, s2;
			s1 = unnamed.M.B("");
			s2 = unnamed.M.B("");
			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B("") + editDistance (s1, s2));
			System.out.println(isSimilar(s1, s2, 85) ? unnamed.M.B("") : unnamed.M.B(""));
		} {
			String s1, s2;
			s1 = unnamed.M.B("");
			s2 = unnamed.M.B("");
			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B("") + editDistance (s1, s2));
			System.out.println(isSimilar(s1, s2, 85) ? unnamed.M.B("") : unnamed.M.B(""));
		}{
			String s1, s2;
			s1 = unnamed.M.B("");
			s2 = unnamed.M.B("");
			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B("") + editDistance (s1, s2));
			System.out.println(isSimilar(s1, s2, 85) ? unnamed.M.B("") : unnamed.M.B(""));
		}{
			String s1, s2;
			s1 = unnamed.M.B("");
			s2 = unnamed.M.B("");
			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B("") + editDistance (s1, s2));
			System.out.println(isSimilar(s1, s2, 85) ? unnamed.M.B("") : unnamed.M.B(""));
		}{
			String s1, s2;
			s1 = unnamed.M.B("");
			s2 = unnamed.M.B("");
			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B("") + editDistance (s1, s2));
			System.out.println(isSimilar(s1, s2, 85) ? unnamed.M.B("") : unnamed.M.B(""));
		}{
			String s1, s2;
			s1 = unnamed.M.B("");
			s2 = unnamed.M.B("");
			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B("") + editDistance (s1, s2));
			System.out.println(isSimilar(s1, s2, 85) ? unnamed.M.B("") : unnamed.M.B(""));
		}{
			String s1, s2;
			s1 = unnamed.M.B("");
			s2 = unnamed.M.B("");
			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B("") + editDistance (s1, s2));
			System.out.println(isSimilar(s1, s2, 85) ? unnamed.M.B("") : unnamed.M.B(""));
		}
		
		if (true)return;
		String random = randomAlphanumeric(10);
		System.out.println(random);
		
		if (true)return;
		{
			try {
				DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(unnamed.M.B("")))));
				int count = writeFilePaths(new File(unnamed.M.B("")), null, dos, true);
				System.out.println(unnamed.M.B("") + count );
				dos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		{
			str = unnamed.M.B("");
			Tokenizer tokenizer = new Tokenizer(str, unnamed.M.B(""), true);
			for (int i = 0; i < tokenizer.getCount(); i++) {
				System.out.println(unnamed.M.B("") + i + unnamed.M.B("") + tokenizer.getToken(i) + unnamed.M.B("") + tokenizer.getToken(i).length() + unnamed.M.B(""));
			}
			
		}
		
		if (str.length() > 0) return;

		{
			str = unnamed.M.B("");
			if (reverseShift(reverseCharShift(str)).equals(str)) {
				System.out.println(unnamed.M.B(""));
			} else {
				System.out.println(unnamed.M.B(""));
				System.out.println(str);
				System.out.println(reverseShift(reverseCharShift(str)));
				System.out.println(reverseCharShift(str));
			}
		}
		
		if (true) return;

		// generateUniqueId2
		{
			System.out.println(generateUniqueId2());
		}
		// isValidChecksum
		{
			for (int i = 0; i < 10; i++) {
				String this_code;
				if (!isValidChecksum(this_code = generateUniqueId2())) {
					System.out.println(unnamed.M.B("") + this_code);
				}
			}
		}

		{
			System.out.println(unnamed.M.B(""));
		}
		
		{
			System.out.println(escapeChar(unnamed.M.B(""), '\'', '\''));
			System.out.println(escapeChar(unnamed.M.B(""), '\'', '\\'));
			System.out.println(escapeChar(unnamed.M.B(""), '\'', '\\'));
		}
		
		{
			System.out.println(unnamed.M.B("") + formatPercent(34.564242));
		}
		// configureProxy, processWithProperty, promptInput
		{
			
			configureProxy("", 8088, NOT_FOUND, null, null, null);
			try {
				String prop = unnamed.M.B("");
				String out = processWithProperty(prop);
				System.out.println(out);
				System.out.println(unnamed.M.B(""));
				
				configureProxy(null, NOT_FOUND, NOT_FOUND, null, null, null);
				promptInput(unnamed.M.B(""), "");
				String outAfterInput = processWithProperty(prop);
				System.out.println(outAfterInput);
				if (out.equals(outAfterInput)) {
					System.out.println(unnamed.M.B(""));
				} 
			} catch (VelroniaException e) {
				e.printStackTrace();
			}
		}
		
		
		unnamed.M.B("");
		System.out.println("" + isInteger(unnamed.M.B("")) + unnamed.M.B(""));

		System.out.println("" + isInteger(unnamed.M.B("")) + unnamed.M.B(""));
		
		System.out.println("" + isInteger(unnamed.M.B("")) + unnamed.M.B(""));
		
		{
			File file = new File(unnamed.M.B(""));
			long bytes = directorySize(file);
			System.out.println(unnamed.M.B("") + formatByteSize(bytes) + unnamed.M.B("") + bytes + unnamed.M.B(""));
		}
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			long bytes = copyFileToStream(new File(unnamed.M.B("")), baos);
			System.out.println(unnamed.M.B("") + bytes + unnamed.M.B("") + baos.toByteArray().length);
		
			{
				if (!decodeEntities(str = unnamed.M.B(""), true).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, true) + unnamed.M.B(""));
				}
				if (!decodeEntities(str, false).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, false) + unnamed.M.B(""));
				}
			}{
				if (!decodeEntities(str = unnamed.M.B(""), true).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, true) + unnamed.M.B(""));
				}
				if (!decodeEntities(str, false).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, false) + unnamed.M.B(""));
				}
			}{
				if (!decodeEntities(str = unnamed.M.B(""), true).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, true) + unnamed.M.B(""));
				}
				if (!decodeEntities(str, false).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, false) + unnamed.M.B(""));
				}
			}{
				str = "";
				if (!decodeEntities(str, true).equals("")) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, true) + unnamed.M.B(""));
				}
				if (!decodeEntities(str, false).equals("")) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, false) + unnamed.M.B(""));
				}
			}{
				if (!decodeEntities(str = unnamed.M.B(""), true).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, true) + unnamed.M.B(""));
				}
				if (!decodeEntities(str, false).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, false) + unnamed.M.B(""));
				}
			}{
				if (!decodeEntities(str = unnamed.M.B(""), true).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, true) + unnamed.M.B(""));
				}
				if (!decodeEntities(str, false).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, false) + unnamed.M.B(""));
				}
			}{
				if (!decodeEntities(str = unnamed.M.B(""), true).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, true) + unnamed.M.B(""));
				}
				if (!decodeEntities(str, false).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, false) + unnamed.M.B(""));
				}
			}
			
			System.out.println(unnamed.M.B(""));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
