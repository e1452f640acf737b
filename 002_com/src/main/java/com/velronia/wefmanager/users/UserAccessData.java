package com.velronia.wefmanager.users;

import com.velronia.commons.util.FileUtil2;

import unnamed.StringDecoder;

/**
 * This class is like a bean that is used to expand the data in the user access
 * or consumption data portion of the user flags file.
 */
public class UserAccessData {
	
	long lastAccessTime;
	long flags;
	
	@Override
	public String toString() {
		StringBuffer out = new StringBuffer();
		out.append(lastAccessTime);
		out.append("|");
		out.append(flags);
		
		return out.toString();
	}

	UserAccessData(String s) {
		if (s==null) return;
		if (s.trim().length()==0) return;
		String [] tokens = s.split(StringDecoder.decode(""));
		if (tokens != null) {
			lastAccessTime = FileUtil2.parseLongOrDefault(tokens[0],1);
			if (tokens.length>=2) {
				flags = FileUtil2.parseLongOrDefault(tokens[1],0);
			}
		}
	}
}
