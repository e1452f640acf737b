/*
 * Holds two replaceable ConfigSource references: a current one that starts as null, and a default
 * one built from null.
 */
package com.velronia.sradef.export;

import com.velronia.sradef.records.ConfigSource;

public class SourceHolder {
	
	private ConfigSource CS;
	private ConfigSource defaultCS = new ConfigSource(null);

	public void setCurrentSource(ConfigSource source) {
		this.CS = source;
	}
	public ConfigSource getCurrentSource() {
		return CS;
	}
	public void setDefaultSource(ConfigSource source) {
		this.defaultCS = source;
	}
	public ConfigSource getDefaultSource() {
		return defaultCS;
	}
	

}
