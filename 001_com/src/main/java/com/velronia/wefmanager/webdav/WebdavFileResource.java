package com.velronia.wefmanager.webdav;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.FileUtils;
import com.velronia.util.FileUtils2;
import com.velronia.core.util.OperationResult;
import com.velronia.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.resources.AccessCallback;
import com.velronia.sradef.resources.FileResource;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheEntry;
import com.velronia.wefmanager.cache.CacheEntry2;
import com.velronia.wefmanager.cache.CacheFolder;
import com.velronia.wefmanager.recycle.RecycleBin;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.WebResourceRoot;

public class WebdavFileResource extends FileResource {
	private static final String tempFolderAttribute = "TempFolderForWebdavRoot";
	private static final String homeFolderName = "Home";
	private CacheEntry2 share;				// share addressed by the path, null when at home
	private boolean atHome;
	private static final String logSource = "SynaManWebResource";
	
	protected String userName;

	public WebdavFileResource(HttpServletRequest request, org.apache.catalina.WebResourceRoot baseDir, String path) throws VelroniaException {
		super(request, baseDir, path);
	}

	private File createTempFolder(HttpServletRequest request, CacheFolder cf) {
		File parent = new File(TempFileManager.getInstance().getTempDir(), unnamed.D.k(""));
		if (!parent.exists()) {
			parent.mkdirs();
		}
		boolean isAccessControlled	= Settings.getInstance().getBoolean("atRestEncryption");
		File main				= new File(parent,System.currentTimeMillis() + "" + FileUtil2.randomToken(5));
		List l                  = cf.getEntries();
		List shares             = AccountManager.getInstance().getShares();
		
		if (!isAccessControlled || !cf.isSelected()) {
			new File(main, homeFolderName).mkdirs();
		}
		
		for (Iterator iter=shares.iterator();iter.hasNext();) {
			CacheEntry2 ce = (CacheEntry2) iter.next();
			if (isAccessControlled && ce.isHidden()) {
				continue;
			}
			new File(main, ce.getName()).mkdirs();
		}
		
		for (Iterator iter=l.iterator();iter.hasNext();) {
			CacheEntry ce = (CacheEntry) iter.next();
			CacheEntry2 ce2 = AccountManager.getInstance().getShareByKey(ce.getKey());
			if (isAccessControlled && (ce2 == null || ce2.isHidden())) {
				continue;
			}
			new File(main, ce.getFolderName()).mkdirs();
		}
		
		writeReadme(main);
		
		LoggingFW.log(10000, logSource, unnamed.D.k("") + main);
		return main;
	}

	@Override
	public boolean delete() {
		String key = null;
		if (atHome) {
			key = "SYNAMAN_USER_HOME";
		} else {
			if (share == null) {
				LoggingFW.log(40000, this, unnamed.D.k("") + file);
				return false;
			}
			key = share.getKeyOrName();
		}
		OperationResult ce = RecycleBin.getInstance().recycleInternal(userName, key, file, true);
		if (ce != null && ce.getSize() > 0) {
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
			final long cutoff = System.currentTimeMillis() - (1000L*60*60*24 * INTERVAL);
			File allFiles[] = parent.listFiles(new FilenameFilter() {
				public boolean accept(File parent, String name) {
					try {
						long ms = FileUtil2.parseTimestamp(name);
						if (ms < cutoff) {
							return true;
						}
					} catch (VelroniaException e) {
						return false;
					}
					return false;
				} } );
			int len = allFiles.length;
			for (int i=0;i<len;i++) {
				File f = allFiles[i];
				if (f.isDirectory()) {
					FileUtils2.deleteRecursively(f);
				}
			}
		} catch (Throwable t) {
			LoggingFW.log(30000, logSource, unnamed.D.k(""));
		}
	}

	
    protected void initialize(HttpServletRequest request, String path) throws VelroniaException {
    	if (System.getProperty(unnamed.D.k(""), "false").equals(unnamed.D.k("")) && path.equals(unnamed.D.k(""))) {
    		String header = request.getHeader(unnamed.D.k(""));
    		if (header != null && header.toLowerCase().indexOf(unnamed.D.k("")) >= 0) {
    			codeBaseFile = ensureConfigFile();
    			file = codeBaseFile;
    			return;
    		}
    	}

		userName			= (String) request.getSession().getAttribute("");
		CacheFolder cf		= AccountManager.getInstance().getFolder(userName);

    	if (path != null && !path.equals("") && path.trim().length() != 0) {
	    	if (path.startsWith("")) {
	    		path = path.substring(1);
	    	}
	    	
	    	String[] nodes = FileUtil2.splitPath(path);
	    	
	    	if (nodes[0].equals(homeFolderName)) {
		        codeBaseFile = cf.ensureDirectory();
		        atHome		 = true;
	    	} else if (nodes[0].equals(getReadmeFileName())) {
	    		// this was a request for a readme file
				File folder = (File) request.getSession().getAttribute(tempFolderAttribute);
				codeBaseFile = new File(folder, getReadmeFileName());
				file = codeBaseFile;
				return;
	    	} else {
			    share						= AccountManager.getInstance().getShareByName(nodes[0], cf.getName());
		        if (share == null) {
		        	throw new VelroniaException(unnamed.D.k("") + cf.getName() + unnamed.D.k("") + nodes[0], 20001);
		        } else {
		            codeBaseFile = new File(share.getPath());
		        }
	    	}
	    	
	    	// Default mapping... path is just the path of the file relative to the
	    	// base path of the share or home.
	        StringBuffer sb = new StringBuffer();
	        for (int i=1, len=nodes.length;i<len;i++) {
	            if (i>1) {
	                sb.append("");
	            }
	            sb.append(nodes[i]);
	        }
	        
		    file = new File(codeBaseFile, sb.toString());
		    if (!isWithin(codeBaseFile, file)) {
		    	throw new VelroniaException("Invalid path: " + path, 20001);
		    }

	        LoggingFW.log(10000, logSource, unnamed.D.k("") + path + unnamed.D.k("") + codeBaseFile + unnamed.D.k("") + file);
    	
    	} else {
    		// root: use the temp folder of the session, creating it when missing.
			File folder = (File) request.getSession().getAttribute(tempFolderAttribute);
			if (folder == null) {
				folder = createTempFolder(request, cf);
				request.getSession().setAttribute(tempFolderAttribute, folder);
			}
		    codeBaseFile = folder.getAbsoluteFile();
		    file = codeBaseFile;
    	}
    	
    }
    
    private static boolean isWithin(File base, File target) {
    	Path basePath = base.toPath().toAbsolutePath().normalize();
    	Path targetPath = target.toPath().toAbsolutePath().normalize();
    	return targetPath.startsWith(basePath);
    }

    protected void writeReadme(File folder) {
		String filename = getReadmeFileName();
		String data = unnamed.D.k("");
		File file = new File(StaticConfig.getInstance().getConfigFolder(), unnamed.D.k(""));
		
		if (file.exists()) {
			try {
				data = FileUtil2.readFile(file);
			} catch (java.io.IOException ioe) {
				LoggingFW.log(30000, this, unnamed.D.k("") + file + unnamed.D.k("") + ioe.getMessage());
			}
		}
		
		FileUtil2.writeFile(new File(folder, filename), data);
    }
    
    public static String getReadmeFileName() {
    	String filename = System.getProperty("dummy.readme.filename.for.mapped.drives", unnamed.D.k(""));
    	return filename;
    }

    private File ensureConfigFile() {
    	File f = new File("config", unnamed.D.k(""));
    	if (f.exists()) {
    		return f;
    	}
    
    	FileUtil2.writeFile(f, unnamed.D.k(""));
    	return f;
    }
   
	/**
	 * Checks whether the given action is allowed on the path for the user of the session.
	 * Modifying actions at root level are always refused.
	 */
	public boolean checkPermission(HttpServletRequest request, String path, AccessCallback ac) {

		// Make sure that the performed action is allowed
		String[] tokens = FileUtil2.splitPath(path);
		int len =  tokens == null ? 0 : tokens.length;

		if (ac == AccessCallback.DELETE || ac == AccessCallback.MOVE || ac == AccessCallback.CREATE || ac == AccessCallback.COPY) {
			if (len <=1 ) {
				LoggingFW.log(10000, logSource, unnamed.D.k("") + path);
				return false;
			}
		}
		
		if (atHome) {
			return true;
			
		} else {
			String userName = (String) request.getSession().getAttribute("");
			CacheFolder cf	= AccountManager.getInstance().getFolder(userName);
			if (share == null) {
				return false;
			}
			if (share.isDirectory()) {
				return true;
			}
			
			boolean allow = cf.isAccessible(share.getKey(), ac);
			LoggingFW.log(10000, logSource, unnamed.D.k("") + allow + unnamed.D.k("") + ac + unnamed.D.k("") + path);
			return allow;
		}
	}
}
