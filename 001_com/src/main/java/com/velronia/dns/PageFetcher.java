/*
 * Downloads text through the inherited ResourceReader connection and, for some paths, follows a
 * reference found in the reply to fetch one more page. fetch starts fetchContent at depth 1.
 * fetchContent picks a file name from the path's suffix or from the given default, connects,
 * reads, and scans the reply for up to three marker lines only when no suffix matched. A usable
 * line yields a new name, which buildPath fetches one level deeper and joins with the current file
 * name. Read failures come back as a decoded constant rather than as an exception.
 */
package com.velronia.dns;

import com.velronia.commons.util.FileUtil2;
import com.velronia.common.util.text.HeaderTokenizer;
import unnamed.StringDecoder;

import java.io.IOException;
import java.io.InputStream;

public final class PageFetcher extends ResourceReader {
	
	// Constants
	private static final String EMPTY_TEXT               = "";
	private static final String EMPTY_NAME               = "";
	private static final String EMPTY_PATH               = "";
	private static final String EMPTY_HOST               = "";
	private static final String EMPTY_PREFIX             = "";
	private static final String EMPTY_SUFFIX             = "";
	private static final String EMPTY_QUERY              = "";
	private static final String EMPTY_REPLY              = "";
	private static final String EMPTY_LINE               = "";
	private static final String EMPTY_MARKER             = "";
	private static final String EMPTY_VALUE              = "";
	
	/**
	 * Passed to setDefaultTimeout in the constructor, so it is in place before fetch or openStream
	 * connects.
	 */
	public static final int    DEFAULT_TIMEOUT        = 43;
	public static final String PUBLIC_CONST       = "";
	
	/**
	 * Fetches the page named by n one level deeper. It falls back to defaultValue, which is the
	 * reply already read, when nothing usable comes back; otherwise it joins host, n and the
	 * fetched text with decoded separators.
	 */
	private String buildPath(String path, String host, int recursion, String defaultValue, String n){
		
		// n is taken from a reply line, so its first and last characters are trimmed when they
		// match the marker before it is used as a file name.
		if (n.startsWith("")){
			n = n.substring(1);
		}
		
		if (n.endsWith("")){
			n = n.substring(0, n.length() - 1);
		}
		
		String content = fetchContent(path,  n, recursion+1);
		if (content == null || content.equals(StringDecoder.decode(""))){
			return defaultValue;
		}
		else{
			StringBuilder sb = new StringBuilder(StringDecoder.decode(""));
			sb.append(host).append(StringDecoder.decode("")).append(n).append(StringDecoder.decode("")).append(content);
			return sb.toString();
		}

	}
	
	public PageFetcher(){
		super.setDefaultTimeout(DEFAULT_TIMEOUT);
	}
	
	private String fetchContent(String path, String defaultName, int recursion){
		
		// Caps the chain of followed references. fetch starts at 1 and each buildPath adds 1, so
		// depths 1 to 5 are read and depth 6 returns a decoded constant.
		if (recursion > 5){
			return StringDecoder.decode("");
		}
		
		// The path is lower-cased so the suffix tests below ignore case; the lower-cased path is
		// also the one that gets read.
		path = path.toLowerCase();
		
		String returnValue, file = "";
		// Only set when no default name was given and no known suffix matched
		boolean doCheckingForPages = false;
		// With a default name the suffix table is skipped and doCheckingForPages stays false, so
		// no references are followed.
		if (defaultName == null || defaultName.trim().length() == 0){
			if (path.endsWith(StringDecoder.decode(""))){
				file = StringDecoder.decode("");
			}
			else if (path.endsWith(StringDecoder.decode(""))){
				file = "";
			}
			else if (path.endsWith(StringDecoder.decode(""))){
				file = "";
			}
			else if (path.endsWith(StringDecoder.decode(""))){
				file = "";
			}
			else if (path.endsWith(StringDecoder.decode(""))){
				file = "";
			}
			else if (path.endsWith(StringDecoder.decode(""))){
				file = StringDecoder.decode("");
			}
			else if (path.endsWith(StringDecoder.decode(""))){
				file = StringDecoder.decode("");
			}
			else if (path.endsWith(StringDecoder.decode(""))){
				file = StringDecoder.decode("");
			}
			else if (path.endsWith(StringDecoder.decode(""))){
				file = StringDecoder.decode("");
			}
			else if (path.endsWith(StringDecoder.decode(""))){
				file = "";
			}
			else if (path.endsWith(StringDecoder.decode(""))){
				file = StringDecoder.decode("");
			}
			else if (path.endsWith(StringDecoder.decode(""))){
				file = StringDecoder.decode("");
			}
			else if (path.endsWith(StringDecoder.decode(""))){
				file = "";
			}
			else if (path.endsWith(StringDecoder.decode(""))){
				file = "";
			}
			else if (path.endsWith(StringDecoder.decode(""))){
				file = "";
			}
			else if (path.endsWith(StringDecoder.decode(""))){
				file = "";
			}
			else if (path.endsWith(StringDecoder.decode(""))){
				file = "";
			}
			else if (path.endsWith(StringDecoder.decode(""))){
				file = "";
			}
			else if (path.endsWith(StringDecoder.decode(""))){
				file = "";
			}
			else if (path.endsWith(StringDecoder.decode(""))){
				file = StringDecoder.decode("");
			}
			else if (path.endsWith(StringDecoder.decode(""))){
				file = StringDecoder.decode("");
			}
			else if (FileUtil2.check(path, true)){
				file = StringDecoder.decode("");
			}
			else{
				doCheckingForPages = true;
				file = StringDecoder.decode("");
				file = StringDecoder.decode("");
			}
		}
		else{
			file = defaultName;
		}

		
		try{
			// connect receives the chosen file name; the three branches then decide whether the
			// path is read as is, with a decoded prefix, or with a decoded suffix.
			super.connect(file);
			if (file.equalsIgnoreCase(StringDecoder.decode(""))) {
			    returnValue      = readText(StringDecoder.decode("") + path);
			} else if (file.equals("")) {
			    returnValue      = readText(path + StringDecoder.decode(""));
			} else {
			    returnValue      = readText(path);
			}

			if (doCheckingForPages){
				String t;
				
				t = HeaderTokenizer.findLine(returnValue, StringDecoder.decode(""));
				if (t != null && t.length() > 0){
					// The fixed offsets 16 and then 14 skip the line's leading text. A line
					// shorter than 16 characters throws StringIndexOutOfBoundsException, which is
					// not an IOException and so leaves this method.
					String p = t.substring(16);
					if (p != null && p.length() > 0){
						p = p.substring(14);
						// A reference that names the file just read is ignored, so a page does not
						// fetch itself again at each level.
						if (!p.equals(StringDecoder.decode("")) && !p.equalsIgnoreCase(file)){
							return buildPath(path, file, recursion, returnValue, p);
						}
					}
				}
				
				t = HeaderTokenizer.findLine(returnValue, StringDecoder.decode(""));
				if (t != null && t.length() > 0){
					t = t.substring(14);
					if (t.equals(StringDecoder.decode(""))){
						// don't do anything
					}
					else if (t.equalsIgnoreCase(file)){
						// don't do anything
					}
					else{
						return buildPath(path, file, recursion, returnValue, t);
					}
				}
				
				t = HeaderTokenizer.findLine(returnValue, StringDecoder.decode(""));
				// The third marker drops seven characters and trims the rest; an empty or
				// self-referencing result returns the current text unchanged.
				if (t == null || t.length() <= 0 || (t = t.substring(7).trim()).equals(StringDecoder.decode("")) || t.equalsIgnoreCase(file)){
					return returnValue;
				}
				return buildPath(path, file, recursion, returnValue, t);
			}
			
			return returnValue;
		}
		catch(IOException e){
		   // An I/O failure in either connect or read yields a decoded constant here, which is why
		   // fetch declares no IOException.
		   return StringDecoder.decode("");
		}
		
	}
  
	public String readText(String url) throws IOException{
		return query(false, url);
	}
	
	public String fetch(String path, String defaultName){
		return fetchContent(path, defaultName, 1);
	}

	public InputStream openStream(String resource) throws IOException{
		return getInputStream(false, resource);
	}
}
