/*
 * Holds the state of one MIME part: source, path, parsed headers, certificates, retry count,
 * status and error. setSource drops the cached headers and calls parseHeaders, which parses the
 * stream opened from the source with MimeParser and fills the content type, length and disposition
 * through getHeader. getFileName prefers the filename parameter of Content-Disposition and falls
 * back to the last path segment. parseStatus reads a three-digit code from a status string. isOk
 * holds until an error is stored.
 */
package com.velronia.util;

import com.velronia.logging.Logger2;
import com.velronia.net.http.Header2;
import com.velronia.net.http.MimeParseException;
import com.velronia.net.http.MimeParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ParseException;
import javax.security.cert.X509Certificate;

public class MimePart {
	private int retryCount = 0;
	private int statusCode;
	private String source;
	private String path;
	private boolean attachment;
	private String contentDisposition;
	private boolean flagged;
	private String name;
	/**
	 * Starts empty so addWarning needs no null check. getWarnings returns this same list.
	 */
	private List<String> warnings = new ArrayList<>();
	private boolean signed;
	private String error;
	private String contentType;

	/**
	 * Stays null until a parse succeeds, and setSource clears it so that a new source is parsed
	 * again.
	 */
	private Header2[] parts = null;

	public MimePart() {
		statusCode = 0;
	}

	private boolean hasContent;
	private List<X509Certificate> certificates;
	private String contentLength;
	private String subject;

	public List<X509Certificate> getCertificates() {
		return certificates;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public String getSubject() {
		return subject;
	}

	/**
	 * A missing content type counts as text. Otherwise a substring match decides, so "text/plain;
	 * charset=UTF-8" still matches.
	 */
	public boolean isTextBody() {
		if (contentType == null)
			return true;
		if (contentType.indexOf("text/html") >= 0 || contentType.indexOf("text/plain") >= 0
				|| contentType.indexOf(unnamed.D.k("")) >= 0)
			return true;
		else
			return false;
	}

	public List<String> getWarnings() {
		return warnings;
	}

	public boolean isFlagged() {
		return flagged;
	}

	/**
	 * <pre>
	 * Content-Disposition: attachment; filename=x.txt
	 * </pre>
	 */
	public void parseHeaders() {
		try {
			// A parse or I/O failure is logged and leaves the three header fields from any earlier
			// parse unchanged.
			if (parts == null) {
				parts = MimeParser.parse(FileUtils.openStream(source));
			}
			contentType = getHeader("Content-Type");
			contentLength = getHeader("Content-Length");
			contentDisposition = getHeader("Content-Disposition");
		} catch (MimeParseException mpe) {
			Logger2.log(40000, this, unnamed.D.k("") + mpe.getMessage());
		} catch (IOException ioe) {
			Logger2.log(40000, this, unnamed.D.k("") + ioe.getMessage());
		}
	}

	public String getFileName() {
		int p = 0;
		if (contentDisposition != null) {
			// Lower-casing lets "Filename" and "FILENAME" match too.
			if (contentDisposition.toLowerCase().indexOf("filename") >= 0) {
				try {
					// First tries JavaMail's strict parser. A missing or empty parameter, or a
					// ParseException, falls through to the manual scan below.
					ContentDisposition cd = new ContentDisposition(contentDisposition);
					String name = cd.getParameter("filename");
					if (name != null && !name.isEmpty())
						return name;
				} catch (javax.mail.internet.ParseException mpe) {
					Logger2.log(10000, this, unnamed.D.k("") + mpe.getMessage());
				}
				p = contentDisposition.toLowerCase().indexOf("filename");

				// Takes everything after the first '=' following "filename" and strips the quotes,
				// so attachment; filename="a b.txt" gives a b.txt.
				if ((p = contentDisposition.indexOf('=', p)) >= 0)
					return stripQuotes(contentDisposition.substring(p + 1));
			}
		}
		// With no usable disposition, the name is the last path segment. With no path, the result
		// is an empty string.
		if (path != null) {
			String parts[] = FileUtils.splitPath(path);
			return parts[parts.length - 1];
		} else
			return "";
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getName() {
		return name;
	}

	public boolean isOk() {
		return error == null;
	}

	public String getContentLength() {
		return contentLength;
	}

	public void setCertificates(List<X509Certificate> certificates) {
		this.certificates = certificates;
	}

	public void setHasContent(boolean hasContent) {
		this.hasContent = hasContent;
	}

	public String getError() {
		return error;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isAttachment() {
		return attachment;
	}

	public void setSource(String source) {
		this.source = source;
		// Clearing parts first forces parseHeaders to read the new source instead of reusing the
		// old headers.
		parts = null;
		parseHeaders();
	}

	public String getHeader(String name) {
		// Returns null if there is no source or no parsed headers. The first header whose name
		// matches case-insensitively wins.
		if (source == null)
			return null;
		if (parts == null)
			return null;
		for (Header2 header : parts)
			if (header.getName().equalsIgnoreCase(name))
				return header.getValue();

		return null;
	}

	public String getIssuerName() {
		if (certificates == null)
			return "";
		// Only the first certificate is used. A null or empty list gives an empty string.
		if (certificates.size() > 0) {
			return certificates.get(0).getIssuerDN().getName();
		}
		return "";
	}

	String stripQuotes(String s) {
		if (s == null)
			return "";
		s = s.trim();
		StringBuffer sb = new StringBuffer();
		// Quote characters are dropped, and the second quote ends the result. For 'x.txt' ; y the
		// result is x.txt, and for ab"c" it is abc. With no closing quote, the rest of the string
		// is kept.
		int state = 0; // 0=OK; 1=closing quote expected;
		for (char c : s.toCharArray()) {

			if (('\'' == c) || ('\"' == c)) {
				if (state == 0)
					state = 1;
				else if (state == 1)
					return sb.toString();
				continue;
			} else {
				sb.append(c);
			}

		}
		return sb.toString();
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void incrementRetry() {
		retryCount++;
	}

	public String getSizeText() {
		long size = FileUtils.parseSize(contentLength, 0);
		// parseSize gets 0 as its default. A size of 0 yields an empty string instead of a zero
		// size text.
		if (size == 0)
			return "";
		return FileUtils.formatSize(size) + unnamed.D.k("") + FileUtils.sizeUnit(size) + unnamed.D.k("");
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public void setContentDisposition(String contentDisposition) {
		this.contentDisposition = contentDisposition;
	}

	public void setRetryCount(int retry) {
		this.retryCount = retry;
	}

	public boolean getHasContent() {
		return hasContent;
	}

	public void setContentLength(String contentLength) {
		this.contentLength = contentLength;
	}

	public String getSource() {
		return source;
	}

	public String getContentType() {
		return this.contentType;
	}

	public String getContentDisposition() {
		return this.contentDisposition;
	}

	public void setAttachment(boolean leaf) {
		this.attachment = leaf;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void addWarning(String warning) {
		warnings.add(warning);
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void parseStatus(String status) {
		// A null status, or one shorter than the prefix, records an error but leaves statusCode as
		// it was.
		if (status == null || status.length() < unnamed.D.k("").length()) {
			error = unnamed.D.k("") + status;
		} else {
			int p = unnamed.D.k("").length();
			try {
				// The three characters right after the prefix are the code. A status too short for
				// them throws StringIndexOutOfBoundsException, which is caught below.
				statusCode = Integer.parseInt(status.substring(p, p + 3));
			} catch (Exception ex) {
				error = unnamed.D.k("") + ex.getMessage();
				// Any parse failure stores the message and marks the code as -1.
				statusCode = -1;
			}
		}
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public boolean isSigned() {
		return signed;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public String getPath() {
		return path;
	}
}
