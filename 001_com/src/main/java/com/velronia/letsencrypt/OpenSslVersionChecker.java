package com.velronia.letsencrypt;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.ProcessRunner;
import com.velronia.util.OperatingSystem;
import com.velronia.core.util.text.HeaderTokenizer;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class OpenSslVersionChecker {
	private static final String TAG = "OpenSSLVersionChecker";

	/** Returns a code for the version of the openssl binary at the given path
	 * 
	 * @return -1 if the path does not exist on Unix, -2 if the version command failed,
	 * -3 if no version could be parsed, 1 or 3 for a recognised version, 1000 for any other version
	*/
	public int checkVersion(String path) {
		
		if (! new File(path).exists()) {
			if (OperatingSystem.isUnix()) {
				LoggingFW.log(10000, TAG, path + unnamed.D.k(""));
				return -1;
			}
		}

		ProcessRunner pr = new ProcessRunner();		
		ByteArrayOutputStream bao = new ByteArrayOutputStream(), bae = new ByteArrayOutputStream();
		int returnValue = pr.runProcess(new String[] {path, unnamed.D.k("")}, bao, bae, null, null, 0);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		String outMsg = new String(bao.toByteArray());		
		String errMsg = new String(bae.toByteArray());
		LoggingFW.log(10000, TAG, unnamed.D.k("") + outMsg + unnamed.D.k(""));
		LoggingFW.log(10000, TAG, unnamed.D.k("") + errMsg + unnamed.D.k(""));

		if (returnValue != 0) {
			LoggingFW.log(10000, TAG, unnamed.D.k("") + path + unnamed.D.k("") + returnValue);
			return -2;
		}

		String version = HeaderTokenizer.extractValue(outMsg, unnamed.D.k(""));
		if (version == null || version.length() == 0) {
			LoggingFW.log(10000, TAG, unnamed.D.k("") + outMsg + unnamed.D.k("") + errMsg + unnamed.D.k(""));
			return -3;
		}

		if (version.toLowerCase().startsWith(unnamed.D.k(""))) {
			String version2 = version.substring(unnamed.D.k("").length());
			if (version2.startsWith(unnamed.D.k(""))) {
				return 1;
			}
			if (version2.startsWith(unnamed.D.k(""))) {
				return 3;
			}
			return 1000;
		}
		return -3;
	}
	
}
