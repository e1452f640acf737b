/*
 * Builds link text for a record from its path. A boolean setting switches between two layouts: one
 * starts from the path, the other puts the server's admin email before it. getDescription reuses
 * the short form.
 */
package com.velronia.sradef.records;

import java.sql.Connection;

import com.velronia.sradef.web2.RecordInfo;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.config.Settings;

import unnamed.StringDecoder;

public class LinkBuilder extends PersistentRecord implements RecordInfo{


	@Override
	public String getDescription() {
		return buildBaseUrl();
	}

	public String buildBaseUrl(){
		// buildUrl reads the same setting, so both methods change layout together.
		if (Settings.getInstance().getBoolean(StringDecoder.decode(""))){
			return getPath() + StringDecoder.decode("");
		}else{
			return ServerConfig.getInstance().getAdminEmail() + StringDecoder.decode("") + getPath();
		}
	}

	public LinkBuilder(){

	}

	@Override
	public String buildUrl(String name, String adminEmail){
		StringBuffer buffer = new StringBuffer(512);
		if (Settings.getInstance().getBoolean(StringDecoder.decode(""))){
			buffer.append(StringDecoder.decode("")).append(getPath()).append(StringDecoder.decode("")).append(adminEmail).append(StringDecoder.decode("")).append(name).append(StringDecoder.decode(""));
		}else{
			// In this layout the configured server admin email leads, and the adminEmail argument
			// comes after the path.
			buffer.append(StringDecoder.decode("")).append(ServerConfig.getInstance().getAdminEmail()).append(StringDecoder.decode("")).append(getPath()).append("").append(adminEmail).append(StringDecoder.decode("")).append(name).append(StringDecoder.decode(""));
		}
		return buffer.toString();
	}

	/**
	 * Hands the connection to PersistentRecord; the no-argument constructor passes none.
	 */
	public LinkBuilder(Connection x1){
		super(x1);
	}

	@Override
	public long getCount(){
		// Returns the clock time in milliseconds, so the value changes from call to call.
		return System.currentTimeMillis();
	}
}
