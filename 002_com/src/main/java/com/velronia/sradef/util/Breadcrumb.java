/*
 * Mutable holder for a name, a path and a URL; the constructor sets all three, setters replace
 * them, and nothing is checked for null.
 */
package com.velronia.sradef.util;

public class Breadcrumb {
	private String url;
	private String name;
	private String path;
	
	public void setPath(String path){ this.path = path; }
	public String getPath(){ return path; }
	public String getUrl(){ return url; }

	public Breadcrumb(String name, String path, String url){
		this.path = path;
		this.name = name;
		this.url = url;
	}

	public void setUrl(String url){ this.url = url; }
	public String getName(){ return this.name; }
	public void setName(String name){ this.name = name; }
}
