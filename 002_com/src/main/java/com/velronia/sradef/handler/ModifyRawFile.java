/*
 * Lets a user view and overwrite a file on the server once AccessControl approves the requested
 * path. handle resolves the path by type, then either reads the file, swaps each regex match for a
 * numbered token and renders it in a JSP, or takes submitted content, puts the original matches
 * back from a session map and writes it to disk. Viewing must come first in the same session,
 * because replaceMatchesWithTokens stores the map that restoreTokens needs. A config-file side
 * path can instead echo selected lines back to the page.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.AccessControl;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

/**
 * <p>Allows editing of raw files.</p>
 */

public class ModifyRawFile extends RequestHelper {
	
	/*
	 * Returns false if lines were collected from the config file and stored as a request
	 * attribute, true otherwise.
	 */
	private boolean readConfigFileLines(String webRoot, String tokenPatternToExclude) {

		// The config file path is the config folder plus webRoot plus a fixed suffix; a missing
		// file returns true, meaning nothing was collected.
		String webXmlFileName = StaticConfig.getInstance().getConfigFolder() + webRoot + StringDecoder.decode("");
		
		File f = new File(webXmlFileName);
		if (!f.exists())
			return true;

		try {
			//
			// 1. Read file
			//
			String m = FileUtil2.readFileToString(f);
			
			//
			// 2. Read line by line
			//
			LineNumberReader r = new  LineNumberReader(
										new StringReader(m));
			StringBuffer sb = new StringBuffer(1042);	// Don't know how many lines we will get
			String s; Tokenizer st;
			while ((s = r.readLine()) != null) {
				// Lines that split into fewer than two tokens have no value and are skipped; the
				// second token is the value kept.
				if ((st = new Tokenizer(s, StringDecoder.decode(""))).countTokens() < 2)
					continue;
				
				// Skip lines whose first token matches the pattern
				if (RegexUtils.containsMatch(tokenPatternToExclude, st.getToken(0)))
					continue;
				
				sb.append(StringDecoder.decode("") + FileUtil2.unescapeHtml(st.getToken(1)) + StringDecoder.decode(""));
			}
			
			//
			// 3. Just send this back
			//
			if (sb.length() > 0) {
				// Only a non-empty collection is stored and reported with false; an empty result
				// or a read error both return true, so the caller goes on to its normal path.
				request.setAttribute("",
						StringDecoder.decode("") + sb.toString() + StringDecoder.decode(""));
				return false;
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return true;
		}
		return true;
	}

	@Override
	public boolean handle() {

		String webRoot = request.getParameter(StringDecoder.decode(""));
		
		// Check that access to the requested file is allowed
		if (!AccessControl.getInstance().isAllowed(webRoot)) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			LoggingFW.log(40000, this, StringDecoder.decode("") +
							ClientAddressResolver.getClientIp(request) +
							StringDecoder.decode("") +
							SiteManager.getInstance().getSiteName(request) +
							StringDecoder.decode("") +
							webRoot
							);
			return true;
		}

		String fileType = request.getParameter("");
		
		if (webRoot == null || fileType == null || webRoot.trim().length() == 0 || fileType.trim().length() == 0) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}

		String fileName;
		String saveContent = request.getParameter(StringDecoder.decode(""));

		// resolveFilePath returns null for an unknown type, a path outside the web root or a file
		// that does not exist; all three end in the same error.
		if ((fileName = resolveFilePath(webRoot, fileType)) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}

		if (saveContent != null) {
			try {
			// Submitted content still holds the tokens shown by the view step; they are swapped
			// back first, and a failure stops the request without writing.
			saveContent = restoreTokens(saveContent);
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, e.getMessage() + StringDecoder.decode("") + fileName + StringDecoder.decode("") + ClientAddressResolver.getClientIp(request) + StringDecoder.decode("") + SiteManager.getInstance().getSiteName(request));
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return true;
			}
		}

		// When content was submitted and readConfigFileLines collected lines, the content is sent
		// back to the JSP and the file is not written.
		if (saveContent != null && !readConfigFileLines(webRoot, saveContent)) {
			request.setAttribute(StringDecoder.decode(""), saveContent);
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}

		
		if (saveContent == null) {
			String content;
			if ((content = readFileContent(fileName)) == null) {
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return true;
			}
			// Tokens are substituted before unescaping, so the matched text is hidden from the
			// editor while the map for restoring it sits in the session.
			content = replaceMatchesWithTokens(content);
			
			String content2 = FileUtil2.unescapeHtml(content);
			
			request.setAttribute(StringDecoder.decode(""), content2);
			dispatchToJsp(StringDecoder.decode(""));
		}
		else {
			FileUtil2.writeText(new File(fileName), saveContent);
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		return true;
	}
	
	private String formatTokenKey(int tokenNumber) {
		// The number is left-padded to five digits, e.g. 7 becomes 00007, between a fixed prefix
		// and suffix.
		return StringDecoder.decode("") + FileUtil2.padLeft(String.valueOf(tokenNumber), 5, '0') + StringDecoder.decode("");
	}
	
	private String readFileContent(String fileName) {
		String contents = null;
		try {
			contents = FileUtil2.readFile(fileName);
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		return contents;
	}

	/**
	 * @throws VelroniaException if content has a token pattern or no tokens are stored in the session.
	 */
	private String restoreTokens(String content) throws VelroniaException {
		String pattern = StringDecoder.decode("");
		List l = new ArrayList();
		// Any match of this pattern in the submitted content aborts with an exception carrying the
		// content.
		int cnt = RegexUtils.findAll(content, pattern, l);

		if (cnt > 0)
			throw new VelroniaException(StringDecoder.decode("") + content);

		// The map comes from the last view in this session; without one there is nothing to
		// restore and an exception is thrown.
		Hashtable h = (Hashtable)  request.getSession().getAttribute(StringDecoder.decode(""));

		if (h == null)
			throw new VelroniaException(StringDecoder.decode(""));

		for (Enumeration e = h.keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			content = FileUtil2.replace(content, key, (String) h.get(key));
		}
		
		return content;
	}

	private String replaceMatchesWithTokens(String content) {
		String pattern = StringDecoder.decode("");
		List l = new ArrayList();
		int cnt = RegexUtils.findAll(content, pattern, l);
		
		// Replace tokens
		Hashtable h = new Hashtable();
		int i = cnt - 1;
		// Matches are replaced from last to first so earlier matches keep valid offsets; e.g. with
		// matches at 10 and 40, replacing the one at 40 first leaves offset 10 untouched.
		for (i = cnt - 1; i >= 0; i--) {
			String tokenKey = formatTokenKey(i);
			String tokenValue = ((RegexMatch) l.get(i)).getMatchedText();
			h.put(tokenKey, tokenValue);
			int start = ((RegexMatch) l.get(i)).getStart();
			int end = ((RegexMatch) l.get(i)).getEnd();
			content = FileUtil2.replaceRange(content, start, end, tokenKey);
		}
		// The map replaces any earlier one in the session, so only the latest view's tokens can be
		// restored.
		request.getSession().setAttribute(StringDecoder.decode(""), h);
		return content;
	}
	
	private String resolveFilePath(String webRoot, String type) {
		File f; String fileName;

		//
		// The first two types use the path as given, the third resolves it under the web root directory
		//
		if (type.equals(StringDecoder.decode("")) || type.equals(StringDecoder.decode(""))) {
			f = new File(webRoot);
			fileName = f.getAbsolutePath();
		} 
		else if (type.equals(StringDecoder.decode(""))) {
			// In host-based mode, a non-default site's context path is appended to the web root
			// before the requested path.
			fileName = StaticConfig.getInstance().getWebRootDir(true) + StringDecoder.decode("");
			if (StaticConfig.getInstance().isHostBased() &&
				!SiteManager.getInstance().isDefaultSite2(request))
				fileName += SiteManager.getInstance().getContextPath(request);
			f = new File(fileName + webRoot);
			fileName = f.getAbsolutePath();
			// Containment is checked against the web root itself, not the site subfolder.
			if (!isInsideFolder(new File(StaticConfig.getInstance().getWebRootDir(true)), f))
				return null;
		} else {
			return null;
		}

		if (f.exists())
			return fileName;
		return null;
	}

	private static boolean isInsideFolder(File folder, File f) {
		try {
			String base = folder.getCanonicalPath();
			String path = f.getCanonicalPath();
			// Canonical paths resolve .. and links; the trailing separator stops a sibling like
			// /srv/web2 from passing as inside /srv/web.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
}
