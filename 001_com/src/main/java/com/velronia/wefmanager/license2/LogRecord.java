/*
 * Splits one delimited record line into id, kind, title, author, path, source and sourceUrl. Every
 * field stays empty when the line is null, blank or has fewer than eight tokens.
 */
package com.velronia.wefmanager.license2;

import com.velronia.commons.util.Tokenizer;
import unnamed.StringDecoder;

public class LogRecord {

	private String id = "";
	private String kind = "";
	private String title = "";
	private String author = "";
	private String path = "";
	private String source = "";
	private String sourceUrl = "";

	public String getAuthor() {
		return author;
	}

	public String getId() {
		return id;
	}

	public String getKind() {
		return kind;
	}

	public String getPath() {
		return path;
	}

	public String getSource() {
		return source;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public String getTitle() {
		return title;
	}

	private void parse(String rec){

		if ( rec == null || rec.trim().length() == 0 )
			return;

		Tokenizer t = new Tokenizer(rec, StringDecoder.decode(""));
		// Tokens 2 and 7 are never read, yet eight are required; source and sourceUrl both come
		// from index 6, the second through getRawToken.
		if ( t.countTokens() < 8 )
			return;

		id = t.getToken(0);
		kind = t.getToken(1);
		title = t.getToken(3);
		author = t.getToken(4);
		path = t.getToken(5);
		source = t.getToken(6);
		sourceUrl = t.getRawToken(6);

	}

	public LogRecord(String rec){
		parse(rec);
	}

}
