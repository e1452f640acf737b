/*
 * Turns multi-line filter text into a regex-based FileNameFilter. joinWithSlash always runs first,
 * then fileType 1 or 2 selects another joining pass. Each resulting line either turns a filter
 * switch on, becomes an exclude pattern when it starts with the exclusion marker, or becomes an
 * include pattern. When no include line is found a default include pattern is added.
 */
package com.velronia.commons.util;

import unnamed.StringDecoder;

/**
 * Parses line-based filter definitions into a {@link FileNameFilter}.
 */
public class LdapSettings {

	public FileNameFilter createFilter(String data, int fileType) {
		
		// This pass runs for every file type before the type-specific pass.
		data = joinWithSlash( data );
		if (fileType == 1) {
			data = joinLines( data );
		} else if (fileType == 2) {
			data = joinContinuations( data);
		}
		
		FileNameFilter ff = new FileNameFilter();
		ff.setUseRegex(true);
		ff.setFileType( fileType );
		
		// Types 1 and 3 accept every directory; createDefaultFilter uses type 3.
		if (fileType == 1 || fileType == 3) {
			ff.setAcceptAllDirectories(true);
		}
		
		Tokenizer cp = new Tokenizer(data, 
				 
						StringDecoder.decode("")
								);
		// Only include patterns are counted; switches and exclusions leave count at zero.
		int count = 0;
		for (int i = 0; i < cp.size(); i++) {
			String line = cp.token(i).trim();
			
			
			if (line.equalsIgnoreCase(
					StringDecoder.decode("")) ) {
				ff.setSkipHidden(true);
			} else if ( 
					line.equalsIgnoreCase( 
							StringDecoder.decode("") )) {
				ff.setCheckAccessRights(true);
			} else
			if (line.startsWith(
					StringDecoder.decode("")))  {
				// The marker character is dropped, and START anchoring adds a prefix unless the
				// line already begins with one of the four accepted prefixes.
				line = applyPrefix( line.substring(1), LineMode.START);
				String temp = ff.wildcardToRegex(line);
				ff.addExcludePattern( temp );
			} else {
				String pattern = ff.wildcardToRegex( line);
				count ++;
				ff.addIncludePattern( pattern ); 
			}
		}
		// The fallback include keeps a filter made only of switches and exclusions from rejecting
		// everything.
		if (count == 0) {
			ff.addIncludePattern(ff.wildcardToRegex(
			StringDecoder.decode("")));
		}
		return ff;
	}

	private String joinContinuations( String data ) {
		if (data == null) {
			return "";
		}
		
		StringBuffer sb = new StringBuffer( data.length());
		Tokenizer cp = new Tokenizer(data, 
				 
						StringDecoder.decode("") );

		for (int i = 0; i < cp.size(); i++) {

			String line = cp.token(i).trim();

			if ( line.endsWith( 
					"" ) ) {
				// The separator goes only between parts, never before the first one.
				if (sb.length() > 0) {
					sb.append( 
							StringDecoder.decode("")
							);
				}
				sb.append( applyPrefix( line.substring(0,
						line.length()-1), LineMode.END));
			}
		}
		
		return sb.toString();
	}
	private String joinWithSlash(String data) {
		
		Tokenizer cp = new Tokenizer(data, 
				 StringDecoder.decode("") );

		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < cp.size(); i++) {

			String line = cp.token(i).trim();
			if ( line.endsWith( 
					StringDecoder.decode("") )) {
				
				// A line ending with the marker has that last character replaced by '/'.
				sb.append( line.substring(0, line.length()-1) )
				  .append('/');
			} else {
				sb.append( line );
				
			}
			// The delimiter goes between lines but not after the last one, so the number of lines
			// stays the same.
			if (i < cp.size()-1) {
				sb.append(
						StringDecoder.decode("")
						);
			}
		}
		
		
	
		return sb.toString();
	}

	public FileNameFilter createDefaultFilter(String data) {
		return createFilter(data, 3);
	}
	
	private String joinLines( String data ) {
		if (data == null) {
			return "";
		}
		
		StringBuffer sb = new StringBuffer( data.length());
		Tokenizer cp = new Tokenizer(data, 
				 
						StringDecoder.decode("")
				);
		
		for (int i = 0; i < cp.size(); i++) {
			String line = cp.token(i).trim();

			if ( ! line.endsWith(
					"" )) {
				if (sb.length() > 0) {
					sb.append( 
							StringDecoder.decode(""));
				}
				sb.append( line);
			}
		}
		
		
		return sb.toString();
	}

	private String applyPrefix(String value, LineMode lineMode) {
		// Null passes through unchanged.
		if (value == null) {
			return null;
		}
		
		// START and BOTH add the prefix, END and BOTH add the suffix, and each is added only when
		// the value does not already have it.
		if (lineMode == LineMode.START || lineMode == LineMode.BOTH) {
			if ( ! (value.startsWith(
					StringDecoder.decode(""))
					|| 
					value.startsWith(
							StringDecoder.decode(""))
					|| 
					value.startsWith( 
							StringDecoder.decode("") )
					|| 
					value.startsWith(
							StringDecoder.decode(""))) ) {
				value = 
				StringDecoder.decode(""
						) + value;
			}
		}

		if (lineMode == LineMode.END || lineMode == LineMode.BOTH) {
			if ( ! value.endsWith(
					StringDecoder.decode("")) ) {
				value += StringDecoder.decode("");
			}
		}

		return value;
		
	}

}
