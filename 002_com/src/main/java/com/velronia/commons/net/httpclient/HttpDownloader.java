package com.velronia.commons.net.httpclient;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads the content of a URL into a file.
 */
public class HttpDownloader {

	/**
	 * Downloads the given URL into the given file.
	 *
	 * @return true if the server answered 2xx and the whole body was written
	 */
	public static boolean download(File targetFile, String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(60000);
			con.setReadTimeout(60000);
			int status = con.getResponseCode();
			if (status < 200 || status >= 300) {
				LoggingFW.log(30000, HttpDownloader.class, url + " " + status);
				con.disconnect();
				return false;
			}
			try (InputStream in = con.getInputStream()) {
				Files.copy(in, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			con.disconnect();
			return true;
		} catch (IOException e) {
			LoggingFW.log(30000, HttpDownloader.class, url + " " + e.getMessage());
			return false;
		}
	}

	/** Downloads the given URL into the file at the given path. */
	public static boolean download(String targetPath, String url) {
		return download(new File(targetPath), url);
	}

	/** Downloads the given URL into the file at the given path. */
	public static boolean downloadFile(String targetPath, String url) {
		return download(new File(targetPath), url);
	}

	/** Downloads from the first URL, or from the second one if the first fails. */
	public static boolean download(File targetFile, String url, String alternateUrl) {
		return download(targetFile, url) || download(targetFile, alternateUrl);
	}
}
