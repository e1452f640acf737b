package com.velronia.commons.net.html;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.MatchRange;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import unnamed.StringDecoder;

public class HtmlLinkRewriter {
	public static String logSource = "";

	public String extractTags(String source) {
		StringBuffer b = new StringBuffer(source.length());

		boolean inTag = false;

		for (int i = 0; i < source.length(); i++) {
			char xx = source.charAt(i);

			switch (xx) {

			case '<':
				if (!inTag) {
					inTag = true;
					b.append(xx);
				} else
					b.append(' ');
				break;

			case '>':
				if (inTag) {
					inTag = false;
					b.append(xx);
				} else
					b.append(' ');
				break;

			case '\r':
			case '\n':
				// Line breaks are always kept
				b.append(xx);
				break;

			default:
				if (inTag) {
					b.append(xx);
				} else	// We are not inside a tag & the character is not special. We can now safely ignore this character
					b.append(' ');
				break;
			}
		}

		return b.toString();
	}

	/**
	 * 
	 * @param base
	 *            - Used to resolve relative links found in the document.
	 * @param attachmentCache
	 *            - Not used.
	 * @param source
	 *            - The source HTML document
	 * @return the document with its links resolved against {@code base}
	 */
	public String rewriteLinks(URL base, String attachmentCache, String source) {
		source = rewriteAttributes(StringDecoder.decode(""), base, source);

		source = rewriteAttributes(StringDecoder.decode(""), base, source);
		source = rewriteAttributes(StringDecoder.decode(""), base, source);

		return rewriteAttributes(StringDecoder.decode(""), base, source);
	}

	private MatchRange parseAttribute(String attr, String out, int idx, StringBuffer value) {
		int NT = 1, EQ = 2, IN = 3, st = NT;
		MatchRange matchRange = new MatchRange();

		for (int i = idx + attr.length(); i < out.length(); i++) {
			char ch = out.charAt(i);

			switch (ch) {
			case '\n':
			case '\r':
			case ' ':
				if (st == IN) {
					value.append(ch);
				}
				break;

			case '"':
			case '\'':
				if (st == EQ) {
					st = IN;
					matchRange.setStart(i + 1);
				} else if (st == IN) {
					matchRange.setEnd(i);
					return matchRange;
				}
				break;

			case '=':
				if (st == NT) {
					st = EQ;
				} else if (st == IN)
					value.append(ch);
				break;

			case '>':
				if (st == EQ || st == IN) {
					matchRange.setEnd(i);
					return matchRange;
				}
				break;

			default:
				if (st == IN || st == EQ) {
					if (st == EQ && value.length() == 0)
						matchRange.setStart(i);
					value.append(ch);
				}
				break;
			}
		}
		return matchRange;
	}

	private String resolveUrl(URL base, String r1) {
		try {
			new URL(r1); // This will throw an exception if the URL does not have enough meaning to be a stand-alone URL

			return r1;
		} catch (MalformedURLException me) {
		}
		try {
			URI x1 = base.toURI();
			URI x2 = x1.resolve(r1);
			return x2.toString();

		} catch (Exception e1) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + r1 + StringDecoder.decode("") + e1.getMessage());
		}
		return r1;
	}

	private String rewriteAttributes(String attr, URL base, String source) {
		int idx = 0;
		StringBuffer b = new StringBuffer(source.length() + 1000);

		String out = source.toLowerCase();

		while (true) {
			int pos;
			if ((pos = out.indexOf(attr, idx)) == -1) { // No more occurrences of the attribute found
				b.append(source.substring(idx));
				break;
			} else { // Attribute found.
				b.append(source.substring(idx, pos)); // Keep the text that occurs up to but not including the occurrence of the attribute

				// Parse the next VALUE of the attribute
				StringBuffer linkValue = new StringBuffer(512);
				MatchRange matchRange = parseAttribute(attr, out, pos, linkValue);

				if (matchRange.hasMatch()) {
					String linkValStr = source.substring(matchRange.getStart(), matchRange.getEnd()); // Link value taken from the source string
					String modifiedLinkValStr = resolveUrl(base, linkValStr);
					b.append(source.subSequence(pos, matchRange.getStart()));
					b.append(modifiedLinkValStr);

					idx = matchRange.getEnd(); // Continue right after the link value
				} else {
					b.append(source.substring(pos));
					try {
						File f = File.createTempFile(StringDecoder.decode(""), StringDecoder.decode(""));
						FileUtils.writeText(f, out.substring(0, pos));
						LoggingFW.log(40000, this, StringDecoder.decode("") + attr + StringDecoder.decode("") + pos + StringDecoder.decode("") + f);
						f.deleteOnExit();
					} catch (IOException e) {
						LoggingFW.log(40000, this, e.getMessage(), e);
					}
					break;
				}
			}
		}
		return b.toString();
	}

	public String stripHtml(String b) {
		StringBuffer newText = new StringBuffer(b.length());
		b = FileUtils.removeAll(b, StringDecoder.decode(""), true);
		b = FileUtils.removeAll(b, StringDecoder.decode(""), true);
		b = FileUtils.removeAll(b, StringDecoder.decode(""), true);

		char[] chars = b.toCharArray();
		int IN = 1, OUT = 0, state = -1;

		for (int i = 0; i < chars.length; i++) {
			switch (chars[i]) {

			case '<':
				state = OUT;
				newText.append(StringDecoder.decode(""));
				break;

			case '>':
				state = IN;
				newText.append(StringDecoder.decode(""));
				break;

			default:
				if (state == IN)
					newText.append(chars[i]);
				else
					newText.append(StringDecoder.decode(""));
			}
		}

		String s = newText.toString();

		String converted = FileUtils.normalizeText(s, false);
		if (s.length() != converted.length())
			LoggingFW.log(40000, logSource, StringDecoder.decode(""), new Throwable());
		return converted;
	}
}
