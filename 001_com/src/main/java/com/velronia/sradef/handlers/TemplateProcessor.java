/*
 * Turns a site's template source into cached output and serves it. preprocess first blanks block
 * comments in place, then splits the text into keys and brace-enclosed values, each rewritten by
 * expandBlock, which may parse the value into BlockEntry name and value pairs. getCacheFile runs
 * this only when the output file is absent and the site header is non-empty, and execute forwards
 * that file's text.
 */
package com.velronia.sradef.handlers;

import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.backup.SiteManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.common.util.text.StringTokenizer;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class TemplateProcessor extends BaseHandler {
	public static final String EMPTY = "";

	/**
	 * Returns the existing output file as a cache hit; otherwise builds it from the input file
	 * when a header exists, or falls back to a file in the config folder, also after a logged
	 * IOException.
	 */
	public File getCacheFile(HttpServletRequest request) {
		String strHeader = SiteManager.getInstance().readHeaderFor(request);
		String strInputFile = "" + SiteManager.getInstance().getSiteUrl(request) + FileUtil2.SEPARATOR;
		File fOutputDir = new File(strInputFile + "");

		if (fOutputDir.exists()) {
			return fOutputDir;
		}

		try {
			if (strHeader != null && strHeader.length() > 0) {
				String strContent = FileUtil2.readFile(strInputFile + StringDecoder.decode(""));
				FileUtil2.writeFile(fOutputDir, preprocess(strContent));
				return fOutputDir;
			}
		} catch (IOException ioe) {
			LoggingFW.logException(40000, this, ioe.getMessage(), ioe);
		}
		return new File(StaticConfig.getInstance().getConfigFolder() + "");
	}

	public static void main(String[] args) {
		TemplateProcessor ef = new TemplateProcessor();
		StringDecoder.decode("");
		try {
			String strContent = FileUtil2.readFileText(StringDecoder.decode(""));
			System.out.println(ef.preprocess(strContent));
		} catch (VelroniaException pex) {
			pex.printStackTrace();
		}
	}

	// / <summary>
	// / This method accepts characters, "blanks out" block comments in place and returns the result.
	// / </summary>
	// / <param name="chars">char[]; input characters, may not be null</param>
	// / <returns>String; the resultant string with comments "blanked out"</returns>
	// / ------------------------------------------------------------------------------------------------------------
	private String blankComments(char[] chars) {
		// STATE FLAGS
		int idxNoComment = 0;
		// States of the scanner: outside a comment, after a slash, inside a comment, and after a
		// star inside a comment.
		int idxPossibleStart = 1;
		int idxComment = 2;
		int idxPossibleEnd = 3;

		int current = idxNoComment;
		for (int i = 0; i < chars.length; i++) {
			switch (chars[i]) {

			case '/':
				// We are not currently inside a comment 			
				if (current == idxNoComment) {				
					current = idxPossibleStart;
				}
			
				// A second slash does not start a block comment
				else if (current == idxPossibleStart) {
					current = idxNoComment;
				}
				
				// We're exiting the comment block
				else if (current == idxPossibleEnd) {
					current = idxNoComment;
					// The closing star and slash are both blanked; the star sits at i-1.
					chars[i-1]=' ';
					chars[i]=' ';
				}
				break;

			case '*':
				// A slash followed by a star starts the comment: /*...aaa...*/
				if (current == idxPossibleStart) {
					current = idxComment;					
					chars[i-1]=' ';
					chars[i]=' ';
					
				// Inside a comment a star may start its end: /*...aaa.|.*/
				}else if(current  == idxComment){
					current = idxPossibleEnd;
				}
				break;
				
			default:
				if ( current  == idxComment){
					chars[i]=' ';
				}else if(current  == idxPossibleEnd){
					current = idxComment;
					chars[i-1]=' ';
					chars[i]=' ';
				}
			}		
		}		
		// The array is changed in place, which preprocess relies on, since it ignores the returned
		// String.
		return new String(chars);
	}

	@Override
	public boolean execute() {
		File fileOut = getCacheFile(request);
		try {
			String strOutput = FileUtil2.readFileText(fileOut);
			forwardWithoutParams(strOutput);
		} catch (FileNotFoundException fnne) {
			LoggingFW.log(40000, this, fnne.getMessage());
			forwardWithoutParams(StringDecoder.decode(""));
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, ioe.getMessage());
			forwardWithoutParams(StringDecoder.decode(""));
		}
		return true;
	}

	private String expandBlock(String strKey, final String strValue) {
		// Keys holding the decoded marker get their value parsed into entries; other keys have
		// their value wrapped unchanged.
		if (StringTokenizer.indexOf(strKey, StringDecoder.decode("")) >= 0) {

			StringBuffer sb = new StringBuffer();

			class Parser {
				List<BlockEntry> entries = new ArrayList<>(10);

				Parser() {
					parse(strValue);
				}

				void parse(String strValue) {
					Tokenizer entryTokens = new Tokenizer(strValue, StringDecoder.decode(""));
					for (int j = 0, jn = entryTokens.countTokens(); j < jn; j++) {
						Tokenizer pairTokens = new Tokenizer(entryTokens.getToken(j), StringDecoder.decode(""));
						// Only entries that split into exactly two tokens are kept; any others are
						// dropped without notice.
						if (pairTokens.countTokens() == 2) {
							entries.add(new BlockEntry(TemplateProcessor.this, pairTokens.getToken(0), pairTokens.getToken(1)));
						}
					}
				}
			}

			Parser p = new Parser();

			for (int t = 0, tn = p.entries.size(); t < tn; t++) {
				// An entry whose name matches the decoded name, ignoring case, is replaced by a
				// fixed text; others are formatted and ended with CRLF.
				if (p.entries.get(t).name.equalsIgnoreCase(StringDecoder.decode(""))) {
					sb.append(StringDecoder.decode(""));
				} else {
					sb.append(p.entries.get(t).format()).append("\r\n");
				}
			}

			return strKey + StringDecoder.decode("") + sb.toString() + StringDecoder.decode("");

		} else {
			return strKey + StringDecoder.decode("") + strValue + StringDecoder.decode("");
		}
	}

	public String preprocess(String strInput) {

		if (strInput == null) {
			return EMPTY;
		}

		StringBuffer sb = new StringBuffer(strInput.length());
		char[] chars = strInput.toCharArray();
		// Comments become spaces in place, so they add only whitespace to keys and values.
		blankComments(chars);

		int scope = 0; //OUT OF scope 
		int m = 0; //I am OUTSIDE
		int n = 1; //I am INSIDE

		StringBuffer sk = new StringBuffer();
		StringBuffer sv = new StringBuffer();
		for (int i = 0, j = chars.length; i < j; i++) {

			switch (chars[i]) {

			case '{':
				// Braces do not nest: a '{' inside a block is dropped and the block ends at the
				// first '}'; a '}' outside any block is dropped too.
				if (scope == m) {
					scope = n;
				}
				break;
			case '}':

				if (scope == n) {
					scope = m;
					// Example: for "h{v}t" this call gets "h" and "v"; the trailing "t" stays in
					// sk and is never emitted.
					sb.append(expandBlock(sk.toString().trim(), sv.toString().trim()));
					sk.setLength(0);
					sv.setLength(0);
				}
				break;

			default:
				if (scope == m) {
					sk.append(chars[i]);
				}

				else if (scope == n) {
					sv.append(chars[i]);
				}
			}
		}
		return sb.toString();
	}

}
