/*
 * Collects a name and value with optional prefix lines, detail entries and a footer. toString
 * joins them in this order: prefix, name, value, details, footer. The result always ends with two
 * newline characters.
 */
package com.velronia.mail.smtp;

/**
 * Holds a named value with optional prefix lines, details and footer, and formats them as text.
 **/
public class ReplyText {
	private String name;
	private String value;
	private StringBuffer prefix;
	private StringBuffer details;
	private String footer;
	/**
	 * prefix starts empty, while details stays null until the first addDetail call, so toString
	 * leaves out the details section when none were added. A null footer is skipped the same way.
	 */
	public ReplyText( String aName, String aValue, String aFooter ) {
		super();
		value = aValue;
		name = aName;
		footer = aFooter;
		prefix = new StringBuffer();
		details = null;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if( prefix.length() > 0 ) {
			sb.append( prefix.toString());
		}
		sb.append( unnamed.D.k("") );
		sb.append( name );
		sb.append( unnamed.D.k("") );
		sb.append( value );

		if( details != null ) {
			sb.append( unnamed.D.k("") );
			sb.append( details.toString() );
		}

		if( footer != null ) {
			sb.append( unnamed.D.k("") );
			sb.append( footer );
		}
		sb.append( '\n' );
		sb.append( '\n' );
		return sb.toString();
	}

	/**
	 * The first call creates the buffer with no separator. Each later call adds the separator
	 * before its detail, so separators fall only between entries.
	 */
	public void addDetail( String aDetail ) {
		ReplyText rt;
		if( details == null ) {
			rt = this;
			rt.details = new StringBuffer();
		} else {
			rt = this;
			rt.details.append( unnamed.D.k("") );
		}
		
		rt.details.append( aDetail );
	}

	/**
	 * Each prefix line ends with a newline, so the prefix block sits on its own lines before the
	 * name.
	 */
	public void addPrefixLine( String aPrefixName, String aPrefixValue ) {
		prefix.append( aPrefixName );
		prefix.append( unnamed.D.k("") );		
		prefix.append( aPrefixValue );
		prefix.append( "\n" );
	}
}
