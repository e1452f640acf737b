package com.velronia.search;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Class that stores the start, end and the text of the occurrence of the
 * search phrase.
 *
 */
public class TextToken {
    /**
     * The starting position of the token
     */
    private int start;
    /**
     * The ending position of the token
     */
    private int end;
    /**
     * The text of the search the occurrence of search phrase
     */
    private String text;

    /**
     * Array of Strings that matched the capturing group
     */
    private List<String> matches;

	public TextToken(int start, int end, String text) {
		super();
		this.start = start;
		this.end = end;
		this.text = text;
		matches = new ArrayList<String>(5);
	}

	public void setStart(int start) {
		this.start = start;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public String getMatch( int i ) {
		if ( i >= matches.size() ) {
			return "";
		}
		return matches.get( i );
	}

	public int addMatch( String found) {
		matches.add( found );
		return matches.size();
	}

	public void setText(String text) {
		this.text = text;
	}

	public int matchCount() {
		return matches.size();
	}

	public List<String> getMatches() {
		return matches;
	}

	public int getStart() {
		return start;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append( StringDecoder.decode("") );
		sb.append( start );
		sb.append( StringDecoder.decode("") );
		sb.append( end );
		sb.append( StringDecoder.decode("") );
		sb.append( text );

		return sb.toString();
	}

	public int getEnd() {
		return end;
	}

	public String getText() {
		return text;
	}
}
