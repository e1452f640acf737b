package com.velronia.x.cache;

/**
This interface allows changing urls from "this" to "that" via a transformer.
*/
public interface UrlTransformer {	
	public String transform(String url);
}
