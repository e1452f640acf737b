/*
 * Opens a URL in a browser, first through java.awt.Desktop and otherwise by starting
 * platform-specific programs in turn. It can also start a helper program found through an
 * environment variable. Both paths go through runProcess, which counts a launch as successful only
 * when the process is still running right after it starts.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class BrowserLauncher{
	
	private static final String EMPTY = "";
	

	/**
	 * Returns false unless isOsCheckZero holds, the system property matches, the environment
	 * variable is set and the helper file exists. The helper is then started with a fixed argument
	 * followed by the url, and any Throwable is logged and yields false.
	 */
	public boolean runHelperFromEnv(String url) {
		
		if(!Platform.isOsCheckZero()) {
			return false;
		}
		
		// Only when the system property holds the expected value
		if(!System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			return false;
		}
		
		try {
			String filepath;
			if((filepath = System.getenv(StringDecoder.decode("")))==null) {
				return false;
			}
			
			File f = new File(filepath+StringDecoder.decode(""));
			if(!f.exists()) {
				return false;
			}
			
			List<String> list = new ArrayList<String>();
			list.add(f.getAbsolutePath());
			list.add(StringDecoder.decode(""));
			list.add(url);
			
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("")+url);
			return runProcess(StringDecoder.decode(""), list);
			
		}
		catch(Throwable t) {
			LoggingFW.log(20000, this, StringDecoder.decode("")+t.getMessage());
		}
		
		return false;
	}

	private boolean runProcess(String progName, String argument) {
		List<String> list = new ArrayList<String>();
		list.add(progName);
		list.add(argument);
		LoggingFW.log(10000, EMPTY, StringDecoder.decode("")+progName+StringDecoder.decode("")+argument);
		return runProcess(progName, list);
	}
	
	/**
	 * exitValue is read straight after start. If the process has already ended, the call returns
	 * normally and the result stays false whatever the exit code. If it is still running,
	 * IllegalThreadStateException is thrown and taken as success, while an IOException from start
	 * gives false.
	 */
	private boolean runProcess(String progName, List<String> argList) {
		boolean ret = false;
		ProcessBuilder pb = new ProcessBuilder(argList);
		Process proc;
		try {
			proc = pb.start();
			int exitVal = proc.exitValue();
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("")+exitVal);
		} catch (IOException e) {
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("")+progName+StringDecoder.decode("")+e.getClass().getName()+StringDecoder.decode("")+e.getMessage());
		}
		catch(java.lang.IllegalThreadStateException itse) {
			// The process is still running, so it was started
			ret = true;
			LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
		}
		return ret;		
	}

	/**
	 * When Desktop browsing is supported, its outcome is final: a failure returns false without
	 * trying the fallback programs.
	 */
	public boolean openUrl(String url) {

        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) 
        {
			try {
				Desktop.getDesktop().browse(new URI(url));
				return true;
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage()+StringDecoder.decode("")+url);
			} catch (URISyntaxException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage()+StringDecoder.decode("")+url);
			}
			return false;
        }

        LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
		
		// Each group of fallback programs runs only when its platform check holds. The first
		// program that stays running wins.
		if (Platform.isOsCheckTwo()) {
			String browser = System.getProperty(StringDecoder.decode(""));
			if(browser != null) {
				if(browser.equals(EMPTY)) {
					LoggingFW.log(30000, this, StringDecoder.decode("")+url);
				}
			}
			
			if (runProcess(StringDecoder.decode(""), url))
				return true;
			
			if (runProcess(StringDecoder.decode(""), url))
				return true;
			
			if (runProcess(StringDecoder.decode(""), url))
				return true;
		} 
		
		if (Platform.isOsCheckOne()) {
			if (runProcess(StringDecoder.decode(""), url))
				return true;
		} 
		
		if (Platform.isOsCheckZero()) {
			if (runProcess(StringDecoder.decode(""), url))
				return true;
		}
		
		LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
		
		return false;
	}
}
