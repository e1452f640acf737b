package com.velronia.commons.net.mail;

/**
 * Transforms a string in both directions.
 */
public interface TextCodec {
	public String encode(String value);
	public String decode(String value);
}
