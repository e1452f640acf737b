/*
 * Pairs a MappingProvider with the key and order read from its configuration element, and builds a
 * one-line description from the server name, key, provider key and display name.
 */
package com.velronia.sradef.hooks;

import com.velronia.sradef.config.ServerConfig;

import unnamed.StringDecoder;

public class ProviderEntry {

	private int order;
	private String key;
	private MappingProvider provider;
	
	public int getOrder() {
		return order;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}
	
	public String getKey() {
		return key;
	}
	
	public MappingProvider getProvider() {
		return provider;
	}

	
	/**
	 * The provider must be set first, since its key and display name are read here.
	 */
	public String describe() {
		StringBuilder sb = new StringBuilder(StringDecoder.decode(""));
		sb.append(ServerConfig.getInstance().getName());
		sb.append(StringDecoder.decode("")).append(key);
		sb.append(StringDecoder.decode("")).append(provider.getKey()).append(StringDecoder.decode(""));
		sb.append(provider.getDisplayName());						// Display Name
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public void setProvider(MappingProvider provider) {
		this.provider = provider;
	}
	
}
