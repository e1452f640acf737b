/*
 * Builds and checks six-field license keys made of three checksums, a prefix plus a two-digit
 * number, a six-digit day count and a trailing number. generateKey runs appendChecksums on its
 * inputs and then assembles the fields, uppercased. verifyKey splits a key with parseKey and
 * recovers the number, prefix and expiry from the key itself. It then reruns appendChecksums and
 * compares the three results with fields 0, 2 and 4. Day counts are measured from getBaseDate, and
 * field 3 of zero maps to getPerpetualDate.
 */
package com.velronia.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;

import java.util.Date;
import java.util.GregorianCalendar;

public class LicenseKeys {

	/**
	 * Epoch time after which keys of a revoked type are no longer accepted; 0 disables the check.
	 */
	public static long revocationMillis = 0;

	public Date getPerpetualDate() {
		// The calendar month index is zero-based.
		GregorianCalendar gregoriancalendar = new GregorianCalendar (2222, 1, 1);
		return gregoriancalendar.getTime();
	}

	private int parseExpiryYear (String s1) {
		if (s1 == null) {
			return 0;
		}
		Tokenizer tokenizer = parseKey (s1);
		if (tokenizer == null) {
			return 0;
		}
		// Field 5 is written by generateKey ending in a four-digit padded number; characters 2 to
		// 5 are read here, and anything shorter or non-numeric yields 0.
		if (tokenizer.getField (5).length() < 6) {
			return 0;
		}
		try {
			return Integer.parseInt (tokenizer.getField (5).substring (2, 6));
		} catch (Exception exception) {
		}
		return 0;
	}

	public int parseDatePart (String s1, int i) {
		Tokenizer tokenizer = parseKey (s1);
		if (tokenizer == null) {
			return -1;
		}
		s1 = tokenizer.getField (1);
		// Field 1 holds the prefix followed by a two-digit number; with prefix length i, the
		// number sits at i to i+2, e.g. field "ABCD07" with i=4 gives 7.
		if (s1.length() < i + 2) {
			return -1;
		}
		try {
			return Integer.parseInt (s1.substring (i, i + 2));
		} catch (Exception exception) {
		}
		return -1;
	}

	public String formatDayOffset (Date d) {
		long l = FileUtil2.daysBetween (getBaseDate().getTime(), d, false);
		return FileUtil2.padLeft (String.valueOf (l), 6, '0');
	}

	public String formatOffsetDays (Date date, int i) {
		// Day count from the base date plus i, zero-padded to six digits; a date 10 days after the
		// base with i=1 gives "000011".
		long l = FileUtil2.daysBetween (getBaseDate().getTime(), date);
		l += i;
		return FileUtil2.padLeft (String.valueOf (l), 6, '0');
	}

	/**
	 * Computes the three checksum parts of a key.
	 */
	private void appendChecksums (String s1, String str1, int expiryYear, int datePart, String prefix, StringBuffer buffer1, StringBuffer stringBuffer, StringBuffer checksumBuffer) {
		// Example: s1 "AB", str1 "X", expiryYear 7, datePart 3, prefix "P" give "ABX0073P"; the
		// year is padded to three digits here but to four in field 5, and datePart is not padded.
		String s3 = s1 + str1 + FileUtil2.padLeft (String.valueOf (expiryYear), 3, '0') + datePart + prefix;
		// Keeps the uncleaned text so that the first checksum covers it and the second covers the
		// cleaned form.
		String s4 = s3;
		s3 = FileUtil2.cleanString (s3);

		// The third checksum uses a different order of the same inputs; all three pass s1 as the
		// second argument, so verifyKey must supply the same s1 used at generation.
		String s5 = FileUtil2.checksum (datePart + unnamed.D.k("") + expiryYear + FileUtil2.cleanString (str1) + s1 + prefix, s1);
		s4 = FileUtil2.checksum (s4, s1);
		s3 = FileUtil2.checksum (s3, s1);
		buffer1.append (s4);
		stringBuffer.append (s3);
		checksumBuffer.append (s5);
	}

	public static void main (String args[]) {
		LicenseKeys licensekeys = new LicenseKeys();
		Date date = new Date (System.currentTimeMillis() + 0x9a7ec800L);

		String s3 = licensekeys.generateKey (unnamed.D.k(""), unnamed.D.k(""), 1, null, 1, unnamed.D.k(""), false);
		String s4 = licensekeys.generateSignedKey (unnamed.D.k(""), 1, date, 1, unnamed.D.k(""));
		Date date1 = new Date (System.currentTimeMillis() - 0x9a7ec800L);
		// A key dated before now, which main expects verifyKey to reject.
		String s5 = licensekeys.generateSignedKey (unnamed.D.k(""), 1, date1, 1, unnamed.D.k(""));

		System.out.println (unnamed.D.k("") + s3);
		System.out.println (unnamed.D.k("") + s4);
		if (licensekeys.verifyKey (s3, unnamed.D.k(""), unnamed.D.k(""), 4)) {
			System.out.println (unnamed.D.k(""));
		} else {
			System.out.println (unnamed.D.k(""));
		}
		if (licensekeys.verifyKey (s4, unnamed.D.k(""), unnamed.D.k(""), 4)) {
			System.out.println (unnamed.D.k("") + licensekeys.getExpiryDate (s4));
		} else {
			System.out.println (unnamed.D.k(""));
		}
		if (!licensekeys.verifyKey (s5, unnamed.D.k(""), unnamed.D.k(""), 4)) {
			System.out.println (unnamed.D.k(""));
		}
	}

	public String generateSignedKey (String s1, int i, Date date, int j, String s2) {
		String s3 = FileUtil2.formatDate (date);
		// The formatted date is the checksum input, and flag true makes field 3 the exact day
		// count with no extra day.
		String s4 = generateKey (s1, "" + s3, i, date, j, s2, true);

		// When a particular system property and s1 both match fixed values, field 3 is raised by
		// one day and repadded, e.g. "001234" becomes "001235", after the checksums were computed.
		if (System.getProperty (unnamed.D.k(""), unnamed.D.k("")).equalsIgnoreCase (unnamed.D.k(""))) {
			if (s1.equalsIgnoreCase (unnamed.D.k(""))) {
				Tokenizer tokenizer3 = new Tokenizer (s4, "");
				if (tokenizer3.fieldCount() == 6) {
					String s8 = tokenizer3.getField (3);
					int k2 = FileUtil2.parseIntValue (s8);
					k2++;
					String s10 = FileUtil2.padLeft (String.valueOf (k2), 6, '0');
					StringBuilder sb = new StringBuilder (tokenizer3.getField (0));
					sb.append ("");
					sb.append (tokenizer3.getField (1));
					sb.append ("");
					sb.append (tokenizer3.getField (2));
					sb.append ("");
					sb.append (s10);
					sb.append ("");
					sb.append (tokenizer3.getField (4));
					sb.append ("");
					sb.append (tokenizer3.getField (5));
					s4 = sb.toString();
				}
			}
		}
		return s4;
	}

	public boolean verifyKey (String s1, String s2, String s3, int i) {
		Tokenizer tokenizer = parseKey (s1);
		if (tokenizer == null) {
			return false;
		}

		// Field 3 that is not an integer throws, and the catch below turns that into false.
		int j = -1;
		try {
			j = Integer.parseInt (tokenizer.getField (3));
			Date date = getExpiryDate (s1);

			// For three particular s2 values, field 3 is left out of the text whose fields 1 and 5
			// are read below, so no expiry check is made.
			if (s2.equals (unnamed.D.k("")) || s2.equals (unnamed.D.k("")) || s2.equals (unnamed.D.k(""))) {
				if (tokenizer.fieldCount() == 6) {
					StringBuilder sb = new StringBuilder (tokenizer.getField (0));
					sb.append ("");
					sb.append (tokenizer.getField (1));
					sb.append ("");
					sb.append (tokenizer.getField (2));
					sb.append (unnamed.D.k(""));
					sb.append (tokenizer.getField (4));
					sb.append ("");
					sb.append (tokenizer.getField (5));
					s1 = sb.toString();
				}
			} else if (j > 0) {
				if (date.getTime() < System.currentTimeMillis()) {
					return false;
				}
				if ((LicenseKeys.revocationMillis > 0) && (LicenseKeys.revocationMillis < System.currentTimeMillis())) {
					if (tokenizer.getField (1).equals (unnamed.D.k(""))) {
						return false;
					}
				}
				String str5 = FileUtil2.formatDate (date);
				// The checksum input becomes the expiry date rebuilt from field 3, matching what
				// generateSignedKey fed in, so the caller's s3 is ignored for dated keys.
				s3 = str5;
			}
		} catch (Exception exception) {
			return false;
		}

		StringBuffer stringbuffer1 = new StringBuffer();
		StringBuffer stringbuffer2 = new StringBuffer();
		StringBuffer stringbuffer3 = new StringBuffer();
		int expVal = parseExpiryYear (s1);
		int datepart = parseDatePart (s1, i);
		String prefix = extractPrefix (s1, i);
		appendChecksums (s2, s3, expVal, datepart, prefix, stringbuffer1, stringbuffer2, stringbuffer3);

		// Prints the three computed checksums only when a particular system property holds a
		// particular value.
		if (System.getProperty (unnamed.D.k("")) != null) {
			if (System.getProperty (unnamed.D.k("")).equalsIgnoreCase (unnamed.D.k(""))) {
				System.out.println (unnamed.D.k("") + stringbuffer1 + unnamed.D.k("") + stringbuffer2 + unnamed.D.k("") + stringbuffer3);
			}
		}

		// Field comparisons ignore case because generateKey uppercases the whole key.
		if (!tokenizer.getFieldOr (0, unnamed.D.k("")).equalsIgnoreCase (stringbuffer1.toString())) {
			return false;
		}
		if (!tokenizer.getFieldOr (2, unnamed.D.k("")).equalsIgnoreCase (stringbuffer2.toString())) {
			return false;
		}
		if (!tokenizer.getFieldOr (4, unnamed.D.k("")).equalsIgnoreCase (stringbuffer3.toString())) {
			return false;
		} else {
			return true;
		}
	}

	private Tokenizer parseKey (String s1) {
		// Keys with other than six fields are rejected as null by every caller.
		Tokenizer tokenizer = new Tokenizer (s1, "");
		if (tokenizer.fieldCount() != 6) {
			return null;
		} else {
			return tokenizer;
		}
	}

	private GregorianCalendar getBaseDate() {
		// A new calendar each call, because getExpiryDate adds days to the returned instance.
		return new GregorianCalendar (2010, 0, 1);
	}

	private String extractPrefix (String s1, int i) {
		if (s1 == null) {
			return null;
		}
		Tokenizer tokenizer = parseKey (s1);
		if (tokenizer == null) {
			return null;
		}
		s1 = tokenizer.getField (1);
		// Needs room for the two-digit number after the prefix, the same length rule as
		// parseDatePart.
		if (s1.length() < i + 2) {
			return null;
		} else {
			return tokenizer.getField (1).substring (0, i);
		}
	}

	public String generateKey (String s1, String str1, int i, Date date, int j, String s3, boolean flag2) {
		StringBuffer stringbuffer1 = new StringBuffer();
		StringBuffer stringbuffer2 = new StringBuffer();
		StringBuffer checksumbuffer = new StringBuffer();
		// Checksums are taken over the caller's str1 before str1 is replaced by the day count or
		// the fixed text used when date is null.
		appendChecksums (s1, str1, i, j, s3, stringbuffer1, stringbuffer2, checksumbuffer);

		if (date == null) {
			str1 = unnamed.D.k("");
		} else {
			// Unsigned keys count one extra day, signed keys (flag2 true) the exact day count.
			str1 = formatOffsetDays (date, flag2 ? 0 : 1);
		}

		StringBuilder sb = new StringBuilder (stringbuffer1.toString());
		sb.append ("");
		sb.append (s3);
		// The prefix and the two-digit j together form field 1, the layout parseDatePart and
		// extractPrefix read back.
		sb.append (FileUtil2.padLeft (String.valueOf (j), 2, '0'));
		sb.append ("");
		sb.append (stringbuffer2.toString());
		sb.append ("");
		sb.append (str1);
		sb.append ("");
		sb.append (checksumbuffer.toString());
		sb.append (unnamed.D.k(""));
		// The number i ends field 5, padded to four digits, which parseExpiryYear reads back from
		// characters 2 to 5 of that field.
		sb.append (FileUtil2.padLeft (String.valueOf (i), 4, '0'));

		return sb.toString().toUpperCase();
	}

	public Date getExpiryDate (String s1) {
		if (s1 == null) {
			return null;
		}
		Tokenizer tokenizer = parseKey (s1);
		if (tokenizer == null) {
			return null;
		}
		int i = -1;
		try {
				i = Integer.parseInt (tokenizer.getField (3));
				if (i == 0) {
					return getPerpetualDate();
				}
				GregorianCalendar gregoriancalendar = getBaseDate();
				// Field 5 of Calendar is the day of month, and add rolls into later months, so
				// "000031" gives the base date plus 31 days.
				gregoriancalendar.add (5, i);
				return gregoriancalendar.getTime();
		} catch (Exception exception) {
			return null;
		}

	}
}
