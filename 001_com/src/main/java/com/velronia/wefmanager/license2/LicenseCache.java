package com.velronia.wefmanager.license2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.html.HtmlRewriter;
import com.velronia.sradef.config.Settings;
import com.velronia.wefmanager.branding.BrandSettings;
import com.velronia.wefmanager.branding.LicenseLimits;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import unnamed.StringDecoder;

public class LicenseCache {
	private String content = null;
	private String lowerContent = null;
	private static LicenseCache instance = null;
	private static final String keyMarker = StringDecoder.decode("").toLowerCase();
	private String message;

	private LicenseCache() {
		message = null;
		StringBuffer sb = new StringBuffer(512);
		load(sb);
		if (sb.length() > 0) {
			message = sb.toString();
		} else {
			message = null;
		}
	}

	/**
	 * Returns the content after the key marker, or "" when there is none.
	 */
	public String getValueAfterMarker() {
		if (content == null || content.length() == 0) {
			return "";
		}

		int i = lowerContent.indexOf(keyMarker);
		if (i >= 0) {
			return content.substring(i + keyMarker.length());
		} else {
			return "";
		}
	}

	public boolean isReady() {
		if (LicenseLimits.getInstance().getLevel() < 3) {
			return false;
		}

		if (content == null || content.length() <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Does not contact the web server. Reads a locally saved file and wraps its contents.
	 * @return the wrapped content, or "" if the file is missing or unreadable
	 */
	public String readStoredCopy() {
		File f = new File(BrandSettings.getInstance().getDataDir().getAbsolutePath() + FileUtil2.SEPARATOR + StringDecoder.decode(""), 
				StringDecoder.decode(""));
		if (!f.exists()) {
			return "";
		}

		String s;
		try {
			s = FileUtil2.readFile(f);
			s = StringDecoder.decode("") + s + StringDecoder.decode("");
			return s;
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Checks that the text contains all required keys and logs each missing one.
	 */
	private boolean hasRequiredKeys(String txt) {
		boolean hasKeys = true;

		txt = txt.toLowerCase();
		int i = txt.indexOf(StringDecoder.decode(""));
		if (i == -1) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			hasKeys = false;
		}
		i = txt.indexOf(StringDecoder.decode(""));
		if (i == -1) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			hasKeys = false;
		}
		i = txt.indexOf(StringDecoder.decode(""));
		if (i == -1) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			hasKeys = false;
		}
		i = txt.indexOf(LicenseCache.keyMarker);
		if (i == -1) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			hasKeys = false;
		}
		return hasKeys;
	}

	public String extractBetween() {
		if (content == null || content.length() == 0) {
			return "";
		}

		int start = lowerContent.indexOf(StringDecoder.decode(""));
		if (start == -1) {
			start = lowerContent.indexOf(StringDecoder.decode(""));
		}
		if (start == -1) {
			start = lowerContent.indexOf(StringDecoder.decode(""));
		}
		if (start == -1) {
			start = lowerContent.indexOf(StringDecoder.decode(""));
		}
		int end = lowerContent.indexOf(LicenseCache.keyMarker);
		if (start >= 0 && end > start + StringDecoder.decode("").length()) {
			return content.substring(start + 5, end);
		} else {
			LoggingFW.log(30000, this, StringDecoder.decode("") + start + StringDecoder.decode("") + end);
		}

		return "";
	}

	public String extractSection() {
		if (content == null || content.length() == 0) {
			return "";
		}

		int start = lowerContent.indexOf(StringDecoder.decode(""));
		int end = lowerContent.indexOf(StringDecoder.decode(""));
		if (end == -1) {
			end = lowerContent.indexOf(StringDecoder.decode(""));
		}
		if (end == -1) {
			end = lowerContent.indexOf(StringDecoder.decode(""));
		}
		if (end == -1) {
			end = lowerContent.indexOf(StringDecoder.decode(""));
		}
		if (start >= 0 && end > start) {
			return content.substring(start, end);
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}

		return "";
	}

	public static LicenseCache getInstance() {
		if (instance == null) {
			instance = new LicenseCache();
		}
		return instance;
	}

	public void refresh() {
		// Delete the old data
		File f = getCacheFile(); 
		f.delete();

		// Reload the content
		content = null;
		lowerContent = null;
		StringBuffer sb = new StringBuffer();
		load(sb);
		if (sb.length() > 0) {
			message = sb.toString();
		} else {
			message = null;
		}
	}

	public String getPrefix() {
		if (content == null || content.length() == 0) {
			return "";
		}

		int start = lowerContent.indexOf(StringDecoder.decode(""));
		if (start > 0) {
			return content.substring(0, start);
		} else {
			return "";
		}
	}

	/**
	 * Loads the cached content, downloading it first when the cache file is
	 * missing or stale.
	 * @param sb receives an error message, if any
	 */
	private void load(StringBuffer sb) {
		if (LicenseLimits.getInstance().getLevel() < 2) {
			return;
		}

		String url = BrandSettings.getInstance().getCustomTemplateUrl();
		if (url.trim().length() == 0) {
			return;
		}
		
		File f = getCacheFile();

		boolean ageExpired = false;
		if (Settings.getInstance().getBoolean("")) {
			// It's turned on but may have expired
			if (f.exists() && f.lastModified() < System.currentTimeMillis() - 60 * 60 * 24 * 1000) {
				ageExpired = true;
			}
		}

		if (!f.exists() || ageExpired) {
			if (url.length() > 0) {
				download(url, sb);
			}
		}

		if (f.exists()) {
			try {
				content = FileUtil2.readFile(getCacheFile());
				lowerContent = content.toLowerCase();
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
		}
	}
	
	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Downloads the page, checks its keys unless the suffix was present,
	 * rewrites its links and stores it in the cache file.
	 * @param s url of the page
	 * @param msg To hold error message, if any
	 * @return true if the file was successfully downloaded and set in the
	 * cache.
	 */
	private boolean download(String s, StringBuffer msg) {
		boolean popup = true;
		if (s.endsWith(StringDecoder.decode(""))) {
			popup = false;
			s = s.substring(0, s.length() - StringDecoder.decode("").length());
		}

		try {
			URL u = new URL(s);

			String txt = FileUtil2.readUrl(s);
			if (txt == null || txt.length() == 0) {
				if (msg != null) {
					msg.append(StringDecoder.decode("") + s + StringDecoder.decode(""));
				}
				return false;
			}			

			if (popup) {
				// Make sure it contains required tags
				if (!hasRequiredKeys(txt)) {
					if (msg != null) {
						msg.append(StringDecoder.decode(""));
					}
					return false;
				}
			}
			txt = new HtmlRewriter().rewriteAllLinks(u, s, txt);

			FileUtil2.writeFile(getCacheFile(), txt);
			return true;
		} catch (VelroniaException pe) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + s + StringDecoder.decode("") + pe.getMessage());
			if (msg != null) {
				msg.append(StringDecoder.decode("") + s + StringDecoder.decode(""));
			}
		} catch (MalformedURLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + s);
			if (msg != null) {
				msg.append(StringDecoder.decode("") + s + StringDecoder.decode("") + e); 
			}
		}
		return false;
	}

	private File getCacheFile() {	
		return new File(BrandSettings.getInstance().getDataDir(), StringDecoder.decode(""));
	}
}
