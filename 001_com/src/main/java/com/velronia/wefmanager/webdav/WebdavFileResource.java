/*
 * Maps WebDAV paths onto local files for the user logged into the session. The root is a
 * per-session temporary folder, built once by createTempFolder, holding one empty directory each
 * for Home, the visible public shares and the user's mapped shares, plus a readme file, so the
 * client has names to list. In load a first segment of Home resolves under the user's home
 * directory, the readme name resolves in that temp folder, and any other segment must be a share
 * the user may download from. delete and checkPermission read the share and atHome state that load
 * sets; cleanOldTempFolders removes stale temp roots by the timestamp that starts their names.
 */
package com.velronia.wefmanager.webdav;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FlaggedEntry;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.webdav.FileResource;
import com.velronia.sradef.webdav.LookupStrings.WebResPerm;
import com.velronia.wefmanager.recycler.RecycleBinManager;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.WebResourceRoot;

public class WebdavFileResource extends FileResource {
	/**
	 * Session attribute caching the temp root File, so every request of one session sees the same
	 * folder.
	 */
	private static final String tempFolderAttribute = "TempFolderForWebdavRoot";
	/**
	 * First path segment that selects the user's home directory; also the name of the matching
	 * directory in the temp root.
	 */
	private static final String homeFolderName = "Home";
	private FolderHolder share;				// share addressed by the path, null when at home
	/**
	 * Set by load for Home paths; checkPermission then allows every action that passes the
	 * segment-count check.
	 */
	private boolean atHome;
	private static final String logSource = "SynaManWebResource";
	
	/**
	 * Login read from the session in load; delete passes it to the recycle bin.
	 */
	protected String userName;

	public WebdavFileResource(HttpServletRequest request, org.apache.catalina.WebResourceRoot baseDir, String path) throws VelroniaException {
		super(request, baseDir, path);
	}

	private File createTempFolder(HttpServletRequest request, UserHolder cf) {
		File parent = new File(TempFileManager.getInstance().getTempDir(), unnamed.D.k(""));
		if (!parent.exists()) {
			parent.mkdirs();
		}
		boolean isAccessControlled	= AppConfig.getInstance().getBooleanValue("atRestEncryption");
		// The name is the current milliseconds followed by a random 0 to 99999, e.g. 1700000000000
		// and 42 give "170000000000042"; cleanOldTempFolders reads the first 13 digits back as the
		// creation time.
		File main				= new File(parent,System.currentTimeMillis() + "" + (int) (Math.random() * 100000));
		// Home is left out only when at-rest encryption is on and the user's home is encrypted.
		if (!isAccessControlled || !cf.isHfEncrypted()) {
			new File(main, homeFolderName).mkdirs();
		}
		
		for (FolderHolder ce : UserManager.getInstance().getPublicFolders()) {
			if (isAccessControlled && ce.isEncrypted()) {
				continue;
			}
			new File(main, ce.getPkNameNeverNull()).mkdirs();
		}
		
		for (UserFolder ce : cf.getFolderMappings()) {
			FolderHolder ce2 = UserManager.getInstance().getFolderByName(ce.getSharedFolderNamePk());
			// Under encryption a mapping whose folder no longer resolves is skipped too; without
			// encryption the directory is created from the mapping name alone.
			if (isAccessControlled && (ce2 == null || ce2.isEncrypted())) {
				continue;
			}
			new File(main, ce.getSharedFolderNamePk()).mkdirs();
		}
		
		writeReadme(main);
		
		LoggingFW.log(10000, logSource, unnamed.D.k("") + main);
		return main;
	}

	@Override
	public boolean delete() {
		String key = null;
		// Deleting means moving to the recycle bin, keyed by a fixed home key or by the share
		// name; a null entry or one with total size 0 counts as failure.
		if (atHome) {
			key = "SYNAMAN_USER_HOME";
		} else {
			// share is null for the root and readme resources, so those are never deleted and the
			// attempt is logged.
			if (share == null) {
				LoggingFW.log(40000, this, unnamed.D.k("") + file);
				return false;
			}
			key = share.getPkNameNeverNull();
		}
		FlaggedEntry ce = RecycleBinManager.getInstance().moveToRecycleBin(userName, key, file, true);
		if (ce != null && ce.getTotalSize() > 0) {
			return true;
		}
		return false;
	}
	
	// Removes the temp root folders that are older than the given number of days.
	public static void cleanOldTempFolders(final int INTERVAL) {
		try {
			File parent = new File(TempFileManager.getInstance().getTempDir(), unnamed.D.k(""));
			if (!parent.exists()) {
				return;
			}
			// INTERVAL is in days; with 2 the cutoff is now minus 172800000 ms, and the long
			// literal keeps the whole product in long arithmetic.
			final long cutoff = System.currentTimeMillis() - (1000L*60*60*24 * INTERVAL);
			File allFiles[] = parent.listFiles(new FilenameFilter() {
				public boolean accept(File parent, String name) {
					try {
						// Reads up to the first 13 characters as milliseconds, so a shorter name
						// is parsed whole; non-numeric names never match and are kept.
						long ms = Long.parseLong(name.substring(0, Math.min(13, name.length())));
						if (ms < cutoff) {
							return true;
						}
					} catch (NumberFormatException e) {
						return false;
					}
					return false;
				} } );
			int len = allFiles.length;
			for (int i=0;i<len;i++) {
				File f = allFiles[i];
				// Matching plain files are left in place; only directories are removed,
				// recursively.
				if (f.isDirectory()) {
					FileUtil2.deleteRecursively(f);
				}
			}
		} catch (Throwable t) {
			// Any failure, even partway through the loop, ends the sweep and is logged without
			// rethrowing.
			LoggingFW.log(30000, logSource, unnamed.D.k(""));
		}
	}

	
    /**
     * When a system property and the path equal fixed values and a request header contains a fixed
     * marker, the resource is the file from ensureConfigFile and no user lookup takes place.
     */
    protected void load(HttpServletRequest request, String path) throws VelroniaException {
    	if (System.getProperty(unnamed.D.k(""), "false").equals(unnamed.D.k("")) && path.equals(unnamed.D.k(""))) {
    		String header = request.getHeader(unnamed.D.k(""));
    		if (header != null && header.toLowerCase().indexOf(unnamed.D.k("")) >= 0) {
    			codeBaseFile = ensureConfigFile();
    			file = codeBaseFile;
    			return;
    		}
    	}

		// Every other path needs a known logged-in user; a missing or unknown login fails with
		// code 20001.
		userName			= (String) request.getSession().getAttribute(RequestHelper.LOGGED_IN_USER_NAME);
		UserHolder cf		= UserManager.getInstance().fetchUserByLogin(userName);
		if (cf == null) {
			throw new VelroniaException(unnamed.D.k("") + userName, 20001);
		}

    	// A null, empty or all-blank path means the virtual root.
    	if (path != null && !path.equals("") && path.trim().length() != 0) {
	    	if (path.startsWith("")) {
	    		path = path.substring(1);
	    	}
	    	
	    	String[] nodes = FileUtil2.splitPath(path);
	    	
	    	if (nodes[0].equals(homeFolderName)) {
		        codeBaseFile = cf.getHomeDirectory();
		        atHome		 = true;
	    	} else if (nodes[0].equals(getReadmeFileName())) {
	    		// this was a request for a readme file
				File folder = (File) request.getSession().getAttribute(tempFolderAttribute);
				// Returns before the later segments are joined, so any deeper path under the
				// readme name still maps to the readme file.
				codeBaseFile = new File(folder, getReadmeFileName());
				file = codeBaseFile;
				return;
	    	} else {
			    // The share is fetched only when the user may download from that name, so a share
			    // without download right fails the same way as an unknown name.
			    share						= cf.isAllowed(nodes[0], WebResPerm.allowDownload) ? UserManager.getInstance().fetchFolderByPk(nodes[0], cf) : null;
		        if (share == null) {
		        	throw new VelroniaException(unnamed.D.k("") + cf.getLogin() + unnamed.D.k("") + nodes[0], 20001);
		        } else {
		            codeBaseFile = new File(share.getPath());
		        }
	    	}
	    	
	    	// Default mapping... path is just the path of the file relative to the
	    	// base path of the share or home.
	        StringBuffer sb = new StringBuffer();
	        // Segment 0 chose the base directory; the remaining segments are appended in order to
	        // form the path relative to it.
	        for (int i=1, len=nodes.length;i<len;i++) {
	            if (i>1) {
	                sb.append("");
	            }
	            sb.append(nodes[i]);
	        }
	        
		    file = new File(codeBaseFile, sb.toString());
		    // Refuses paths that normalize outside the base, e.g. a ".." segment climbing out of a
		    // share, with code 20001.
		    if (!isWithin(codeBaseFile, file)) {
		    	throw new VelroniaException("Invalid path: " + path, 20001);
		    }

	        LoggingFW.log(10000, logSource, unnamed.D.k("") + path + unnamed.D.k("") + codeBaseFile + unnamed.D.k("") + file);
    	
    	} else {
    		// root: use the temp folder of the session, creating it when missing.
			File folder = (File) request.getSession().getAttribute(tempFolderAttribute);
			// Built on first root access and cached in the session, so later root listings reuse
			// it even if shares or rights change meanwhile.
			if (folder == null) {
				folder = createTempFolder(request, cf);
				request.getSession().setAttribute(tempFolderAttribute, folder);
			}
		    codeBaseFile = folder.getAbsoluteFile();
		    file = codeBaseFile;
    	}
    	
    }
    
    /**
     * Compares absolute, normalized paths element by element with Path.startsWith, so ".." is
     * resolved first and "/data/share2" does not count as inside "/data/share"; symbolic links are
     * not resolved.
     */
    private static boolean isWithin(File base, File target) {
    	Path basePath = base.toPath().toAbsolutePath().normalize();
    	Path targetPath = target.toPath().toAbsolutePath().normalize();
    	return targetPath.startsWith(basePath);
    }

    /**
     * Writes the readme as UTF-8 using the config folder's template file when it exists; if
     * reading fails, the built-in default text is written and the error is logged.
     */
    protected void writeReadme(File folder) {
		String filename = getReadmeFileName();
		String data = unnamed.D.k("");
		File file = new File(StaticConfig.getInstance().getConfigFolder(), unnamed.D.k(""));
		
		if (file.exists()) {
			try {
				data = FileUtil2.readFile(file, "UTF-8");
			} catch (java.io.IOException ioe) {
				LoggingFW.log(30000, this, unnamed.D.k("") + file + unnamed.D.k("") + ioe.getMessage());
			}
		}
		
		FileUtil2.writeTextFile(new File(folder, filename), data, "UTF-8");
    }
    
    /**
     * Read on every call, so changing the property at runtime changes which name load and
     * AccessLogWriter treat as the readme.
     */
    public static String getReadmeFileName() {
    	return System.getProperty("dummy.readme.filename.for.mapped.drives", unnamed.D.k(""));
    }

    /**
     * The relative "config" path resolves against the working directory; the file is created with
     * fixed content only when absent.
     */
    private File ensureConfigFile() {
    	File f = new File("config", unnamed.D.k(""));
    	if (f.exists()) {
    		return f;
    	}
    
    	FileUtil2.writeTextFile(f, unnamed.D.k(""), "UTF-8");
    	return f;
    }
   
	/**
	 * Checks whether the given action is allowed on the path for the user of the session.
	 * Modifying actions at root level are always refused.
	 */
	public boolean checkPermission(HttpServletRequest request, String path, WebResPerm ac) {

		// Make sure that the performed action is allowed
		String[] tokens = FileUtil2.splitPath(path);
		// A null split result counts as zero segments.
		int len =  tokens == null ? 0 : tokens.length;

		// Modifying actions need at least two segments, so nothing can be created, renamed or
		// removed in the virtual root or on a top-level Home or share directory itself.
		if (ac == WebResPerm.allowDelete || ac == WebResPerm.allowRename || ac == WebResPerm.allowUpload || ac == WebResPerm.allowNewFolder || ac == WebResPerm.allowCopyPaste) {
			if (len <=1 ) {
				LoggingFW.log(10000, logSource, unnamed.D.k("") + path);
				return false;
			}
		}
		
		if (atHome) {
			return true;
			
		} else {
			String userName = (String) request.getSession().getAttribute(RequestHelper.LOGGED_IN_USER_NAME);
			UserHolder cf	= UserManager.getInstance().fetchUserByLogin(userName);
			// Root and readme resources have no share, so anything not refused above is denied
			// there, reads included.
			if (share == null || cf == null) {
				return false;
			}
			
			// Rights are checked for the share chosen by load, so they apply per share, not per
			// subfolder.
			boolean allow = cf.isAllowed(share.getPkNameNeverNull(), ac);
			LoggingFW.log(10000, logSource, unnamed.D.k("") + allow + unnamed.D.k("") + ac + unnamed.D.k("") + path);
			return allow;
		}
	}
}
