/*
 * Runs a command-line client for a web file manager server. run parses the arguments into a mode,
 * connection settings, a remote target and a list of values, then connects and dispatches to the
 * list, download or upload routines. connect fetches the folder entries the login may use and
 * selects one by alias into currentEntry. Every transfer after that reads connection, currentEntry
 * and cookie, so connect (or listEntries plus selectEntry) has to come first. The same object is
 * the progress listener for downloads and uploads, and the lastPercent and progressCounter fields
 * carry the percentage display across callbacks.
 */
package com.velronia.wefmanager.upload;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.DownloadListener;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.LdapSettings;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.client.Credentials;
import com.velronia.wefmanager.client.FileEntry;
import com.velronia.wefmanager.client.FolderOption;
import com.velronia.wefmanager.client.TransferStats;
import com.velronia.wefmanager.client.XmlResponse;
import com.velronia.wefmanager.util.VersionInitializer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Passed as the listener to both the HTTP download and the chunked uploader, so its callbacks
 * drive the console progress display for either kind of transfer.
 */
public class UploadSession implements DownloadListener, UploadControl {

	/**
	 * Mode codes chosen by run; MODE_NONE means no operation argument was given and leads to the
	 * usage text.
	 */
	public static final int MODE_NONE = 0;
	
	/**
	 * Upload a list of files.
	 */
	public static final int MODE_UPLOAD_FILE = 1;

	/**
	 * Download a single file, or the files matching a wildcard
	 */
	public static final int MODE_DOWNLOAD_FILE = 2;

	/**
	 * Parsed by run, but no dispatch branch handles it, so it ends in the final return of 2.
	 */
	public static final int MODE_DOWNLOAD_ALL = 3;

	/**
	 * Download a folder including its sub folders
	 */
	public static final int MODE_RECURSIVE = 8;

	/**
	 * MODE_SET_TARGET, MODE_VERIFY and MODE_COPY are parsed too, but run has no branch that
	 * executes them.
	 */
	public static final int MODE_SET_TARGET = 4;	
	public static final int MODE_VERIFY = 5;
	public static final int MODE_LIST = 6;
	public static final int MODE_COPY = 7;
	
	/**
	 * Serves as the request code of the post-download check and as the status code expected back
	 * for success (0xe is 14).
	 */
	private static final int CODE_CHECK = 0xe;
	private static final int ERROR_IO = 8;
	private static final int EXIT_OK = 0;
	private static final int ERROR_LOGIN = 9;
	/**
	 * Highest percentage printed so far for the current transfer. It is reset to 0 before each
	 * file, so a new value is printed only when it rises.
	 */
	private long lastPercent = 0;

	/* Return codes */
	private static final int ERROR_REJECTED = 4;
	/**
	 * The values returned by run become the process exit status through main.
	 */
	private static final int ERROR_ARGUMENT = 1;
	private static final int ERROR_NOT_FOUND = 7;
	private static final int ERROR_PROTOCOL = 6;
	private static final int ERROR_USAGE = 2;
	private static final int ERROR_CONNECTION = 3;
	private static final int ERROR_DOWNLOAD = 5;

	/**
	 * Folder options returned by the last fetchEntries. They are cleared at the start of every
	 * fetch, so after a failed fetch the list is empty.
	 */
	private List<FolderOption> entries = new ArrayList<FolderOption>();

	
	/**
	 * Session cookie, empty until fetchEntries stores the one returned by the server. It is then
	 * handed to every later HttpClient and uploader call so that they share the login session.
	 */
	private String cookie = "";

	
	/**
	 * Returns an exit code. Arguments are applied in the order given, so an option that appears
	 * twice keeps its last value.
	 */
	private int run(String[] args) {

		int mode = MODE_NONE;
		
		String url=null, user=null, password=null, alias=null; 
		String target = "";
		boolean execOption = false;
		
		List<String> values = new ArrayList<String>();
		boolean verifyUpload = false;
		
		// Iterate through the command line arguments
		for (int i=0; i<args.length; i++) {
			String actual = args[i];
			String next = null; 
			// next is null on the last argument, so an option that needs a value is skipped there
			// instead of reading past the array.
			if (i<args.length-1) { next = args[i+1]; }
			
			if (actual.equalsIgnoreCase(unnamed.M.B("")) && next != null) {
				// The following argument selects the operation
				i++;
				// Each operation name is accepted in a case-insensitive long form or an exact
				// short form, and the first match wins.
				if (next.equalsIgnoreCase(unnamed.M.B("")) || next.equals(""))  { mode = MODE_DOWNLOAD_FILE; }
				else if (next.equalsIgnoreCase(unnamed.M.B("")) || next.equals(""))  { mode = MODE_RECURSIVE; }
				else if (next.equalsIgnoreCase(unnamed.M.B("")) || next.equals(""))  { mode = MODE_UPLOAD_FILE; }
				else if (next.equalsIgnoreCase(unnamed.M.B("")) || next.equals(""))  { mode = MODE_SYNC; }
				else if (next.equalsIgnoreCase(unnamed.M.B("")) || next.equals(unnamed.M.B("")))  { mode = MODE_DOWNLOAD_ALL; }
				else if (next.equalsIgnoreCase(unnamed.M.B("")) || next.equals(""))  { mode = MODE_VERIFY; }
				else if (next.equalsIgnoreCase(unnamed.M.B("")) || next.equals(""))  { mode = MODE_SET_TARGET; }
				else if (next.equalsIgnoreCase(unnamed.M.B("")) || next.equals(unnamed.M.B("")))  { mode = MODE_LIST; }
				else if (next.equalsIgnoreCase(unnamed.M.B("")) || next.equals(unnamed.M.B("")))  { mode = MODE_COPY; }
				else {
					// An unknown operation name stops parsing at once with ERROR_ARGUMENT, and
					// nothing is connected.
					System.err.println(""+next+unnamed.M.B(""));
					return ERROR_ARGUMENT;
				}
			}
			else if (actual.equalsIgnoreCase(unnamed.M.B("")) && next != null) { url = next; i++; }
			else if (actual.equalsIgnoreCase(unnamed.M.B("")) && next != null) { user = next; i++; }
			else if (actual.equalsIgnoreCase(unnamed.M.B(""))) { trustAllCertificates(); }
			else if (actual.equalsIgnoreCase(unnamed.M.B(""))) { verifyUpload = true; }
			else if (actual.equalsIgnoreCase(unnamed.M.B("")) && next != null) { password = next; i++; }
			else if (actual.equalsIgnoreCase(unnamed.M.B(""))) { execOption = true; }
			else if (actual.equalsIgnoreCase(unnamed.M.B("")) && next != null) { alias = next; i++; }
			else if (actual.equalsIgnoreCase(unnamed.M.B("")) && next != null) { target = next; i++; }
			else if (actual.equalsIgnoreCase(unnamed.M.B("")) && next != null) { 
				// Takes the first value unconditionally, then keeps adding the following arguments
				// until one starts with the checked prefix.
				i++; 
				values.add(next);
				// j and i both grow by one per pass, so j equals i throughout and j <
				// args.length-1 keeps args[i+1] in bounds. With 5 args and i=2, the loop can add
				// args[3] and args[4] only.
				for (int j=i; j<args.length-1; j++) {
					
					if (args[i+1].startsWith("")) { break; }
					String nextArg = args[i+1];
					values.add(nextArg);
					i++;
				}
			} 
		}
		
		// No operation was selected: the usage text is printed and the result is ERROR_ARGUMENT.
		if (mode==MODE_NONE) { printUsage(); return ERROR_ARGUMENT; }
		
		// MODE_COPY bypasses the connection and goes directly to the final return.
		if (mode != MODE_COPY) {
			// Connect
			int result = connect(url, user, password, alias);
			// On a connection failure, connect's own error code is returned unchanged.
			if (result==EXIT_OK) {
				if (mode == MODE_DOWNLOAD_FILE) {
					if (values.size() == 0) { printUsage(); return 2; }
					// For downloads, target is the remote path and the first value is the local
					// destination folder. For uploads, target is the remote folder and the values
					// are the local paths.
					return downloadFiles(target, values.get(0), execOption); 
				} else if (mode==MODE_RECURSIVE){
					if (values.size() == 0) { printUsage(); return 2; }
					return downloadRecursive(target, values.get(0), execOption);
				} else if (mode==MODE_LIST){
					return listFolder(target);
				} else if (mode==MODE_UPLOAD_FILE){
					return uploadEach(target, values, verifyUpload);
				} else if (mode==MODE_SYNC){
					if (values.size() == 0) { printUsage(); return 2; }
					return this.uploadDirectory(target, values.get(0), verifyUpload);
				}				
			} else {
				return result;
			}
		}

		// Any mode that no branch handles, including MODE_COPY, ends here with 2, the value of
		// ERROR_USAGE.
		return 2;
	}
	
	/**
	 * Mirrors a remote folder tree under the local directory, recursing into each sub-folder with
	 * the same wildcard. Returns ERROR_IO only for a failure at this level, because the results of
	 * nested calls and downloads are not checked.
	 */
	private int downloadRecursive(String target, String directory, boolean execOption) {
		File folder = new File(target);
		String oversel = folder.getName();
		
		FileUploader uploader = new FileUploader();
		
		String wildcard = "";
		try {
			if (oversel.indexOf('*') >= 0) {
				target = folder.getParent();
				if (target==null) target = "";
				wildcard = oversel;
			}
			
			List<FileEntry> files = uploader.listFiles(connection, cookie, currentEntry.getName(), target, wildcard);
			
			for (FileEntry se : files) {
				// Each listed name must be a single plain component before it is joined to the
				// local directory, so no entry can create or write anything outside that
				// directory.
				if (!isPlainFileName(se.getFileName())) {
					System.err.println("Invalid file name: " + se.getFileName());
					continue;
				}
				if (se.isFolder()) {
					File newFolder = new File(directory, se.getFileName());
					// Missing local sub-folders are created before the recursive call writes into
					// them. The result of mkdirs is not checked here.
					if (!newFolder.exists()) { 
						newFolder.mkdirs();
					}
					String selection = "";
					if (wildcard.length() > 0) {
						selection = ""+wildcard;
					}
					// The child's remote path keeps the pattern, so the next level splits it off
					// again and filters with it.
					downloadRecursive(target+""+se.getFileName()+selection, newFolder.getAbsolutePath(), execOption);
				} else {
					download(target+""+se.getFileName(), directory, execOption);
				}
			}
			
		} catch (IOException e) {
			System.err.println(unnamed.M.B("")+e.getMessage());
			return ERROR_IO; 
		} catch (VelroniaException e) {
			System.err.println(unnamed.M.B("")+e.getMessage());
			return ERROR_IO; 
		}
		return EXIT_OK;
	}

	
	@Override
	public boolean isUploadAborted() {
		// Always false, so the uploader is never asked to stop part-way.
		return false;
	}

	/**
	 * Accepts a name only if it is non-empty, is not "." or "..", and has no path separator. For
	 * example, "a/b" fails because new File("a/b").getName() is "b".
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}

	/**
	 * Installs a trust manager whose checks accept every certificate chain as the default SSL
	 * socket factory for HttpsURLConnection. This is process-wide and applies to any connection
	 * that uses that default.
	 */
	private void trustAllCertificates() {

		TrustManager[] trustAllCerts = new TrustManager []{new X509TrustManager() {
			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {return null;}
			@Override
			public void checkClientTrusted(X509Certificate[]  certs, String authType) throws CertificateException {}
			@Override
			public void checkServerTrusted(X509Certificate[]  certs, String authType) throws CertificateException { }		
		}};
		 
		 // Install the all-trusting trust manager
		 SSLContext sc;
		try 
		{
			sc = SSLContext.getInstance ("SSL");
			sc.init (null, trustAllCerts, new SecureRandom ());
			// Any failure while building the context is printed and otherwise ignored, and
			// argument parsing goes on with the previous default factory.
			HttpsURLConnection.setDefaultSSLSocketFactory (sc.getSocketFactory ());
		}  catch (final Exception e)  
		{
			System.out.println (e.getMessage ());
		}
	}

	@Override
	public boolean downloadStatusUpdate(long total, long soFar, int count) {
		long localPercent;
		// When soFar equals total, the result is 100 without dividing, which also covers a
		// zero-byte file where both are 0.
		if (total == soFar) {
			localPercent = 100;
		} else {
			localPercent = soFar * 100 / total;
		}
		if (localPercent > lastPercent) {

			// Before the new value is printed, one string is written for each character of the
			// previously shown percentage text.
			if (lastPercent > 0) {
				String sPercent= unnamed.M.B("")+lastPercent+unnamed.M.B("");
				for (int i=0; i<sPercent.length(); i++) {
					System.out.print(unnamed.M.B(""));
				}
			}
			lastPercent = localPercent;
			System.out.print(unnamed.M.B("")+lastPercent+unnamed.M.B(""));
		}
		
		if (localPercent == 100) {
			System.out.println(unnamed.M.B(""));
		}

		// Always true, so the download is never cancelled from here.
		return true;
	}


	/**
	 * Credentials built by connect or listEntries. Every URL for a transfer is derived from it.
	 */
	private Credentials connection;
	/**
	 * Upload the entire directory including sub directories and files in all
	 * sub directories
	 */
	public static final int MODE_SYNC = 9;
	/**
	 * Folder selected by connect or selectEntry. The transfer routines read its name and, for
	 * uploads, its active flag.
	 */
	private FolderOption currentEntry = null;

	public UploadSession(){
		
	}
	
	/**
	 * Configures this upload session with a set of connection strings and
	 * selects the folder identified by the alias.
	 * 
	 * @param url URL of the web file manager server. 
	 * @param user User name that can be used to access folders associated with this user. 
	 * @param password Plain text password
	 * @param alias Alias that identifies which folder to use.
	 * @return Error code indicating success or reason for failure.
	 */
	public int connect(String url, String user, String password, String alias) {
		try {
			connection = buildConnection(url, user, password, alias);
		} catch (MalformedURLException e) {
			return ERROR_CONNECTION;
		}
		if (connection==null) return ERROR_USAGE;
		int result = fetchEntries(connection);
		if (result==EXIT_OK) {
			if (alias.equals(unnamed.M.B(""))) {
				alias = "";
			}
			for (FolderOption fo : entries) {
				if (fo.getName().equals(alias)) {
					currentEntry = fo;
					return EXIT_OK;
				}
			}
			System.err.println(unnamed.M.B("")+alias+unnamed.M.B(""));
			return ERROR_NOT_FOUND;
		}
		return result;
	}
	
	/**
	 * Selects the first entry whose name equals alias exactly and returns true. On no match it
	 * returns false and leaves currentEntry as it was.
	 */
	public boolean selectEntry(String alias) {
		for (int i=0; i<entries.size(); i++) {
			if (entries.get(i).getName().equals(alias)) {
				currentEntry = entries.get(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Byte totals for the current upload batch. upload and uploadDirectory replace it, and
	 * bytesCopiedSoFar adds to it.
	 */
	private TransferStats progressCounter = new TransferStats();

	@Override
	public boolean bytesCopiedSoFar(File uploaded, long total, long bytesInLastChunkRead, int count, boolean showProgress) {
		progressCounter.addBytes(bytesInLastChunkRead);
		long localPercent = progressCounter.getPercent();
		if (localPercent > lastPercent) {

			if (lastPercent > 0) {
				String sPercent= unnamed.M.B("")+lastPercent+unnamed.M.B("");
				for (int i=0; i<sPercent.length(); i++) {
					System.out.print(unnamed.M.B(""));
				}
			}
			lastPercent = localPercent;
			// An extra string is printed before the number only when the new percentage is even.
			if (localPercent % 2 == 0) System.out.print(unnamed.M.B(""));
			System.out.print(unnamed.M.B("")+lastPercent+unnamed.M.B(""));
		}
		
		if (lastPercent == 100) {
			// Once 100 is shown, lastPercent jumps to 1000 so that no later callback prints again
			// until uploadFile resets it to 0 for the next file.
			lastPercent = 1000;
		}

		return true;
	}

	/**
	 * Uploads each local path in turn and returns 0. The results of the individual uploads are not
	 * collected.
	 */
	private int uploadEach(String target, List<String> targetPath, boolean execOption) {
		for (String fl : targetPath) {
			upload(target, fl, execOption);	
		}
		return 0;		
	}
	

	/**
	 * Fetch the entries associated with the current login credentials.
	 * The current list of entries is cleared and then updated with the most 
	 * recent information.
	 * @param connection Credentials to access the server
	 * @return Error code indicating success or reason for failure.
	 * Error codes are ERROR_CONNECTION, ERROR_REJECTED, ERROR_PROTOCOL, ERROR_LOGIN and EXIT_OK
	 */
	private int fetchEntries(Credentials connection) {
		entries.clear();
		HttpClient client = new HttpClient(cookie);
		// The request uses code 3, and the same number is the status code that signals success
		// below.
		Map<String, String> params = new FileUploader().buildParams(3, true, connection);
		try {
			String response = client.fetchString(connection.getBaseUrlString(true), params, "");
			// The cookie is stored right after the request, so every later call reuses this
			// session.
			cookie = client.getCookie();
			LoggingFW.log(10000, this, response);
			XmlResponse authResponse = new XmlResponse(response);
			if (authResponse.getStatusCode() == 3) {
				entries.addAll(authResponse.getPermissions());
			} else if (authResponse.getStatusCode() == 2) {
				System.out.println(unnamed.M.B(""));
				return ERROR_REJECTED;
			} else if (authResponse.getStatusCode() == -5) {
				System.out.println(unnamed.M.B(""));
				return ERROR_LOGIN;
			} else {
				// 6 and 3 below are the values of ERROR_PROTOCOL and ERROR_CONNECTION.
				return 6;
			}
		} catch (IOException e) {
			System.err.println(unnamed.M.B("")+e.getMessage());
			return 3;
		}
		return EXIT_OK;
	}
	
	public int downloadFiles(String remoteFile, String localFolder, boolean checkSum) {
		File folder = new File(remoteFile);
		String oversel = folder.getName();
		try {
			if (oversel.indexOf('*') >= 0) {
				remoteFile = folder.getParent();
				if (remoteFile==null) remoteFile = "";
				
				FileUploader uploader = new FileUploader();
				List<FileEntry> files = uploader.listFiles(connection, cookie, currentEntry.getName(), remoteFile, oversel);
				for (FileEntry se : files) {
					// Sub-folders are skipped, so the pattern form downloads plain files only. The
					// result of each download is not checked, and EXIT_OK follows.
					if (se.isFolder()) {
						// Skip folders
					} else {
						download(remoteFile+""+se.getFileName(), localFolder, checkSum);
					}
				}
			} else {
				// Without a pattern, the result of the single download becomes this method's
				// result.
				return download(remoteFile, localFolder, checkSum);
			}
			
		} catch (IOException e) {
			System.err.println(unnamed.M.B("")+e.getMessage());
			return ERROR_IO; 
		} catch (VelroniaException e) {
			System.err.println(unnamed.M.B("")+e.getMessage());
			return ERROR_IO; 
		}
		return EXIT_OK;
	}

	// DOWNLOAD METHODS
	public int download(String targetPath, String localFolder, boolean verifyChecksum) {
		HttpClient client = new HttpClient(cookie);
		
		File remoteFile = new File(targetPath);
		// Names of "." or ".." are refused before any local path is built from them.
		if (remoteFile.getName().equals(".") || remoteFile.getName().equals("..")) {
			System.err.println("Invalid file name: " + targetPath);
			return ERROR_DOWNLOAD;
		}
		// The local file keeps only the last name component of the remote path, so "a/b/c.txt"
		// lands as localFolder/c.txt.
		File localFile = new File(localFolder, remoteFile.getName()); 
		if (!localFile.getParentFile().exists()) {
			// If the destination folder is missing it is created, and failing that the method
			// returns ERROR_IO before any network request.
			if (!localFile.getParentFile().mkdirs()) {
				System.out.println(unnamed.M.B("")+localFile.getParentFile());	
				return ERROR_IO;
			}
		}				
		String localUrl = connection.buildUrlWithPath(currentEntry.getName(), targetPath);
		try {
			System.out.println(unnamed.M.B("")+targetPath+unnamed.M.B("")+localFile);
			// Resets the display so that the progress of this file starts from zero in
			// downloadStatusUpdate.
			lastPercent = 0;
			boolean uploaded = client.download(localFile, localUrl, this, false);
			if (!uploaded) {
				System.err.println(unnamed.M.B("")+targetPath);
				return ERROR_DOWNLOAD;				
			} 
			// Nothing to print for success

			if (verifyChecksum) {
				// Verify
				client = new HttpClient(cookie);
				// The file name is cut from the end of the remote path, so "a/b/c.txt" gives base
				// "a/b/" for the check request.
				String base = targetPath.substring(0, targetPath.length()-remoteFile.getName().length());
				String checkUrl = connection.buildUrlWithParts(CODE_CHECK, currentEntry.getName(), base, remoteFile.getName());
				String response = client.fetchString(checkUrl, 30000);
				LoggingFW.log(10000, this, response);
				XmlResponse authResponse = new XmlResponse(response);
				// A reply that cannot be loaded is only logged at level 40000. Neither outcome
				// changes the result, which stays EXIT_OK.
				if (!authResponse.isLoaded()) {
					LoggingFW.log(40000, this, unnamed.M.B("")+targetPath+unnamed.M.B("")+response);
				} else if (authResponse.getStatusCode() == CODE_CHECK) {
					System.out.println(remoteFile.getName()+unnamed.M.B(""));
					LoggingFW.log(10000, this, unnamed.M.B(""));
				}
			}
		} catch (FileNotFoundException fnf) {
			System.err.println(unnamed.M.B(""));
			return ERROR_DOWNLOAD; 
		} catch (IOException ioe) {
			System.err.println(ioe.getMessage());
			return ERROR_CONNECTION;
		}
		return EXIT_OK;	
	}


	/**
	 * Walks a local folder depth-first, mirroring its sub-folders as remote paths and uploading
	 * each file. Returns 1 only when the top folder is missing, is not a directory or cannot be
	 * listed.
	 */
	private int uploadDirectory(String targetPath, String localFolder, boolean execOption) {
		File local = new File(localFolder);
		if (!local.exists()) { 
			System.err.println(unnamed.M.B("")+localFolder+unnamed.M.B("")); 
			return 1; 
		}
		if (!local.isDirectory()) { 
			System.err.println(localFolder+unnamed.M.B("")); 
			return 1; 
		}
		File []children = local.listFiles();
		if (children==null) {
			System.err.println(unnamed.M.B("")+localFolder+unnamed.M.B(""));
			return 1;
		}
		for (int j=0; (children!=null && j<children.length); j++) {
			if (children[j].isDirectory()) {
				// Results of the nested calls are not checked, so a failing sub-folder does not
				// stop the remaining entries.
				uploadDirectory(targetPath+""+children[j].getName(), children[j].getAbsolutePath(), execOption);
			} else if (children[j].isFile()) {
				// Each file gets a fresh counter whose total is that file's size, so the progress
				// shown here runs from 0 to 100 per file.
				progressCounter = new TransferStats();
				progressCounter.setTotal(children[j].length());
				progressCounter.setStatus(1);
				progressCounter.reset(1, children[j].getName(), children[j].length());
				uploadFile(targetPath, children[j], execOption);
			}
		}
		return 0;
	}

	/**
	 * Uploads one local file, or every file in its parent folder that matches a '*' pattern in the
	 * name. Only the single-file form returns the upload's own result.
	 */
	public int upload(String targetPath, String localPath, boolean execOption) {
		File local = new File(localPath);
		String name = local.getName();
		progressCounter = new TransferStats();
		
		if (name.indexOf('*') >= 0) {
			String parent = local.getParent();
			if (parent==null) parent = "";
			FileNameFilter selection = new FileNameFilter(name);
			File directory = local.getParentFile();
			// A pattern with no parent folder, such as "*.txt" alone, is refused with 1.
			if (directory == null) {
				System.err.println(unnamed.M.B(""));
				return 1;
			}
			File []matchs = directory.listFiles(selection);
			// All matches share one total, so the progress spans the batch. For example, files of
			// 100 and 300 bytes give a total of 400, and the first finishing shows 25%.
			long total = 0;
			for (File match : matchs) {
				total += match.length();
			}
			for (int idx=0; idx < matchs.length; idx++) {
				progressCounter.setTotal(total);
				progressCounter.setStatus(matchs.length);
				// The counter is told the position (from 1) and the size of each file before it is
				// sent.
				progressCounter.reset(idx+1, matchs[idx].getName(), matchs[idx].length());
				uploadFile(targetPath, matchs[idx], execOption);				
			}
		} else {
			progressCounter.setTotal(local.length());
			progressCounter.setStatus(1);
			progressCounter.reset(1, local.getName(), local.length());
			return uploadFile(targetPath, local, execOption);
		}
		return EXIT_OK;
	}

	/**
	 * Returns a list of target folders that are accessible through the
	 * specified login credentials.
	 * 
	 * @param url URL of the web file manager server. 
	 * @param user User name that can be used to access folders associated with this user. 
	 * @param password Plain text password
	 * @param names Return list of folders names that are accessible through the login credentials.
	 * @return Error code indicating success or reason for failure.
	 */
	public int listEntries(String url, String user, String password, List<String> names) {		
		try {
			connection = newConnection(url, user, password);
		} catch (MalformedURLException e) {
			return 3;
		}
		if (connection==null) return ERROR_USAGE;
		int result = fetchEntries(connection);
		if (result==EXIT_OK && names !=null) {
			for (FolderOption fo : entries) {
				names.add(fo.getName());
			}
		}
		return result;
	}


	/**
	 * Sets up version information and one system property, then exits the JVM with the code from
	 * run.
	 */
	public static void main(String[] args) {
		VersionInitializer.initVersion();
		
		final UploadSession session = new UploadSession();
		System.setProperty("", unnamed.M.B(""));
		System.exit(session.run(args));
	}
	
	/**
	 * Checks url, user, password and alias in that order. The first one missing or blank prints a
	 * message plus the usage text and yields null, which connect turns into ERROR_USAGE.
	 */
	private Credentials buildConnection(String url, String user, String password, String alias) throws MalformedURLException {
		if (url != null && url.trim().length() > 0) {
			if (user != null && user.trim().length() > 0) {
				if (password != null && password.trim().length() > 0) {
					if (alias == null || alias.trim().length() == 0) {
						System.err.println(unnamed.M.B(""));
						printUsage();
						return null;
					}
					Credentials cred = new Credentials();
					cred.setBaseUrl(new URL(url));
					// The user is stored through setSessionToken and the password through
					// setHostName. The alias is checked above but is not stored in the
					// credentials.
					cred.setSessionToken(user);
					cred.setHostName(password);
					return cred;
				} else {
					System.err.println(unnamed.M.B(""));
					printUsage();
					return null;					
				}
			} else {
				System.err.println(unnamed.M.B(""));
				printUsage();
				return null;					
			}
		} else {
			System.err.println(unnamed.M.B(""));
			printUsage();
			return null;					
		}
	}

	/**
	 * Builds credentials without any blank checks. A malformed URL surfaces as
	 * MalformedURLException to listEntries.
	 */
	private Credentials newConnection(String url, String user, String password) throws MalformedURLException {
		Credentials cred = new Credentials();
		cred.setBaseUrl(new URL(url));
		cred.setSessionToken(user);
		cred.setHostName(password);
		return cred;
	}


	/**
	 * Prints one row per entry in the remote folder, followed by a line with the count and the
	 * summed value.
	 */
	private int listFolder(String targetPath) {
		FileUploader uploader = new FileUploader();
		try {
			
			// The stream wraps System.out with autoflush and a named charset. An unsupported
			// charset name would raise UnsupportedEncodingException, an IOException caught below.
			PrintStream ps = new PrintStream(System.out, true, "");
			System.out.println(unnamed.M.B("")+targetPath + "\r\n\r\n");
			int total = 0;
			long totalSize = 0;
			List<FileEntry> files = uploader.listFiles(connection, cookie, currentEntry.getName(), targetPath, "");
			for (FileEntry se : files) {
				String timestamp;
				if (se.isFolder()) {
					timestamp = unnamed.M.B("");
				} else {
					timestamp = FileUtils.formatNumber(se.getTimestamp());
					// For files only, the value from getTimestamp is shown in the column and added
					// to totalSize, which the summary line formats as a byte size. Folders add to
					// the count but not to the sum.
					totalSize += se.getTimestamp();
				}
				total++;
				// The label is padded to 23 characters and the middle column to 16, which keeps
				// the columns aligned across rows.
				ps.println(FileUtils.padLeft(se.getLabel(), 23, ' ')+(se.isFolder()?unnamed.M.B(""):unnamed.M.B(""))+FileUtils.padLeft(timestamp, 16, ' ')+unnamed.M.B("")+se.getFileName());
			}
			
			System.out.println(unnamed.M.B("")+total+unnamed.M.B("")+FileUtils.formatByteSize(totalSize));
		} catch (IOException e) {
			System.err.println(unnamed.M.B("")+e.getMessage());
			return ERROR_IO; 
		} catch (VelroniaException e) {
			System.err.println(unnamed.M.B("")+e.getMessage());
			return ERROR_IO; 
		}
		return EXIT_OK;
	}

	/**
	 * Prints the usage text with the full version from VersionManager. nl is a CRLF pair.
	 */
	private void printUsage() {
		String nl = "\r\n";
		
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B("")+VersionManager.getInstance().getFullVersion());
		System.out.println(nl+nl+unnamed.M.B("")+nl+unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B("")+nl);
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println("");
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println("");
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println("");
		System.out.println("");
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println("");
		System.out.println("");
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println("");
		System.out.println("");
		System.out.println("");
		System.out.println("");
		System.out.println("");
		System.out.println("");
	}

	/**
	 * Asks the server for the stored checksum of an uploaded file and compares it with the local
	 * file's hash. Returns 1 on a match, 2 on a mismatch, -5 if hashing fails, -1 or -2 for server
	 * status 2 or -5, -3 for any other status, and -4 on an I/O error.
	 */
	private int verifyChecksum(String targetPath, File file, String alias) {
		HttpClient client = new HttpClient(cookie);
		Map<String, String> params = new FileUploader().buildParams(CODE_CHECKSUM, true, connection);
		params.put(unnamed.M.B(""), alias+unnamed.M.B(""));
		params.put(unnamed.M.B(""), targetPath);
		try {
			String url = connection.getBaseUrlString(true);
			String response = client.fetchString(url, params);
			LoggingFW.log(10000, this, response);
			XmlResponse authResponse = new XmlResponse(response);
			if (authResponse.getStatusCode() == CODE_CHECKSUM) {
				try {
					String expectedCheckSum = authResponse.getPayloadValueOr(unnamed.M.B(""), unnamed.M.B(""));
					String actualCheckSum = HashUtil.hashFile(file);
					// The comparison ignores case, so the same hash in upper or lower case hex
					// counts as a match.
					if (expectedCheckSum.equalsIgnoreCase(actualCheckSum)) {
						return 1;
					} else {
						return 2;
					}
				} catch (VelroniaException e) {
					return -5;
				}
			} else if (authResponse.getStatusCode() == 2) {
				return -1;
			} else if (authResponse.getStatusCode() == -5) {
				return -2;
			} else {
				return -3;
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.M.B("")+e.getMessage());
			return -4;
		}
	}	

	/**
	 * Request code of the checksum query. The same value is the status expected back when the
	 * server answers with a checksum.
	 */
	private static final int CODE_CHECKSUM = 24;
	
	/**
	 * Uploads one local file into the selected folder, printing a message and returning a code on
	 * each failure. When checkSum is set, it verifies the stored copy afterwards.
	 */
	private int uploadFile(String targetPath, File remoteFile, boolean checkSum) {
		if (!remoteFile.exists()) {
			System.err.println(remoteFile.getAbsolutePath()+unnamed.M.B(""));
			return 1;
		}
		System.out.println(unnamed.M.B("")+remoteFile.getName());

		// Resets the display so that bytesCopiedSoFar prints the progress of this file from the
		// start.
		lastPercent = 0;

		// The file name is appended to the remote folder path. The constant goes in between only
		// when the path ends with neither checked suffix.
		if (!targetPath.endsWith("") && !targetPath.endsWith(unnamed.M.B(""))) {
			targetPath += ""+remoteFile.getName();							
		} else {
			targetPath += remoteFile.getName();
		}
		// An inactive folder entry refuses uploads with 4, the value of ERROR_REJECTED.
		if (!currentEntry.isActive()) {
			System.err.println(unnamed.M.B(""));
			return 4;
		}
		String alias = currentEntry.getName();
		// When the path starts with the checked prefix, its first character is dropped before the
		// path is normalised.
		targetPath = targetPath.startsWith("")?targetPath.substring(1):targetPath;
		
		String localUrl = connection.buildEncodedUrl(alias);
		String remotePath = connection.normalizePath(targetPath);
		FileUploader uploader = new FileUploader();
		StringBuffer err = new StringBuffer();
		// Passing this as the control object routes chunk progress to bytesCopiedSoFar and abort
		// checks to isUploadAborted. Any failure text is collected in err.
		boolean uploaded = uploader.uploadChunks(this, remoteFile, localUrl, remotePath, 0, err, cookie, checkSum);
		if (!uploaded) {
			System.out.println(err);
			return ERROR_IO;
		} else {
			if (checkSum) {
				// Uses the path and alias of this upload. A non-1 result is printed as a number,
				// but the return value stays EXIT_OK.
				int result = verifyChecksum(targetPath, remoteFile, alias);
				if (result==1) {
					System.out.println();
					System.out.println(unnamed.M.B(""));
				} else {
					System.out.println(unnamed.M.B("")+result);
				}
			}
		}
		return EXIT_OK;	
	}
	
}
