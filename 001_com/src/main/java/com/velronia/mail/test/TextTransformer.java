package com.velronia.mail.test;

/**
 * Transforms plain text and HTML content.
 *
 */
public interface TextTransformer
{
	String transformPlainText( String text );
	String transformHtml( String text );
}
