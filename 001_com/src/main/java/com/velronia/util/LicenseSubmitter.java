/*
 * Sends requests to a remote service and uploads files, and turns each step's XML reply into an
 * integer result code. submitToEach splits its target argument with splitPath and calls
 * submitRequest once for each part. submitRequest first makes a GET request built from a timestamp
 * token, then posts each listed file Base64-encoded, and finally posts the remaining values. It
 * stops at the first reply that does not load as XML or whose status is not RESULT_OK, and maps
 * any IOException to RESULT_IO_ERROR.
 */
package com.velronia.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.common.config.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.web.HttpClient;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LicenseSubmitter {

	protected static final int RESULT_FAILURE         = -1;
	protected static final int RESULT_NO_VALUE        = -2;
	protected static final int RESULT_CANCELLED       = -3;
	protected static final int PARSE_ERROR            = -4;
	protected static final int RESULT_IO_ERROR        = -102;
	protected static final int RESULT_SERVER_ERROR    = -103;
	protected static final int RESULT_FILE_ERROR      = -104;

	public static final int RESULT_OK          = 1;
	public static final int RESULT_NONE        = -100;
	public static final int RESULT_UNKNOWN_ERROR   = -106;
	public static final int RESULT_NO_RESPONSE = -105;
	protected static final int RESULT_INVALID_RESPONSE = -101;
	public static final int RESULT_QUOTA_EXCEEDED = -107;

	public static final int MODE_UPLOAD = 2;

	public int submitToEach(int mode, String str1, String str2, String str3, String str4, String str5, String str6, String str7, boolean b1, 
			Validatable validatable, List<File> list) {
		// A null target returns 0; if splitting yields no parts the loop never runs and
		// RESULT_NONE is returned.
		if (str5 == null) {
			return 0;
		} else {
			int result = LicenseSubmitter.RESULT_NONE;
			for (String str8 : FileUtil2.splitPath (str5)) {
				str5 = str8;
				// Each part is submitted in turn and only the last result is returned, so an
				// earlier failure is hidden by a later success.
				result = submitRequest (mode, str1, str2, str3, str4, str5, str6, str7, list, b1, validatable);
			}
			return result;
		}
	}

	protected long toEpochOffset (long ll) {
		// Subtracts a fixed offset from the number taken out of the timestamp token.
		long a = 432000000000L;
		return ll - a;
	}

	protected String buildTimestampToken() {
		String str = String.valueOf (System.currentTimeMillis());
		StringBuffer stringbuffer = new StringBuffer();
		char ac[] = FileUtil2.cleanString (str).toCharArray();
		int i = 0;
		for (int j = ac.length; i < j; i++) {
			stringbuffer.append (ac[i]);
			// Two random characters follow the digits at indexes 0, 3, 6 and so on; "1234567"
			// becomes 1 r r 2 3 4 r r 5 6 7 r r.
			if (i % 3 == 0) {
				stringbuffer.append (FileUtil2.randomChars (2));
			}
		}
		return stringbuffer.toString();
	}

	private int submitRequest (int mode, String str1, String str2, String str3, 
			String str4, String str5, String str6, String str7,
			List<File> list, boolean flag, Validatable validatable)
	{
		HttpClient httpclient = new HttpClient(); 
		String str8 = buildTimestampToken();
		String str9 = unnamed.D.k("");
		try {
			StringBuilder stringbuilder = new StringBuilder (str9);
			stringbuilder.append (unnamed.D.k(""));
			stringbuilder.append (str8);
			stringbuilder.append (unnamed.D.k(""));
			stringbuilder.append (mode);
			stringbuilder.append (unnamed.D.k(""));
			stringbuilder.append (str2);
			stringbuilder.append (unnamed.D.k(""));
			stringbuilder.append (URLEncoder.encode (str1, ""));
			str1 = stringbuilder.toString();
			// A valid validatable replaces the whole URL: str2 and str1 are dropped and the offset
			// number derived from the token is sent in their place.
			if ((validatable != null) && (validatable.isValid())) {
				stringbuilder = new StringBuilder (str9);
				stringbuilder.append (unnamed.D.k(""));
				stringbuilder.append (str8);
				stringbuilder.append (unnamed.D.k(""));
				stringbuilder.append (mode);
				stringbuilder.append (unnamed.D.k(""));
				long l = parseDigitsToLong (str8);
				long l1 = toEpochOffset (l);
				str1 = stringbuilder.append (l1).toString();
			}
			int i = 50000;
			// The first request waits up to 50000 for a reply.
			String s1 =  httpclient.fetchTextWithTimeout (str1, i);
			XmlConfig xmlconfig = new XmlConfig (s1);
			if (!xmlconfig.isLoaded()) {
				LoggingFW.log (40000, this, unnamed.D.k(""));
				return RESULT_INVALID_RESPONSE;
			} else {
				String s2 = xmlconfig.getText (unnamed.D.k(""));
				// A missing or non-numeric status reads as RESULT_SERVER_ERROR.
				int j = FileUtil2.parseIntOrDefault (s2, RESULT_SERVER_ERROR);
				if (j != RESULT_OK) {
					return j;
				} else {
					// This value from the first reply is sent with every later post.
					String s3 = xmlconfig.getText (unnamed.D.k(""));
					if (list != null) {
						Iterator iterator = list.iterator();
						File file;
						do {
							// The loop ends here, once every file has been posted.
							if (!iterator.hasNext()) {
								break;
							}
							file = (File) iterator.next();
							if (!file.exists()) {
								LoggingFW.log (40000, this, unnamed.D.k("") + file.getAbsolutePath());
								return RESULT_FILE_ERROR;
							}
							// Files over 10485760 bytes (10 MiB) are refused before any upload.
							if (file.length() > 10485760L) {
								LoggingFW.log (40000, this, unnamed.D.k("") + file.getAbsolutePath());
								return RESULT_FILE_ERROR;
							}
							HashMap hashmap = new HashMap();
							hashmap.put (unnamed.D.k(""), s3);
							hashmap.put (unnamed.D.k(""), "");
							hashmap.put (unnamed.D.k(""), String.valueOf (file.length()));
							hashmap.put (unnamed.D.k(""), file.getName());
							byte abyte0[] = FileUtil2.readFileBytes (file);
							char ac[] = Base64Files.encode (abyte0);
							hashmap.put (unnamed.D.k(""), new String (ac));
							HttpClient httpclient1 = new HttpClient();
							// Each upload waits up to 600000 for its reply, far longer than the
							// first request.
							String s4 =  httpclient1.readText (str9, hashmap, "", 600000);
							XmlConfig xmlconfig1 = new XmlConfig (s4);
							if (!xmlconfig1.isLoaded()) {
								LoggingFW.log (40000, this, unnamed.D.k(""));
								return RESULT_INVALID_RESPONSE;
							}
							String s5 = xmlconfig1.getText (unnamed.D.k(""));
							int k = FileUtil2.parseIntOrDefault (s5, RESULT_SERVER_ERROR);
							// The first failed upload ends the run, and the final post is not
							// sent.
							if (k != RESULT_OK) {
								return k;
							}
						} while (true);
					}
					HashMap hashmap2 = new HashMap();
					hashmap2.put (unnamed.D.k(""), s3);
					hashmap2.put (unnamed.D.k(""), str3);
					hashmap2.put (unnamed.D.k(""), str4 != null ? str4 : "");
					hashmap2.put ("", str5);
					hashmap2.put (unnamed.D.k(""), str6);
					hashmap2.put (unnamed.D.k(""), str7);
					hashmap2.put (unnamed.D.k(""), flag ? "" : "");
					HttpClient httpclient2 = new HttpClient();
					String s7 = httpclient2.fetchText (str9, hashmap2);
					XmlConfig xmlconfig2 = new XmlConfig (s7);
					if (!xmlconfig2.isLoaded()) {
						LoggingFW.log (40000, this, unnamed.D.k(""));
						return RESULT_INVALID_RESPONSE;
					} else {
						String s8 = xmlconfig2.getText (unnamed.D.k(""));
						int l1 = FileUtil2.parseIntOrDefault (s8, RESULT_SERVER_ERROR);
						// The final reply's status is the method's result.
						return l1;
					}
				}
			}
		} catch (IOException ioexception) {
			LoggingFW.log (40000, this, unnamed.D.k("") + ioexception.getClass().getName() + unnamed.D.k("") + ioexception.getMessage());
		}
		// Reached only through the IOException branch, since every other path returns inside the
		// try.
		return RESULT_IO_ERROR;
	}

	protected long parseDigitsToLong (String str) {
		if (str == null) {
			// Null yields -1, while text without any digits falls back to RESULT_NO_VALUE as the
			// parse default.
			return -1;
		} else {
			StringBuffer stringbuffer = new StringBuffer();
			char ac[] = FileUtil2.cleanString (str).toCharArray();
			int i = 0;
			int j = ac.length;
			while (i < j) {
				char c = ac[i];
				// Only digit characters are kept, so the token's timestamp digits survive, along
				// with any digits among its random characters.
				if (Character.isDigit (c)) {
					stringbuffer.append (c);
				}
				i++;
			}
			String s1 = stringbuffer.toString();
			long l = FileUtil2.parseLongOrDefault (s1, RESULT_NO_VALUE);
			return l;
		}
	}
}
