package com.velronia.util;

/**
 * Parses line-based filter definitions into a {@link PatternFileFilter}.
 */
public class LineParser {

	public PatternFileFilter parse(String data, int fileType) {
		
		data = joinWithSlash( data );
		if (fileType == 1) {
			data = joinLines( data );
		} else if (fileType == 2) {
			data = joinContinuations( data);
		}
		
		PatternFileFilter ff = new PatternFileFilter();
		ff.setWildcardMatching(true);
		ff.setFileType( fileType );
		
		if (fileType == 1 || fileType == 3) {
			ff.setAcceptDirectories(true);
		}
		
		CommandParser cp = new CommandParser(data, 
				 
						StringDecoder.decode("")
								);
		int count = 0;
		for (int i = 0; i < cp.count(); i++) {
			String line = cp.get(i).trim();
			
			
			if (line.equalsIgnoreCase(
					StringDecoder.decode("")) ) {
				ff.setSkipHidden(true);
			} else if ( 
					line.equalsIgnoreCase( 
							StringDecoder.decode("") )) {
				ff.setCheckContent(true);
			} else
			if (line.startsWith(
					StringDecoder.decode("")))  {
				line = applyPrefix( line.substring(1), LineMode.START);
				String temp = ff.globToRegex(line);
				ff.addExclude( temp );
			} else {
				String pattern = ff.globToRegex( line);
				count ++;
				ff.addInclude( pattern ); 
			}
		}
		if (count == 0) {
			ff.addInclude(ff.globToRegex(
			StringDecoder.decode("")));
		}
		return ff;
	}

	private String joinContinuations( String data ) {
		if (data == null) {
			return "";
		}
		
		StringBuffer sb = new StringBuffer( data.length());
		CommandParser cp = new CommandParser(data, 
				 
						StringDecoder.decode("") );

		for (int i = 0; i < cp.count(); i++) {

			String line = cp.get(i).trim();

			if ( line.endsWith( 
					"" ) ) {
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
		
		CommandParser cp = new CommandParser(data, 
				 StringDecoder.decode("") );

		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < cp.count(); i++) {

			String line = cp.get(i).trim();
			if ( line.endsWith( 
					StringDecoder.decode("") )) {
				
				sb.append( line.substring(0, line.length()-1) )
				  .append('/');
			} else {
				sb.append( line );
				
			}
			if (i < cp.count()-1) {
				sb.append(
						StringDecoder.decode("")
						);
			}
		}
		
		
	
		return sb.toString();
	}

	public PatternFileFilter parse(String data) {
		return parse(data, 3);
	}
	
	private String joinLines( String data ) {
		if (data == null) {
			return "";
		}
		
		StringBuffer sb = new StringBuffer( data.length());
		CommandParser cp = new CommandParser(data, 
				 
						StringDecoder.decode("")
				);
		
		for (int i = 0; i < cp.count(); i++) {
			String line = cp.get(i).trim();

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
		if (value == null) {
			return null;
		}
		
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
