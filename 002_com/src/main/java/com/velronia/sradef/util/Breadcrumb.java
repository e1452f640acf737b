package com.velronia.sradef.util;

public class Breadcrumb {
	private String title;
	private String url;
	private String name;
	
	public void setName(String name){ this.name = name; }
	public String getName(){ return name; }
	public String getTitle(){ return title; }

	public Breadcrumb(String url, String name, String title){
		this.name = name;
		this.url = url;
		this.title = title;
	}

	public void setTitle(String title){ this.title = title; }
	public String getUrl(){ return this.url; }
	public void setUrl(String url){ this.url = url; }
}
