/*
 * Builds one listing entry for a publicly shared file or folder. The constructor checks that the
 * user has a folder with the given id and records name, formatted size, type and modification
 * time. It also prepares the link value that getAnchor and getAnchorTag later emit. Folders get a
 * link built from the list index and the URL-encoded name; files get one built from their path
 * within the shared folder.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.FileUtils;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public class PublicDownloadBean
{
	private boolean folder;
	
	private String anchor;
	private String fileName;
	private String fileSize;
	private long lastModified;
	
	public String getFileDate() {
		return FileUtils.formatDate(lastModified);
	}

	public void  setFileName(String fileName) {
		this.fileName = fileName;
	}

	public PublicDownloadBean(HttpServletRequest req, File file, String user, int index, String uniqueId) throws InvalidInputException {

		// With no folder for this user and id, construction stops with InvalidInputException, so
		// no partly filled bean is produced.
		FolderHolder fh = UserManager.getInstance().fetchFolderByPk(user, uniqueId);
		if ( fh == null ) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}

		
		fileName = file.getName();
		fileSize = FileUtil2.formatSize(file.length());				
		folder = file.isDirectory();
		lastModified = file.lastModified();

		if ( folder == true ) {
			anchor = StringDecoder.decode("") + index + StringDecoder.decode("") + encodeForUrl(fileName) + StringDecoder.decode("");
		} else {
			String absolutePath = file.getAbsolutePath(); 
			// The file must lie under the folder path: with folder "/data/share" and file
			// "/data/share/a/b.txt" the remainder is "/a/b.txt", and the user prefix then gives
			// "u1/a/b.txt".
			String relativePath = absolutePath.substring(fh.getPath().length());
			relativePath = user + relativePath;
			String encoded = new String(ByteCodec.encode(relativePath.getBytes(Charset.forName("UTF-8"))));
			try {
				encoded = URLEncoder.encode(encoded, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// If encoding fails, encoded remains unchanged.
			}
			anchor = StringDecoder.decode("") + encoded;
		}
		
	}
		
	/**
	 * Null or empty input comes back unchanged; otherwise the text is URL-encoded as UTF-8, and
	 * the raw text is returned if that charset is unsupported.
	 */
	private String encodeForUrl(String str) { 
		if ( str == null || str.length() == 0 ) {
			return str;
		}
		try {
			return URLEncoder.encode(str, "UTF-8"); 
		} catch (UnsupportedEncodingException e) { } 
		return str;
	}
	
 
	public void  setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) { 
		this.folder = folder;
	}

	public String getAnchor() {
		return anchor;
	}

	public String getFileName(boolean escapeHtml) {
		if ( escapeHtml ) {
			return StringEscapeUtils.escapeHtml(fileName);
		} else {
			return fileName;
		}
	}

	public String getFileSize() {
		if ( folder ) {
			return "Folder";
		}
		return fileSize;
	} 

	public String getAnchorTag() {
		StringBuilder str = new StringBuilder();
		str.append(StringDecoder.decode(""));
		str.append(anchor);
		str.append(StringDecoder.decode(""));  
		// Only the name is HTML-escaped here; the anchor goes in as the constructor built it, with
		// its name or path part already URL-encoded.
		str.append(StringEscapeUtils.escapeHtml(fileName));
		str.append(StringDecoder.decode(""));
		return str.toString();
	} 
}
