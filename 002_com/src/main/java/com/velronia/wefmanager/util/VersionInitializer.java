package com.velronia.wefmanager.util;

import com.velronia.commons.util.FileUtils;
import com.velronia.sradef.util.VersionManager;

import java.io.File;

import unnamed.StringDecoder;

public class VersionInitializer {

	public static void initVersion(){
		/*
		 * The build number is read from a version file, if present, which is then deleted.
		 * Otherwise the initial build number is used.
		 */

		final int INIT_BUILD_NUMBER = 1634;
		int buildNumber = INIT_BUILD_NUMBER;

		try{
			File f = new File(StringDecoder.decode(""));
			if ( f.exists() ){
				buildNumber = Integer.parseInt(FileUtils.readFileAsString(f).trim());
				f.delete();
			}
		} catch (Throwable err){
			// Ignored - fall back to the initial build number
		}

		VersionManager.getInstance().setMajorVersion(StringDecoder.decode(""));
		VersionManager.getInstance().setMinorVersion(StringDecoder.decode(""));
		VersionManager.getInstance().setBuildNumber(buildNumber);
	}
}
