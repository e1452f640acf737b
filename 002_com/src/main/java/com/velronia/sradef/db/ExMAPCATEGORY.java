/*
 * Presents a mapping category row as a web Category by building link URLs and anchor markup from
 * its short name. On each call, both link builders read a boolean setting from AppConfig. When the
 * setting is true they use a form built from the short name alone; otherwise they prefix it with
 * StaticConfig's controller path. getShortNameUrl simply returns getAnchorHref.
 */
package com.velronia.sradef.db;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.web.Category;

import java.sql.Connection;

public class ExMAPCATEGORY extends DaoMAPCATEGORY implements Category {

	public ExMAPCATEGORY(Connection conn) {
		super(conn);
	}

	public ExMAPCATEGORY() {
		super();
	}
	
	@Override
	public String getShortNameUrl() {
		return getAnchorHref();
	}

	/** Returns the anchor href string
	 */
	public String getAnchorHref() {
		String key = unnamed.M.B(""); 
		if (AppConfig.getInstance().getBooleanValue(key))
			return getSHORTNAME() + unnamed.M.B("");
		else {
			return StaticConfig.getInstance().getControllerPath() + unnamed.M.B("") + getSHORTNAME();
		}
	}

	/** Returns the anchor string for the given label and reference
	 */
	@Override
	public String getAnchorString(String label, String ref) {
		StringBuffer out = new StringBuffer(512);
		
		String key = unnamed.M.B(""); 
		if (AppConfig.getInstance().getBooleanValue(key)) {
			out.append(unnamed.M.B("")).append(getSHORTNAME()).append(unnamed.M.B("")).append(ref).append(unnamed.M.B("")).append(label).append(unnamed.M.B(""));
		}
		else {
			// The empty append adds nothing, so in this branch ref directly follows the short
			// name.
			out.append(unnamed.M.B("")).append(StaticConfig.getInstance().getControllerPath()).append(unnamed.M.B("")).append(getSHORTNAME()).append("").append(ref)
			.append(unnamed.M.B("")).append(label).append(unnamed.M.B(""));
		}
		return out.toString();
	}
	
	/**
	 * Returns the clock time at the moment of the call, so the value is different on every call.
	 */
	@Override
	public long getLastModified() {
		return System.currentTimeMillis();
	}
	
}
