/*
 * Single-method contract that turns one URL string into its resolved form.
 */
package com.velronia.commons.service;

/**
This interface allows changing urls from "this" to "that" via a transformer.
*/
public interface HostResolver {	
	public String resolve(String url);
}
