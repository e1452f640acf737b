package com.velronia.sradef.util;

/**
 * One link of the breadcrumb trail that a handler hands to its view: where it leads, the text shown
 * and its title. The current page has no url.
 */
public class Breadcrumb {

	private final String url;

	private final String name;

	private final String title;

	public Breadcrumb(String url, String name, String title) {
		this.url = url;
		this.name = name;
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}
}
