package com.velronia.search;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.TimedEntryCache;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import unnamed.StringDecoder;

/**
 * Finds the specified occurrence of the matching pattern in the given text.
 */
public class HeaderTokenizer {

    private static final String LOG_SOURCE = "com.velronia.x.v.t.g";

    /**
	 * Finds if the specified match is found in the given text. No case-sensitive
	 * option for the regular expression match.
	 *
	 * @param text To match
	 * @param match The search expression - <b>must</b> use java standard regular expression format.
	 *
	 * @return true if the given phrase is found at the given occurrence.
	 */
    public static boolean matches(String text, String match ) {
        return matches(text, match, false);
    }

    /**
     * Extracts the sub-string that matches the given pattern and returns.
     *
     * @param text The text to search for
     * @param regex The search expression
     *
     * @return The search value of empty string
     */
	public static String firstMatch(String text, String regex ) {
		final String key = TimedEntryCache.getInstance().register( new StringBuilder( StringDecoder.decode("") ).append( regex ).toString(), false );
		regex = findMatch(text, regex , 1);
		TimedEntryCache.getInstance().remove( key );
		return regex;
	}

	/**
	 * Extracts the sub-string that matches the given pattern and returns. It allows the user to specify
	 * the occurrence of the match.
	 * @param text
	 * @param regex
	 * @param occurrence
	 * @return The search value of empty string
	 */
    public static String findMatch( String text, String regex, int occurrence ) {
        Pattern pattern;
        try {
            pattern = Pattern.compile( regex, Pattern.CASE_INSENSITIVE );
            int count = 0;
            Matcher matcher = pattern.matcher( text );
            while ( matcher.find() ) {
            	if (count++ == occurrence - 1) {
                    return text.substring(matcher.start(), matcher.end());
                }
            }
            return "";
            
        } catch ( PatternSyntaxException p ) {
            if ( System.getProperty( StringDecoder.decode(""),"false" ).equals( StringDecoder.decode("") ) ) {
                LoggingFW.logException( 30000, LOG_SOURCE, regex + StringDecoder.decode(""), p);
            } else {
                LoggingFW.log( 30000, LOG_SOURCE, regex + StringDecoder.decode(""));
            }
        }
        return "";
    }

    /**
     * Search for the first match and returns the index where the match starts.
     * @param value the text to find the match
     * @param match the regular expression to match for
     * @return the index where the match starts. -1 if no match is found.
     */
    public static int firstMatchIndex( String value, String match ) {
        List<TextToken> searchValue = new ArrayList<TextToken>(5);
        return collectMatches(value, match, searchValue) > 0 ? 
               searchValue.size() != 0 ? (searchValue.get(0) != null ? searchValue.get(0).getStart() : -1) : -1 
               : -1;

    }

    /**
     * Populate the <code>searchValue</code> (tokens) with start, end, and the tokens.<p>
     * If no match is found, it returns 0, otherwise retuns the number of matches found and the search value
     * is are populated in the <code>seachValue</code> string array.
     * <p><b>Note:</b> Even if capturing group is not specified in the <code>match</code> string, the
     * whole pattern will be matched and returned
     * @param value The value to search in
     * @param match The regular expression to match for
     * @param searchValue The value to be populated after the match. This value must be non-null
     * @return the number of matches found, or -1 if the list is null or the pattern is invalid.
     */
    public static int collectMatches( String value, String match, List<TextToken> searchValue)  {
    	
        int found = 0;
		Pattern pattern;

    	if ( searchValue == null) {
    		LoggingFW.log( 40000, LOG_SOURCE,  StringDecoder.decode(""));
    		return -1;
    	}

    	String key = TimedEntryCache.getInstance().register( new StringBuilder( StringDecoder.decode("") ).append( match ).toString(), false );
        try {
            pattern = Pattern.compile( match, Pattern.CASE_INSENSITIVE );
            Matcher matcher = pattern.matcher( value );
            
            while ( matcher.find() ) {
            	
            	TextToken token = new TextToken( matcher.start(), matcher.end(), value.substring( matcher.start(), matcher.end() ) );

                // stores groups 0 to groupCount - 1
                for ( int i = 0 ; i < matcher.groupCount() ; ) {
            		token.addMatch( matcher.group( i++ ) );
                }

            	searchValue.add( token );
            	
                ++found;
            }
        } catch ( PatternSyntaxException p ) {
            if ( System.getProperty( StringDecoder.decode(""),"false" ).equals( StringDecoder.decode("") ) ) {
                LoggingFW.logException( 30000, LOG_SOURCE,  ( match ) + StringDecoder.decode(""), p);
            } else {
                LoggingFW.log( 30000, LOG_SOURCE,  ( match ) + StringDecoder.decode(""));
            }
            found = -1;
        } finally {
        	TimedEntryCache.getInstance().remove( key );
        }
        

        return found;
    }

    /**
     * This function takes a list of pattern and tries to match the text. Match must either be complete
     * for the entire set or it fails. Use it in the circumstances where the search phrase is split into
     * multiple sections.
     * @param text the string to search in
     * @param expectedRegExPattern An array of tokens. Match is attempted for the first item in the array,
     *                             then the second and so on.
     * @param actualOutput list of TextToken object (to be empty before this call), it populates this list with
     *                             all the tokens.
     *
     * @return true if the <b>text</b> matches all the pattern in the list, else false
     */
    public static boolean matchSequence( String text, String expectedRegExPattern[], List<TextToken> actualOutput ) {
        String value = text;
        int size = expectedRegExPattern.length;
        for ( int i=0 ; i < size; ) {
        	actualOutput.clear();
	        int count = HeaderTokenizer.collectMatches( value, expectedRegExPattern[i++], actualOutput );
	        if ( count > 0 ) {
	            if ( i == expectedRegExPattern.length ) return true;
	            value = actualOutput.get( i-1 ).getText();
	        }
        }
        return false;
    }

    /**
     * Finds if the specified match is found in the given text.
     *
     * @param text To match
     * @param pattern The search expression - <b>must</b> use java standard regular expression format.
     * @param caseSensitive whether the match is case sensitive
     *
     * @return true if the pattern is found in the text.
     */
    public static boolean matches( String text, String pattern, boolean caseSensitive ) {
    	Pattern p;
    	
    	String key = TimedEntryCache.getInstance().register( new StringBuilder( StringDecoder.decode("") ).append( pattern ).toString(), false );
        try {
	    	if ( caseSensitive ) {
	            p = Pattern.compile( pattern , 0);
	    	} else {
	            p = Pattern.compile( pattern , Pattern.CASE_INSENSITIVE );
	    	}
	        return p.matcher( text ).find();
	
	        
		} catch ( PatternSyntaxException e ) {
		    if ( System.getProperty( StringDecoder.decode(""),"false" ).equals( StringDecoder.decode("") ) ) {
		        LoggingFW.logException( 30000, LOG_SOURCE,  ( pattern ) + StringDecoder.decode(""), e);
		    } else {
		        LoggingFW.log( 30000, LOG_SOURCE,  ( pattern ) + StringDecoder.decode(""));
		    }
		} finally {
        	TimedEntryCache.getInstance().remove( key );
        }
        return false;
    }

    /**
     * It searches for the pattern in source starting from the index specified.
     * If found, it return the match's location (returned value may be > the <code>start</code> parameter.
     * @param source The source string to search in
     * @param pattern The pattern that is searched for
     * @param start The start offset to start the search
     * @return the location of the match, if the match is not found, -1
     */
    public static int indexOfFrom( String source, String pattern, int start ) {
        if ( start <= 0 ) {
            return firstMatchIndex( source, pattern );
        } else if ( start > source.length() ) {
            return -1;
        }

        int near = firstMatchIndex(source.substring( start ), pattern);
        if ( near >= 0 ) { 
            return start + near;
        }
        return -1;
    }

    public static String extractRange( String line, String match, int start, int end )  {
    	MatchBounds bounds = new MatchBounds();
    	SearchStep [] steps = new SearchStep[1];
    	steps[0] = new SearchStep( match, start, end );
    	
    	return extractSteps(line, steps, bounds );
    }
    
    /**
     * Extracts the substr from the input line based on the SearchSteps specified.
     * @param line the input line
     * @param steps specifies which part should we extract
     * @return returns the substring from the line which matched the steps specified.
     */
    public static String extractSteps( String line, SearchStep [] steps, MatchBounds bounds )  {
    	
    	List<TextToken> token = new ArrayList<TextToken>();
    	String tempValue = line;
    	int value = -1;
    	int i = 0;
    	int len = steps.length;
    	if ( len == 0 ) return "";
    	while ( i < len ) {
            String value1 = steps[i].getValue();
            if ( value1 == null || value1.length() == 0 ) {
            	break;
            }
    		value = i; 
    		token.clear();
    		
    		int line_count = collectMatches( tempValue, steps[i].getValue(), token );
    		if ( line_count <= 0 ) return "";
    		
    		int start = steps[i].getStart();
    		int end = steps[i].getEnd();
    		if ( line_count < start ) start = line_count;
    		
    		TextToken appId = token.get( start - 1 ); 
    		if ( appId.matchCount() == 0 ) {
    			tempValue = appId.getText();
    		} else if ( appId.matchCount() < end ) {
    			tempValue = appId.getMatch( appId.matchCount() - 1 );
    		} else {
    			tempValue = appId.getMatch( end - 1 );
    		}
			bounds.setStart( appId.getStart() );
    		bounds.setEnd( appId.getEnd() );
    		++i;
        	
    	} 
    	if ( value != -1 ) {
    		return tempValue;
    	} 
    	return "";
    } 

}
