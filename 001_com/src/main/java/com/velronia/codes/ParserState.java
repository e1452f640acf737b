package com.velronia.codes;

/**
 * Holds a string value, a link to a parent state and the associated node record.
 */
public class ParserState {
	protected String value;
	protected ParserState parent;
	protected NodeRecord node;
}
