/*
 * Runs a command-line client that logs in to a remote file service over HTTP, picks one named
 * server from the login reply, and then uploads, downloads or lists files there. runArgs parses
 * options into an operation code, calls connect (which runs login and sets selectedServer), and
 * then sends the code to one of the transfer methods. Every later request reuses the cookie that
 * login stores in sessionToken and the settings built by createConfig, so connect must succeed
 * before any transfer method runs. The same object also acts as the progress callback for
 * transfers, and lastPercent is reset before each file so progress starts at zero.
 */
package com.velronia.wefmanager.upload;

import com.velronia.sradef.backup.Updater;
import com.velronia.wefmanager.client.AppletSettings;
import com.velronia.wefmanager.client.ClientEntry;
import com.velronia.wefmanager.client.ProxySettings;
import com.velronia.wefmanager.client.ServerInfo;
import com.velronia.wefmanager.client.ServerResponse;
import com.velronia.wefmanager.license2.ConfigMigrator;
import com.velronia.web.HttpClient;
import com.velronia.web.ProgressCallback;
import com.velronia.util.Digests;
import com.velronia.util.PatternFileFilter;
import com.velronia.util.LineParser;
import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;
import com.velronia.config.ProcessingException;

import unnamed.StringDecoder;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class FileTransferCli implements ProgressCallback, Cancellable {
	
	/**
	 * Highest percentage already printed, shared by both progress callbacks; uploadFileTo and
	 * downloadFile reset it to 0 before each file, and onChunkProgress moves it to 1000 after 100
	 * so nothing more prints until the next reset.
	 */
	private long lastPercent;
	
	/**
	 * Holds upload totals and the bytes sent so far, used to turn chunk progress into a
	 * percentage; the upload methods replace it for each batch or file so counts never carry over.
	 */
	private ProxySettings proxySettings;

	/**
	 * Despite its name, this value is sent as the command code in uploadAndVerify and is also the
	 * response code treated there as success.
	 */
	private static final int BUFFER_SIZE = 24;
	
	
	public static final int NO_ERROR = 0;
	
	/**
	 * Passed to FileUploader.uploadChunks as its delay argument, so no wait is requested between
	 * chunk attempts.
	 */
	private static final int CHUNK_RETRY_DELAY_MILLS = 0;
	public static final int RETRY_DELAY = 4;
	
	public static final int CHUNK_LIMIT = 6;
	
	/**
	 * Empty until login stores the server cookie here; every later HttpClient and sendCommand call
	 * passes it so requests belong to the logged-in session.
	 */
	private String sessionToken = "";
	
	private static final int LOGIN_OP = 3;
	private static final int SEARCH_OP = 5;
	public static final int LIST_OP = 5;
	public static final int UPLOAD_OP = 3;
	private static final int DOWNLOAD_OP = 1;
	
	public static final int VERBOSE_LEVEL= 2;
	public static final int PROGRESS_STEP= 9;
	
	/**
	 * Connection settings (URL, user, password) built by createConfig or createBasicConfig; null
	 * until connect or listServers runs, and the transfer methods dereference it.
	 */
	private AppletSettings config;
	private static final int MAX_RETRIES = 9;
	private static final int MAX_PATH_DEPTH = 6;
	
	public static final int SUCCESS_CODE = 1;
	private static final int SERVER_ERROR_CODE = 2;
	private static final int READ_TIMEOUT_CODE = 4;
	private static final int TIMEOUT_CODE = 7;
	private static final int ACCESS_DENIED_CODE = 8;
	
	
	public static final int EXIT_OK_CODE = 7;
	public static final int EXIT_ERROR_CODE = 8;
	
	/**
	 * Server chosen by connect or selectServer; the transfer methods call getName or isEnabled on
	 * it, so it must be set first.
	 */
	private ServerInfo selectedServer = null;
	/**
	 * Filled only by a successful login and cleared at the start of every login call.
	 */
	private List<ServerInfo> servers = new ArrayList<ServerInfo>();
	

	/**
	 * Starts with an empty ProxySettings so a progress callback has something to update before any
	 * upload sets totals.
	 */
	public FileTransferCli(){
		proxySettings = new ProxySettings();
	}
	
	
	/**
	 * Used as the command code for the follow-up request in downloadFile and as the response code
	 * that makes it print its message.
	 */
	private static final int PROTOCOL_VERSION = 14;
	/**
	 * Runs the config migration, creates a client, sets one system property and exits the JVM with
	 * the code from runArgs, so every return value there becomes the process exit status.
	 */
	public static void main(String[] args){
		ConfigMigrator.migrate();
		
		FileTransferCli instance = new FileTransferCli();
		System.setProperty("",StringDecoder.decode(""));
		int returnCode = instance.runArgs(args);
		System.exit(returnCode);
	}


	/**
	 * Reads options in pairs, taking the next argument as the value; each option that uses a value
	 * moves i forward once more so the value is not read again as an option. Options that match no
	 * test are skipped silently. Returns 1 for usage errors, and otherwise the result of connect
	 * or of the chosen operation.
	 */
	private int runArgs(String[] args) {

		String urlStr = null;
		String user = null;
		String password = null;
		String serverStr = null;
		
		String remotePath = "";
		boolean verbose = false;
		
		List<String> sources = new ArrayList<String>();
		
		boolean overwrite = false;
		
		// Default values
		int operation = 0;
		
		int i = 0;
		while (i < args.length) {
			String option = args[i];
			String value = null;
			// The last argument has no following value, so value stays null and every option that
			// needs one is skipped for it.
			if (i < args.length - 1) {
				value = args[i + 1];
			}

			// Maps each accepted operation word to a code: 2 download, ACCESS_DENIED_CODE download
			// directory, 1 upload, 9 upload directory, 6 list, EXIT_OK_CODE returns early;
			// LOGIN_OP, 5 and READ_TIMEOUT_CODE reach connect and then fall through to return 2.
			if (option.equalsIgnoreCase(StringDecoder.decode("")) && value != null) {
				if(value.equalsIgnoreCase(StringDecoder.decode("")) || value.equals("")){
					operation = 2;
					i++;
				
				} else if(value.equalsIgnoreCase(StringDecoder.decode("")) || value.equals(StringDecoder.decode(""))){
					operation = ACCESS_DENIED_CODE;
					i++;
	
				} else if(value.equalsIgnoreCase(StringDecoder.decode("")) || value.equals(StringDecoder.decode(""))){
					operation = 1;
					i++;
					
				} else if(value.equalsIgnoreCase(StringDecoder.decode("")) || value.equals(StringDecoder.decode(""))){
					operation = 9;
					i++;
	
				} else if(value.equalsIgnoreCase(StringDecoder.decode("")) || value.equals(StringDecoder.decode(""))){
					operation = LOGIN_OP;
					i++;
					
				} else if(value.equalsIgnoreCase(StringDecoder.decode("")) || value.equals("")){
					operation = 5;
					i++;
					
				} else if(value.equalsIgnoreCase(StringDecoder.decode("")) || value.equals("")){
					operation = READ_TIMEOUT_CODE;
					i++;
					
				} else if(value.equalsIgnoreCase(StringDecoder.decode("")) || value.equals(StringDecoder.decode(""))){
					operation = 6;
					i++;
					
				} else if(value.equalsIgnoreCase(StringDecoder.decode("")) || value.equals(StringDecoder.decode(""))){
					operation = EXIT_OK_CODE;
					i++;
					
				} else {
					System.err.println("" + value + StringDecoder.decode(""));
					return 1;
				}
				
			} else if(option.equalsIgnoreCase(StringDecoder.decode("")) && value != null) {
				urlStr = value;
				i++;
				
			} else if(option.equalsIgnoreCase(StringDecoder.decode("")) && value != null) {
				user = value;
				i++;
				
			} else if(option.equalsIgnoreCase(StringDecoder.decode(""))){
				installTrustAllSsl();
				
			} else if(option.equalsIgnoreCase(StringDecoder.decode(""))){
				overwrite = true;
				
			} else if(option.equalsIgnoreCase(StringDecoder.decode("")) && value != null) {
				password = value;
				i++;
				
			} else if(option.equalsIgnoreCase(StringDecoder.decode(""))){
				verbose = true;
				
			} else if(option.equalsIgnoreCase(StringDecoder.decode("")) && value != null) {
				serverStr = value;
				i++;
				
			} else if(option.equalsIgnoreCase(StringDecoder.decode("")) && value != null) {
				remotePath = value;
				i++;
					
			} else if(option.equalsIgnoreCase(StringDecoder.decode("")) && value != null) {
				sources.add(value);
				i++;
				
				while(i < args.length - 1 && !args[i + 1].startsWith("")){
					sources.add(args[i+1]);
					i++;
				}
			}
			
			// This shared step always moves past the option itself; the value, if used, was
			// skipped inside its branch.
			i++;
		} // .......................... Read command line options
		
		// No operation option was given, so usage is printed and 1 is returned before any network
		// work happens.
		if (operation == 0){
			printUsage();
			return 1;
		}

		// This operation code ends the run with 2 before any login is attempted.
		if(operation == EXIT_OK_CODE){
			return 2;			
		}
		
		int t;
		// Any nonzero connect result is returned as the exit code, for example 3 for a malformed
		// URL or 7 when no server has the requested name.
		if((t = connect(urlStr, user, password, serverStr)) != 0){
			return t;
		}
		
		
		
		// The download branches use only the first source and pass the verbose flag as the third
		// argument of downloadMatching and downloadRecursive.
		if(operation == 2){ // .................. Download

			if(sources.size() == 0){
				printUsage();
				return 2;
			}
			
			return downloadMatching(remotePath, (String) sources.get(0), verbose);
	
		} else if(operation == ACCESS_DENIED_CODE){ // ........ Download directory

			if(sources.size() == 0){
				printUsage();
				return 2;
			}
			
			return downloadRecursive(remotePath, (String) sources.get(0), verbose);
			
		} else if(operation == 6){ // ........ List directory

			return printDirectory(remotePath);
			
		} else if(operation == 1){ // .................... Upload
			
			// Every source is uploaded, and transferEach returns NO_ERROR even when single files
			// fail.
			return transferEach(remotePath, sources, overwrite);
			
		} else if(operation == 9){ // .............. Upload directory
			
			if(sources.size() == 0){
				printUsage();
				return 2;
			}
			
			return uploadDirectory(remotePath, (String) sources.get(0), overwrite);
			
		}
		
		// Reached by operation codes that pass connect but have no branch here.
		return 2;
	}
	

	/**
	 * Returns 3 for a malformed URL, 2 when createConfig rejects an empty argument, the login code
	 * when login fails, and 7 when no listed server has the requested name; NO_ERROR means
	 * selectedServer is now set.
	 */
	public int connect(String urlStr, String username, String password, String serverStr){
		try {
			config = createConfig(urlStr, username, password, serverStr);
		} catch (MalformedURLException e) {
			return 3;
		}
		if (config == null){
			return 2;
		}
						
		int t;
		if((t = login(config)) == NO_ERROR){
			// One decoded server name is replaced by the empty string before matching, so that
			// input selects a server whose name is empty.
			if (serverStr.equals(StringDecoder.decode(""))){
				serverStr = "";
			}
			// The first server whose name is an exact, case-sensitive match wins.
			for (ServerInfo server : servers) {
				ServerInfo temp = (ServerInfo) server;
				if (temp.getName().equals(serverStr)) {
					selectedServer = temp;
					return NO_ERROR;
				}
			}
			
			System.err.println(StringDecoder.decode("") + serverStr + StringDecoder.decode(""));
			return 7;
			
		} else {
			return t;
		}
	}




	/**
	 * Per-file results from uploadPath are ignored, so the caller only ever sees NO_ERROR.
	 */
	private int transferEach(String remotePath, List<String> sources, boolean overwrite){
		
		for(String source:sources){
			uploadPath(remotePath, source, overwrite);
			
		}
		
		return NO_ERROR;
	}


	/**
	 * Computes the percentage done as completed*100/totalLength, with integer division, e.g. 50 of
	 * 200 bytes gives 25. When the two lengths are equal it uses 100 directly, which also covers 0
	 * of 0 without dividing. The label is reprinted only when the value goes up, and the method
	 * always returns true.
	 */
	@Override
	public boolean shouldContinue(long totalLength, long completed, int fileIndex) {
		long percent = 0;
		
		if(totalLength == completed){
			percent = 100;
			
		} else {
			percent = (completed * 100) / totalLength; 
		}

		// Before the new label is printed, one decoded string is printed for each character of the
		// previous label; the first label (lastPercent 0) has nothing before it.
		if(percent > lastPercent){
			if(lastPercent > 0){
				
				int len = (StringDecoder.decode("") + lastPercent + StringDecoder.decode("")).length();
				for(int i = 0; i < len; i++){
					System.out.print(StringDecoder.decode(""));
				}
			}
			lastPercent = percent;
			System.out.print(StringDecoder.decode("") + lastPercent + StringDecoder.decode(""));
		}
		
		// A newline follows the 100 percent label so later output starts on a new line.
		if(percent == 100){
			System.out.println(StringDecoder.decode(""));
		}

		return true;
	}
	
	
	/**
	 * Records overallTransfered in proxySettings and reads the percentage from it, then prints the
	 * new label the same way as shouldContinue. An extra decoded string is printed first whenever
	 * the new percentage is even.
	 */
	@Override
	public boolean onChunkProgress(File localFile, long overallLength, long overallTransfered, int fileIndex, boolean zipped) {

		proxySettings.setTransferred(overallTransfered);
		long percent = proxySettings.getPercent();
		if(percent > lastPercent){
			if(lastPercent > 0){
				
				int len = (StringDecoder.decode("") + lastPercent + StringDecoder.decode("")).length();
				for(int i = 0; i < len; i++){
					System.out.print(StringDecoder.decode(""));
				}
			}
			lastPercent = percent;
			if(percent % 2 == 0){
				System.out.print(StringDecoder.decode(""));
			}
			System.out.print(StringDecoder.decode("") + lastPercent + StringDecoder.decode(""));
			
			
		}
		
		// Raising the value to 1000 after 100 keeps percent > lastPercent false for any later
		// chunk of this file, so 100 prints only once until the next reset to 0.
		if(lastPercent == 100){
			lastPercent = 1000;
		}

		return true;
	}



	/**
	 * Transfers driven by this client are never cancelled.
	 */
	@Override
	public boolean isCancelled() {
		return false;
	}


	/**
	 * Lists one remote directory and walks it depth-first: subfolders are created under dstPath
	 * and handled by a recursive call, and files go to downloadFile. Returns EXIT_ERROR_CODE if
	 * the listing fails, otherwise NO_ERROR, even when nested calls or single files fail.
	 */
	private int downloadRecursive(String downloadOptionStr, String dstPath, boolean overwrite){
		
		int t = NO_ERROR;
		File pathObj = new File(downloadOptionStr);
		String name = pathObj.getName();

		FileUploader uploader = new FileUploader();
		
		List<ClientEntry> entries;
		Iterator<ClientEntry> it;
		
		try {
			if(name.indexOf('*') >= 0){
				downloadOptionStr = pathObj.getParent();
				entries = uploader.sendCommand(config,sessionToken, selectedServer.getName(),downloadOptionStr, name);
				it = entries.iterator();
					
			} else {
				
				// Without a wildcard the whole path is the directory, and an empty filter lists
				// every entry.
				name = "";
				entries = uploader.sendCommand(config,sessionToken, selectedServer.getName(),downloadOptionStr, name);
				it = entries.iterator();
			}
			
			String parent = downloadOptionStr;
			while(it.hasNext()){
				ClientEntry entry = (ClientEntry) it.next();
				if(entry.isDirectory()){
					File newFolder = new File(dstPath,entry.getName());
					// Folders that would resolve outside dstPath are skipped, so a remote name
					// cannot place files above the target folder.
					if(!isWithin(new File(dstPath), newFolder)){
						continue;
					}
					if(!newFolder.exists()){
						newFolder.mkdirs();
					}
					String nameStr = "";
					// The wildcard pattern is added to the child path, so subfolders are listed
					// with the same filter.
					if(name.length() > 0){
						nameStr+= name;
					}
					downloadRecursive(parent + "" + entry.getName() + nameStr, newFolder.getAbsolutePath(), overwrite );
				
				} else {
					downloadFile(parent + "" + entry.getName(),dstPath, overwrite);
				}
			}
			
		} catch (IOException e) {
			System.err.println(StringDecoder.decode("") + e.getMessage());
			return EXIT_ERROR_CODE;
			
		} catch (ProcessingException e) {
			System.err.println(StringDecoder.decode("") + e.getMessage());
			return EXIT_ERROR_CODE;
		}
		
		return t;
	}

	

	private AppletSettings createBasicConfig(String urlStr, String username, String password) throws MalformedURLException{
		
		
		AppletSettings config = new AppletSettings();
		config.setUrl(new URL(urlStr));
		config.setUser(username);
		config.setPassword(password);
		
		return config;
	}




	/**
	 * Uses a '*' in the last path element as a remote filter and downloads each matching file into
	 * dstPath, skipping folders; a plain path is handed to downloadFile. Returns EXIT_ERROR_CODE
	 * if the listing fails and 0 afterwards, whatever the single downloads return.
	 */
	public int downloadMatching(String searchPath, String dstPath, boolean overwrite){
		
		File pathObj = new File(searchPath);

		String name = pathObj.getName(); // Filter
		if(name.indexOf('*') >= 0){
			String parent = pathObj.getParent();
			// A bare pattern with no directory part has a null parent, so the empty string is used
			// as the remote directory.
			if(parent == null){
				parent = "";
			}
			
			FileUploader uploader = new FileUploader();
			
			try {
				List<ClientEntry> entries = uploader.sendCommand(config,sessionToken, selectedServer.getName(),parent, name);
				
				for (ClientEntry ClientEntry : entries) {
					if(!ClientEntry.isDirectory()){
						downloadFile(parent+""+ClientEntry.getName(),dstPath, overwrite);
					}
				}
				
				
			} catch (IOException e) {
				System.err.println(StringDecoder.decode("") + e.getMessage());
				return EXIT_ERROR_CODE;
				
			} catch (ProcessingException e) {
				System.err.println(StringDecoder.decode("") + e.getMessage());
				return EXIT_ERROR_CODE;
			}
			
		} else {
			// The result of downloadFile is returned directly, e.g. 5 when the target resolves
			// outside dstPath.
			return downloadFile(searchPath,dstPath, overwrite);
		}

		return 0;
	}
	
	
	/**
	 * Prints the help text, including the version reported by Updater, to standard output.
	 */
	private void printUsage(){
		String nl = "\r\n";

		System.out.println(StringDecoder.decode(""));		
		System.out.println(StringDecoder.decode("") + Updater.getInstance().getVersion());

		System.out.println(nl + nl + StringDecoder.decode("") + nl + StringDecoder.decode(""));
		
		
		System.out.println(StringDecoder.decode(""));		

		System.out.println(StringDecoder.decode("") + nl);

		System.out.println(StringDecoder.decode(""));		
		System.out.println(StringDecoder.decode(""));	
		System.out.println(StringDecoder.decode(""));
		System.out.println("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));		
		System.out.println(StringDecoder.decode(""));		
		System.out.println(StringDecoder.decode(""));		
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));		
		System.out.println(StringDecoder.decode(""));		
		System.out.println(StringDecoder.decode(""));		
		System.out.println(StringDecoder.decode(""));		
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println("");		
		System.out.println("");		
		
		System.out.println(StringDecoder.decode(""));		
		System.out.println(StringDecoder.decode(""));
		System.out.println("");		
		System.out.println("");		

		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println("");		
		System.out.println("");		
		System.out.println("");		
		System.out.println("");		
		System.out.println("");		
		System.out.println("");		
	}
	
	/**
	 * Rejects a null or blank URL, user, password or server name by printing a message and usage
	 * and returning null, which connect turns into 2. Only a URL that java.net.URL cannot parse
	 * throws. The server name is checked here but not stored in the settings.
	 */
	private AppletSettings createConfig(String url, String username, String password, String serverName) throws MalformedURLException{
		AppletSettings config = null;
		
		if(url == null || url.trim().length() == 0){
			System.err.println(StringDecoder.decode(""));
			printUsage();
			return null;
			
		} else if(username == null || username.trim().length() == 0){
			System.err.println(StringDecoder.decode(""));
			printUsage();
			return null;
			
		} else if(password == null || password.trim().length() == 0){
			System.err.println(StringDecoder.decode(""));
			printUsage();
			return null;
			
		} else if(serverName == null || serverName.trim().length() == 0){
			System.err.println(StringDecoder.decode(""));
			printUsage();
			return null;

		} else {
			config = new AppletSettings();
			config.setUrl(new URL(url));
			config.setUser(username);
			config.setPassword(password);
		}
		
		return config;
	}
	
	/**
	 * Logs in without needing a server name and copies every server name the login returns into
	 * serversList. Returns 3 for a malformed URL, otherwise the login code; on failure, or with a
	 * null list, nothing is added.
	 */
	public int listServers(String url, String username, String password, List<String> serversList){
		try {
			config = createBasicConfig(url, username, password);
		} catch (MalformedURLException e) {
			return 3;
		}
		if (config == null){
			return 2;
		}
						
		int t;
		if((t = login(config)) == NO_ERROR && serversList != null){
			for (ServerInfo server : servers) {
				ServerInfo temp = (ServerInfo) server;
				serversList.add(temp.getName());
			}

			return t;
			
		} else {
			return t;
		}
	}
		
		
	private void installTrustAllSsl(){
		
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] {
		       new X509TrustManager() {
		    	   @Override
		    	   public X509Certificate[] getAcceptedIssuers() {
		               return null;
		           }
		           @Override
		           public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
		           }
		           @Override
		           public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
		           }
		       } 
		};
		 
		// Install the all-trusting trust manager
		try {
		   SSLContext sc = SSLContext.getInstance("SSL");
		   sc.init(null, trustAllCerts, new SecureRandom());
		   HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		
	}


	/**
	 * Uploads one local file, or every file in its folder that matches a '*' pattern in the last
	 * path element. A fresh ProxySettings is made first, so progress counts only this call. For a
	 * pattern the total size of all matches is summed up front and each upload gets its 1-based
	 * index, so the percentage covers the whole batch.
	 */
	public int uploadPath(String remotePath, String localPath, boolean overwrite) {

		File localPathObj = new File(localPath);
		
		String name = localPathObj.getName(); // Filter

		proxySettings = new ProxySettings();
		
		if(name.indexOf('*') >= 0){
			String parent = localPathObj.getParent();
			if(parent == null){
				parent = "";
			}
			
			PatternFileFilter lff = new LineParser().parse(name);
			
			File parentDirObj = localPathObj.getParentFile();
			if(parentDirObj != null){
				File fileList[] = parentDirObj.listFiles(lff);
				
				// Example: matches of 100 and 300 bytes give a total of 400, so the first file
				// finishing shows 25 percent.
				long totalLength = 0;
				for(File file:fileList){
					totalLength += file.length();
				}
				
				for (int i = 0; i < fileList.length; i++) {
					proxySettings.setTotalLength(totalLength);
					proxySettings.setFileCount(fileList.length);
					
					proxySettings.setCurrentFile(i + 1, fileList[i].getName(), fileList[i].length());
					uploadFileTo(remotePath, fileList[i], overwrite);		
				}
			} else {
				// A pattern with no directory part has no parent folder to search, so 1 is
				// returned.
				System.err.println(StringDecoder.decode(""));
				return 1;
			}
			
			
		} else {
			proxySettings.setTotalLength(localPathObj.length());
			proxySettings.setFileCount(1);
			proxySettings.setCurrentFile(1, localPathObj.getName(), localPathObj.length());

			// A single file returns its upload result directly; the pattern branch ignores
			// per-file results and returns 0.
			return uploadFileTo(remotePath, localPathObj, overwrite);
		}

		return 0;
	}


	/**
	 * Builds the remote path from remotePath and the file name, uploads the file in chunks, and
	 * with overwrite set asks the server for a checksum to compare. Returns 1 if the file is
	 * missing, 4 if the selected server is disabled, 8 if the upload fails, and NO_ERROR
	 * otherwise, even when the checksum does not match.
	 */
	private int uploadFileTo(String remotePath, File localFile, boolean overwrite) {
															 
		if(!localFile.exists()){
			System.err.println(localFile.getAbsolutePath() + StringDecoder.decode(""));
			return 1;
		}

		System.out.println(StringDecoder.decode("") + localFile.getName());
		// Resets progress so this file's percentages print from the start.
		lastPercent = 0L;

		String path;
		if(remotePath.endsWith("") || remotePath.endsWith(StringDecoder.decode(""))){
			path = remotePath + localFile.getName();
			
		} else {
			path = remotePath + "" + localFile.getName();
		}
		
		if(!selectedServer.isEnabled()){
			System.err.println(StringDecoder.decode(""));
			return 4;
		}

		String serverName = selectedServer.getName();
		if(path != null && path.startsWith("")){
			path = path.substring(1);
		}
        // The root folder comes from the selected server's name and the remote path from config,
        // and both are passed to uploadChunks.
        String effectiveFolder = config.getRootFolder(serverName); // Root
        String pathName = config.getRemotePath(path);

	    final StringBuffer pResponse = new StringBuffer();

	    FileUploader uploader = new FileUploader();

	    boolean status = uploader.uploadChunks(this, localFile, effectiveFolder, pathName, CHUNK_RETRY_DELAY_MILLS, pResponse, sessionToken, overwrite);
		
	    // On failure the server's reply, collected in pResponse, is printed before returning 8.
	    if(!status){
	    	System.out.println(pResponse);
	    	return 8;
	    	
	    } else if(overwrite){
	    	int cmp = uploadAndVerify(path, localFile, serverName);
	    	if(cmp == SUCCESS_CODE){
		    	System.out.println();
		    	System.out.println(StringDecoder.decode(""));
		    	
	    	} else {
		    	System.out.println(StringDecoder.decode("") + cmp); 
	    	}
	    }
	    
	    return NO_ERROR;
	}
	
	
	//.....................................
	private int uploadAndVerify(String remotePath, File localFile, String serverName) {
		
		String result = "";
		HttpClient client = new HttpClient(sessionToken);									   
		
		FileUploader ul = new FileUploader();
		// Sends a request with command code BUFFER_SIZE for the given server and path. Returns -1
		// for SERVER_ERROR_CODE, -2 for -5 and -3 for any other code but BUFFER_SIZE. After that
		// it returns 1 when the checksums match, 2 when they differ, -5 when the reply has no
		// checksum and -4 on a network error.
		Map<String, String> params = ul.buildParams(BUFFER_SIZE, true, config);
		params.put(StringDecoder.decode(""), serverName + StringDecoder.decode(""));
		params.put(StringDecoder.decode(""), remotePath);

		try {
			String url = config.getUrl(true);
			
			result = client.fetchText(url, params);

			Logger2.log(10000, this, result);

			ServerResponse sr = new ServerResponse(result);
			if(sr.getCode() != BUFFER_SIZE){
				return sr.getCode() == SERVER_ERROR_CODE? -1 : sr.getCode() == -5? -2 : - 3;
			}
			
			try {
				String value = sr.getValue(StringDecoder.decode(""), StringDecoder.decode(""));
				
				// The local checksum is compared ignoring case, so the same value written in upper
				// or lower case still counts as a match.
				String clientCrc = Digests.checksum(localFile);
				if (value.equalsIgnoreCase(clientCrc)) {				
					return 1;
				} else {
			        return 2;
			    }
				
			} catch (ProcessingException e) {
				// Don't worry if the CRC is not present
				return -5;
			}
			
		} catch (IOException e) {
			Logger2.log(40000, this, StringDecoder.decode("")+ e.getMessage());
			return -4;
		}
	}
	
	/**
	 * Downloads one remote file into dstPath under the file's own name, following redirects and
	 * reporting progress through this object. Returns 5 if the target resolves outside dstPath,
	 * the download fails or the file is not found, 8 if the folder cannot be created, 3 on other
	 * I/O errors, and 0 on success.
	 */
	public int downloadFile(String remoteFile, String dstPath, boolean overwrite) {
		
		HttpClient client = new HttpClient(sessionToken);
		
		File thisFile = new File(remoteFile);
		File dstFile = new File(dstPath, thisFile.getName());
		// The target is checked against dstPath before anything is written, so a name that
		// resolves elsewhere is refused.
		if(!isWithin(new File(dstPath), dstFile)){
			return 5;
		}

		if(dstFile.getParentFile().exists() == false){
			if(!dstFile.getParentFile().mkdirs()){
				System.out.println(StringDecoder.decode("")+ dstFile.getParentFile());
				return 8;
			}
		}
		
		String url = config.getDownloadUrl(selectedServer.getName(), remoteFile);
		
		try {
			System.out.println(StringDecoder.decode("") + remoteFile + StringDecoder.decode("")+ dstFile);
			
			lastPercent = 0L;
			boolean status = client.downloadWithRedirects(dstFile, url, this,false);
			if(!status){
				System.err.println(StringDecoder.decode("") + remoteFile);
				return 5;
			}
			// With the flag set, a second request with PROTOCOL_VERSION is sent for the same file,
			// with a 30-second timeout. An invalid reply is only logged, and a reply carrying
			// PROTOCOL_VERSION prints a message, so neither case changes the return value.
			if(overwrite) {
				HttpClient client2 = new HttpClient(sessionToken);									   

				// The parent is the remote path with the file name cut off the end, e.g.
				// "a/b/c.txt" gives "a/b/".
				String parent = remoteFile.substring(0,remoteFile.length() - thisFile.getName().length());
				String url2 = config.getCommandUrl(PROTOCOL_VERSION, selectedServer.getName(), parent,thisFile.getName());
				
				String result = client2.fetchTextWithTimeout(url2,30000);
				Logger2.log(10000, this, result);
				
				ServerResponse sr;
				if(!(sr = new ServerResponse(result)).isValid()){
					Logger2.log(40000, this, StringDecoder.decode("") 
							+ remoteFile + StringDecoder.decode("") + result);
					
				} else if(sr.getCode() == PROTOCOL_VERSION){
					System.out.println(thisFile.getName() + StringDecoder.decode(""));
					Logger2.log(10000, this, StringDecoder.decode(""));
				}
			}
			
		} catch (FileNotFoundException e) {
			System.err.println(StringDecoder.decode(""));
			return 5;

		} catch (IOException e) {
			System.err.println(e.getMessage());
			return 3;
		}
		
		return 0;
	}
	
	/**
	 * Compares canonical paths so ".." parts and links are resolved first. A separator is appended
	 * to the base, so "/data2/x" is not inside "/data" and the base itself does not count as
	 * inside. An error while resolving either path gives false.
	 */
	private static boolean isWithin(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Lists one remote directory on standard output with the date padded to 23 characters and the
	 * size to 16, then prints the entry count and the total bytes. Folders show a decoded
	 * placeholder for their size and add nothing to the total. Returns EXIT_ERROR_CODE if the
	 * stream cannot be made or the listing fails.
	 */
	private int printDirectory(String path){
		
		FileUploader uploader = new FileUploader();
		List<ClientEntry> entries;
		try {
			PrintStream ps = new PrintStream(System.out, true, "");
					
			System.out.println(StringDecoder.decode("") + path + StringDecoder.decode(""));
			entries = uploader.sendCommand(config,sessionToken, selectedServer.getName(), path, "");
			
			long totalSize = 0;
			int count = 0;
			for (ClientEntry entry : entries) {
				String size = StringDecoder.decode("");
				
				if(!entry.isDirectory()){
					size = FileUtils.formatSize(entry.getSize());
					totalSize+= entry.getSize();
				}
				
				count++;
				ps.println(FileUtils.pad(entry.getDate(), 23,' ') + 
						(entry.isDirectory() ? StringDecoder.decode("") : StringDecoder.decode("")) + 
								 FileUtils.pad(size,16,' ')  + StringDecoder.decode("") + entry.getName());

			}
			
			System.out.println(StringDecoder.decode("") + count + StringDecoder.decode("")+ FileUtils.formatTotal(totalSize));
		
			return NO_ERROR;
			
		} catch (IOException e) {
			System.err.println(StringDecoder.decode("") + e.getMessage());
			return EXIT_ERROR_CODE;
			
		} catch (ProcessingException e) {
			System.err.println(StringDecoder.decode("") + e.getMessage());
			return EXIT_ERROR_CODE;
		}
	}
	
	/**
	 * Uploads every file in a local folder tree, calling itself for each subfolder and extending
	 * remotePath by the folder name. Returns 1 if the folder is missing, is not a directory or
	 * cannot be listed, and otherwise 0, whatever the uploads and nested calls return.
	 */
	private int uploadDirectory(String remotePath, String localPath, boolean overwrite) {
		
		File folder = new File(localPath);
		if(!folder.exists()){
			System.err.println(StringDecoder.decode("") + localPath + StringDecoder.decode(""));
			return 1;
		}
		if(!folder.isDirectory()){
			System.err.println(localPath + StringDecoder.decode(""));
			return 1;
		}
		
		// listFiles returns null when the folder cannot be read; that case is handled here before
		// the loop.
		File files[] = folder.listFiles();
		if(files == null){
			System.err.println(StringDecoder.decode("") + localPath + StringDecoder.decode(""));
			return 1;
		}
		
		for(int i = 0; i < files.length; i++){
			
			if(files[i].isDirectory()){
				uploadDirectory(remotePath + "" + files[i].getName(), files[i].getAbsolutePath(), overwrite);
				
			} else if(files[i].isFile()){

				// Each file gets its own ProxySettings with a count of 1, so progress runs from 0
				// to 100 once per file instead of across the whole tree.
				proxySettings = new ProxySettings();
				proxySettings.setTotalLength(files[i].length());
				proxySettings.setFileCount(1);
				proxySettings.setCurrentFile(1, files[i].getName(), files[i].length());

				uploadFileTo(remotePath, files[i], overwrite);
			}
		}
		
		return 0;
	}
	

	/**
	 * Picks the first server from the last login whose name matches exactly; returns false and
	 * leaves selectedServer unchanged when none matches.
	 */
	public boolean selectServer(String name) {
		for(int i = 0; i < servers.size(); i++){
			if(servers.get(i).getName().equals(name)){
				selectedServer = servers.get(i);
				return true;
			}
		}
		
		return false;
	}


	/**
	 * Sends a LOGIN_OP request and stores the cookie from the reply as the session token. Returns
	 * NO_ERROR and fills servers when the reply code is LOGIN_OP, READ_TIMEOUT_CODE for
	 * SERVER_ERROR_CODE, 9 for -5, 6 for any other code, and 3 on a network error.
	 */
	private int login(AppletSettings config){
		
		// The list is cleared first, so after a failed login no server from an earlier login is
		// left.
		servers.clear();
		
		HttpClient client = new HttpClient(sessionToken);
								
		FileUploader ul = new FileUploader();
		
		Map<String, String> params = ul.buildParams(LOGIN_OP, true, config);

		try {
			String  urlStr = config.getUrl(true);
			String result = client.readText(urlStr, params, "");
			// The cookie is read before the reply is checked, so sessionToken is replaced even
			// when the login fails.
			sessionToken = client.getCookie(); 

			Logger2.log(10000, this, result);
		
			ServerResponse sr = new ServerResponse(result);
			
			if(sr.getCode() == LOGIN_OP){
				servers.addAll(sr.getServers());
				return NO_ERROR;
			}
			
			if(sr.getCode() == SERVER_ERROR_CODE){
				System.out.println(StringDecoder.decode(""));
				return READ_TIMEOUT_CODE;
			}
			
			if(sr.getCode() == -5){
				System.out.println(StringDecoder.decode(""));
				return 9;
			}
			
			return 6;
			
		} catch (IOException e) {
			System.err.println(StringDecoder.decode("")+ e.getMessage());
			return 3;
		}
	}
	
}
