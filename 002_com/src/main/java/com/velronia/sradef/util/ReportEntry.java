/*
 * Holds feed entry fields and exposes them through UrlMapping, with getters that return
 * differently named fields: getLabel returns link, getPath summary, getMessage source and
 * getDescription body. Neither constructor sets body, so getDescription returns null unless code
 * in the package assigns it.
 */
package com.velronia.sradef.util;

import com.velronia.server.UrlMapping;

public class ReportEntry implements UrlMapping {

	String title;
	String link;
	String summary;
	String source;
	long timestamp;
	
	String body;
	public long getTimestamp() {
		return timestamp;
	}
	@Override
	public String getDescription() {
		return body;
	}
	
	ReportEntry( String title, String link, String summary, String source, long timestamp ) {
		this.title = title;
		this.link = link;
		this.summary = summary;
		this.source = source;
		this.timestamp = timestamp;
	}
	@Override
	public String getTitle() {
		return title;
	}
	@Override
	public String getLabel() {
		return link;
	}
	@Override
	public String getMessage() {
		return source;
	}
	@Override
	public String getPath() {
		return summary;
	}
	
	ReportEntry( ) {
	}

}
