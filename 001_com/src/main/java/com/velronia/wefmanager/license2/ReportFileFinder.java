/*
 * Gives RotatingFileBackup the configured config folder as its base directory and a filter that
 * accepts file names ending in any of five decoded suffixes.
 */
package com.velronia.wefmanager.license2;

import com.velronia.util.RotatingFileBackup;
import com.velronia.sradef.config.StaticConfig;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FilenameFilter;

public class ReportFileFinder extends RotatingFileBackup {

	@Override
	protected FilenameFilter getFilter(){
		return new FilenameFilter(){
			@Override
			public boolean accept(File dir, String name) {
				// Checks run in order and the first match returns true; a name that matches none
				// of the five returns false.
				if ( name.endsWith(StringDecoder.decode("")))
					return true;
				if ( name.endsWith(StringDecoder.decode("")))
					return true;
				if ( name.endsWith(StringDecoder.decode("")))
					return true;
				if ( name.endsWith(StringDecoder.decode("")))
					return true;
				if ( name.endsWith(StringDecoder.decode("")) )
					return true;
				else
					return false;
			}
		};
	}

	@Override
	protected File getBaseDir(){
		return new File(StaticConfig.getInstance().getConfigFolder());
	}
}
