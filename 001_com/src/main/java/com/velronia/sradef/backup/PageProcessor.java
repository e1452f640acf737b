package com.velronia.sradef.backup;

import com.velronia.commons.util.FileUtil2;
import com.velronia.extractor.tests.AuditLog;
import com.velronia.util.PatternFileFilter;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.extractor.util.text.HeaderTokenizer;
import com.velronia.extractor.util.text.TextToken;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.model.DataHolder;
import com.velronia.sradef.records.ConfigSource;
import com.velronia.sradef.records.EntryCursor;
import com.velronia.sradef.records.HierarchyBuilder;
import com.velronia.sradef.records.PageRecord;
import com.velronia.sradef.web2.MediaTypes;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import unnamed.StringDecoder;

/**
 * Expands the tags of a page template stored on disk and manages the backups of those templates.
 */
public class PageProcessor implements MediaTypes {
	public static final String ATTRIBUTE_PREFIX = "";
	public static final String SESSION_PREFIX = "";
	public static final String GROUP_PREFIX = "";
	public static final String CACHE_PREFIX = "";
	public static final String ROOT_PATH	 		= "";
	public static final String LOG_PREFIX		= "";
	public static final String FILE_SUFFIX	= "";

	/** Max number of backups. Only maxBackups - 1 backups are kept */
	public static final int maxBackups 				= Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));

	/**
	 * Takes a template and expands all of its tags.
	 *
	 * @param level the nesting level of the page; pages deeper than 50 are returned unchanged
	 * @param adminLevelKey the site the page belongs to
	 * @param request the servlet request
	 * @return the processed template
	 */
	public String processPage(final Connection con, String data, final int level, final String adminLevelKey, final int pageId, final HttpServletRequest request) {
		// Guards against pages that include each other recursively
		if (level > 50) {
			return data;
		}
		
		data = applyRequestTags(data, request);
		data = applySessionTags(data, request);
		data = buildRequestKey(data, request);
		data = expandIncludes(con, data, level, adminLevelKey, request);
		data = expandConditionalIncludes(con, data, level, adminLevelKey, request);
		data = substituteTemplateTags(con, data, adminLevelKey, request);
		data = buildDatedPath(data, false);	
		data = buildDatedPath(data, true);	
		data = buildCacheKey(data, pageId);
		data = substituteParameters(data, request, true);
		data = substituteParameters(data, request, false);
		data = substituteConfigTags(data);
		data = expandTruncatedTags(data, request);	
		data = buildGlobalKey(data, request);
		return data;
	}
	
    /**
     * Applies request attributes given in the template as name/value pairs and removes those tags.
     */
    private String applyRequestTags(String data, final HttpServletRequest request) {
        final List list = new ArrayList(10);
        int tokenCount = HeaderTokenizer.tokenize(data, StringDecoder.decode(""), list);
        if (tokenCount == 0) {
            return data;
        }
        final StringBuffer sb = new StringBuffer(data.length()+4096);                        
        
        int loc = 0;
        for (int k = 0; k < list.size(); k++) {
            final TextToken token = (TextToken) list.get(k);
            final String rawTag1 = HeaderTokenizer.unwrapTag(token.getText(), StringDecoder.decode(""));
            if (rawTag1 == null || rawTag1.length() <= 2) {
                continue;
            }
            
            final String tag = rawTag1.substring(1, rawTag1.length() - 1);
            final Tokenizer t = new Tokenizer(tag, StringDecoder.decode(""));
            if (t.count() == 2) {
            	request.setAttribute(t.get(0).trim(), t.get(1).trim());
	            sb.append(data.substring(loc, token.getStart()));
	            loc = token.getEnd();
            }
        }
        sb.append(data.substring(loc));
        return sb.toString();        
    }	

    /**
     * Applies session attributes given in the template as name/value pairs and removes those tags.
     */
    private String applySessionTags(String data, final HttpServletRequest request) {
        final List list = new ArrayList(10);
        int tokenCount = HeaderTokenizer.tokenize(data, StringDecoder.decode(""), list);
        if (tokenCount == 0) {
            return data;
        }
        final StringBuffer sb = new StringBuffer(data.length()+4096);                        
        
        int loc = 0;
        for (int k = 0; k < list.size(); k++) {
            final TextToken token = (TextToken) list.get(k);
            final String rawTag1 = HeaderTokenizer.unwrapTag(token.getText(), StringDecoder.decode(""));
            if (rawTag1 == null || rawTag1.length() <= 2) {
                continue;
            }
            
            final String tag = rawTag1.substring(1, rawTag1.length() - 1);
            final Tokenizer t = new Tokenizer(tag, StringDecoder.decode(""));
            if (t.count() == 2) {
            	request.getSession().setAttribute(t.get(0).trim(), t.get(1).trim());
	            sb.append(data.substring(loc, token.getStart()));
	            loc = token.getEnd();
            }
        }
        sb.append(data.substring(loc));
        return sb.toString();        
    }
    
    /**
     * Substitutes a tag with the rendered entries of the configuration source it names.
     */
    private String substituteTemplateTags(final Connection con, String data, final String adminLevelKey, final HttpServletRequest request) {
        final List list = new ArrayList(10);
        int tokenCount = HeaderTokenizer.tokenize(data, StringDecoder.decode(""), list);
        if (tokenCount == 0) {
            return data;
        }
        final StringBuffer sb = new StringBuffer(data.length()+4096);                        
        
        int loc = 0;
        for (int k = 0; k < list.size(); k++) {
            final TextToken token = (TextToken) list.get(k);
            final String rawTag = HeaderTokenizer.unwrapTag(token.getText(), StringDecoder.decode(""));
            if (rawTag == null || rawTag.length() <= 2) {
                // Tags that cannot be unwrapped are left as they are
                continue;
            }
            
            final String tag = rawTag.substring(1, rawTag.length() - 1);
            final String content = fetchPage(con, tag, request);
            sb.append(data.substring(loc, token.getStart()));
            sb.append(content);
            loc = token.getEnd();
        }
        sb.append(data.substring(loc));
        return sb.toString();        
    }
    
    /**
     * Substitutes a tag with the configuration value it names.
     */
    private String substituteConfigTags(String data) {
        final List list = new ArrayList(10);
        final int tokenCount = HeaderTokenizer.tokenize(data, StringDecoder.decode(""), list);
        if (tokenCount == 0) {
            return data;
        }
        final StringBuffer sb = new StringBuffer(data.length()+4096);                        
        
        int loc = 0;
        for (int k = 0; k < list.size(); k++) {
            final TextToken token = (TextToken) list.get(k);
            final String rawTag = HeaderTokenizer.unwrapTag(token.getText(), StringDecoder.decode(""));
            if (rawTag == null || rawTag.length() <= 2) {
                // Tags that cannot be unwrapped are left as they are
                continue;
            }
     
            // Get the tag and append its value
            final String tag = rawTag.substring(1, rawTag.length() - 1);
            final String value = AppConfig.getInstance().getValue(tag);
            sb.append(data.substring(loc, token.getStart()));
            sb.append(value);
            loc = token.getEnd();
        }
        sb.append(data.substring(loc));
        return sb.toString();        
    }    
    
    /**
     * Substitutes a tag with the truncated form of its text. The optional second part of the tag is the
     * maximum length, 72 by default.
     */
    private String expandTruncatedTags(String data, final HttpServletRequest request) {
        final List list = new ArrayList(10);
        final int tokenCount = HeaderTokenizer.tokenize(data, StringDecoder.decode(""), list);
        if (tokenCount == 0) {
            return data;
        }
        final StringBuffer sb = new StringBuffer(data.length()+4096);                        
        
        int loc = 0;
        for (int k = 0; k < list.size(); k++) {
            final TextToken token = (TextToken) list.get(k);
            final String rawTag = HeaderTokenizer.unwrapTag(token.getText(), StringDecoder.decode(""));
            if (rawTag == null || rawTag.length() <= 2) {
                continue;
            }
            
            final String tag = rawTag.substring(1, rawTag.length() - 1);
            final Tokenizer t = new Tokenizer(tag, StringDecoder.decode(""));
            if (t.count() >= 1) {
            	int maxLength = 72;
            	try {
            		if (t.count() >= 2) {
            			maxLength = Integer.parseInt(t.get(1));
            		}
            	} catch (NumberFormatException e) {
            		// keep the default length
            	}
            	final String value = TextTruncator.getInstance().truncate(t.get(0), maxLength);
                sb.append(data.substring(loc, token.getStart()));
                sb.append(value);
                loc = token.getEnd();
            }
        }
        sb.append(data.substring(loc));
        return sb.toString();        
    }
    
    /**
     * Substitutes tags with request attributes (<tt>useAttributes</tt> true) or with encoded request parameters
     * (<tt>useAttributes</tt> false). Missing values become empty strings.
     */
    private String substituteParameters(final String data, final HttpServletRequest request, final boolean useAttributes) {
        final List list = new ArrayList(10);
        final int tokenCount;
        if (useAttributes) {
        	tokenCount = HeaderTokenizer.tokenize(data, StringDecoder.decode(""), list);
        } else {
        	tokenCount = HeaderTokenizer.tokenize(data, StringDecoder.decode(""), list);
        }
        if (tokenCount == 0) {
            return data;
        }
        final StringBuffer sb = new StringBuffer(data.length()+4096);                        
        
        int loc = 0;
        for (int k = 0; k < list.size(); k++) {
            final TextToken token = (TextToken) list.get(k);
            final String rawTag = HeaderTokenizer.unwrapTag(token.getText(), StringDecoder.decode(""));
            if (rawTag == null || rawTag.length() <= 2) {
                continue;
            }
            
            final String tag = rawTag.substring(1, rawTag.length() - 1);
            String value;
            if (useAttributes) {
            	value = (String) request.getAttribute(tag);
            } else {
            	value = FileUtil2.encodeHtml(request.getParameter(tag));
            }
            if (value == null) {
            	value = "";
            }
            sb.append(data.substring(loc, token.getStart()));
            sb.append(value);
            loc = token.getEnd();
        }
        sb.append(data.substring(loc));
        return sb.toString();        
    }
    
    /**
     * Substitutes a tag with the processed contents of the page it names. Unknown pages are logged and their
     * tags are left in place.
     */    
	private String expandIncludes(final Connection con, String data, final int level, final String adminLevelKey, final HttpServletRequest request) {
        final List list = new ArrayList(10);
        int tokenCount = HeaderTokenizer.tokenize(data, StringDecoder.decode(""), list);
        if (tokenCount == 0) {
            return data;
        }
        final StringBuffer sb = new StringBuffer(data.length()+4096);                        
        
        int loc = 0;
        for (int k = 0; k < list.size(); k++) {
            final TextToken token = (TextToken) list.get(k);
            final String text = token.getText();
            final String rawTag = HeaderTokenizer.unwrapTag(text, StringDecoder.decode(""));
            if (rawTag == null || rawTag.length() <= 2) {
                // Tags that cannot be unwrapped are left as they are
                continue;
            }
            
            final String tag = rawTag.substring(1, rawTag.length() - 1);
            
            final PageRecord page = this.findPage(con, tag, adminLevelKey);
            if (page == null) {
				LoggingFW.logMessage(30000, this, StringDecoder.decode("") + text);
            	continue;
            } 
            
            final String content = renderPageTemplate(con, page, level + 1, request, null);
            sb.append(data.substring(loc, token.getStart()));
            sb.append(content);
            loc = token.getEnd();
        }
        sb.append(data.substring(loc));
        return sb.toString();        
    }			

	/**
	 * Expands conditional includes made of a page, a request attribute name and an expected value. The page is
	 * included when the attribute equals the expected value; otherwise the tag is removed.
	 */
	private String expandConditionalIncludes(final Connection con, String data, final int level, final String adminLevelKey, final HttpServletRequest request) {
        final List list = new ArrayList(10);
        int tokenCount = HeaderTokenizer.tokenize(data, StringDecoder.decode(""), list);
        if (tokenCount == 0) {
            return data;
        }
        final StringBuffer sb = new StringBuffer(data.length()+4096);                        
        
        int loc = 0;
        for (int k = 0; k < list.size(); k++) {
            final TextToken token = (TextToken) list.get(k);
            final String rawTag = token.getText();
            final String tag = rawTag.substring(17, rawTag.length() - 1);
            final Tokenizer t = new Tokenizer(tag, StringDecoder.decode(""));
            if (t.count() != 3) {
                continue;
            }
            
            final String fileNameOrId = t.get(0);
            final String nameValue = t.get(1).trim();
            final String expectedValue = t.get(2).trim();
         
            if (fileNameOrId == null || fileNameOrId.length() <= 2) {
                continue;
            }
            
            final PageRecord page = this.findPage(con, fileNameOrId, adminLevelKey);
            final boolean hasValue = ((request.getAttribute(nameValue) != null && request.getAttribute(nameValue).equals(expectedValue))
            		|| (expectedValue.equalsIgnoreCase(StringDecoder.decode("")) && request.getAttribute(nameValue) == null)) ;
            if (page == null || !hasValue) {
                // replace the tag with an empty string
                sb.append(data.substring(loc, token.getStart()));
                loc = token.getEnd();
            } else {                
            	final String content = renderPageTemplate(con, page, level + 1, request, null);
                sb.append(data.substring(loc, token.getStart()));
                sb.append(content);
                loc = token.getEnd();
            }
        }
        sb.append(data.substring(loc));
        return sb.toString();        
    }    

	/**
	 * Takes a page record and returns its processed contents.
	 * 
	 * @param level the nesting level of the page, used to stop recursive includes
	 * @param desiredCompilation the suffix of a cached copy to read, or empty to read the template itself
	 */
	private String renderPageTemplate(	final Connection con, final PageRecord page, final int level, final HttpServletRequest request, final String desiredCompilation) {
		final String dirAddress = this.resolveDirectory(page.getSite());
		String input = "";
		try {			
			if (desiredCompilation == null || desiredCompilation.trim().length() == 0) {
				input = FileUtil2.readFile(dirAddress + page.getId() + StringDecoder.decode(""));				
			} else {
				input = this.readCachedPage(page.getSite(), page.getId().intValue(), desiredCompilation);
			}			
			return processPage(con, input, level, page.getSite(), page.getId().intValue(), request);			
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + page.getId(), e);
			return "";			
		}
	}	

	/** Replaces every occurrence of <tt>key</tt> in <tt>data</tt> with <tt>replaceWithThis</tt>. */
	public String replaceMarkers(final String data, final String key, final String replaceWithThis) {
        final List list = new ArrayList(10);
        int tokenCount = HeaderTokenizer.tokenize(data, key, list);
        if (tokenCount == 0) {
            return data;
        }
        final StringBuffer sb = new StringBuffer(data.length()+4096);                        
        
        int loc = 0;
        for (int k = 0; k < list.size(); k++) {
            final TextToken token = (TextToken) list.get(k);
            sb.append(data.substring(loc, token.getStart()));
            sb.append(replaceWithThis);
            loc = token.getEnd();
        }
        sb.append(data.substring(loc));
        return sb.toString();      
	}

	/** Replaces the cache key marker with the given number. */
	private String buildCacheKey(String raw, final int level) {
		return replaceMarkers(raw, StringDecoder.decode(""), level + "");
	}
	
	/**
	 * Replaces the request key marker with a list of all request attributes and the session key marker with a list
	 * of all session attributes.
	 */
	private String buildRequestKey(final String tag, final HttpServletRequest request) {
		final String replaceWhat = StringDecoder.decode("");

		final StringBuffer sb = new StringBuffer();
		final Enumeration reqEnm = request.getAttributeNames();
		while (reqEnm.hasMoreElements()) {
			final String tmpKey = (String) reqEnm.nextElement();
			sb.append(StringDecoder.decode("")).append(tmpKey).append(StringDecoder.decode("")).append(request.getAttribute(tmpKey)).append(StringDecoder.decode(""));
		}
		
		String temp = replaceMarkers(tag, replaceWhat, sb.toString());

		final String replaceWhatSession = StringDecoder.decode("");
		final StringBuffer sb2 = new StringBuffer();
		final HttpSession ses = request.getSession();
		final Enumeration sesEnm = ses.getAttributeNames();
		while (sesEnm.hasMoreElements()) {
			final String tmpKey = (String) sesEnm.nextElement();
			sb2.append(StringDecoder.decode("")).append(tmpKey).append(StringDecoder.decode("")).append(ses.getAttribute(tmpKey)).append(StringDecoder.decode(""));
		}
		
		temp = replaceMarkers(temp, replaceWhatSession, sb2.toString());
		
		return temp;
	}	
	
	/** Replaces the global key marker with the entries of the audit log. */
	private String buildGlobalKey(final String raw, final HttpServletRequest request) {
		final String replaceWhat = StringDecoder.decode("");
        final List list = AuditLog.getInstance().getEntries();
        final StringBuffer sb = new StringBuffer();
        for (int k = 0; k < list.size(); k++) {
            sb.append((String) list.get(k)).append(StringDecoder.decode(""));
        }
        
		return replaceMarkers(raw, replaceWhat, sb.toString());			
	}	

	/** Replaces the date marker with the current date, or the timestamp marker with the current timestamp. */
	private String buildDatedPath(final String raw, final boolean isLong) {
		final String replaceWhat = isLong? StringDecoder.decode("") : StringDecoder.decode("");
		final String replaceWith  = isLong? FileUtil2.formatTimestamp(System.currentTimeMillis()) :  FileUtil2.formatDate(System.currentTimeMillis());
		return replaceMarkers(raw, replaceWhat, replaceWith);
	}	

	/**
	 * Moves the file into the backup directory under a name carrying the current time. Older backups beyond
	 * {@link #maxBackups} are deleted first.
	 * 
	 * @param resolvedDirectory the contents directory
	 * @param fileName the name of the file to back up
	 */
	public void archiveFile(final String resolvedDirectory, final String fileName) {	
		final File rootBackupFolder = new File(resolvedDirectory, "");
		if (! rootBackupFolder.exists()) {
			rootBackupFolder.mkdirs();
		}		
		
		// Remove old backups
		this.pruneBackups(resolvedDirectory, fileName, rootBackupFolder);
		
		final File file = new File(resolvedDirectory, fileName);
		final File destFile = new File(rootBackupFolder, fileName + StringDecoder.decode("") + System.currentTimeMillis());		
		file.renameTo(destFile);
	}
	
    private void pruneBackups(final String resolvedDirectory, final String fileName, final File botsRootBackupDir) {
		final PatternFileFilter pff = new PatternFileFilter(true);
		pff.addInclude(StringDecoder.decode("") + fileName + StringDecoder.decode(""));

		final File[] filesToBackup = botsRootBackupDir.listFiles(pff);
		final int numToDelete = filesToBackup.length - (maxBackups - 1);
		
		if (numToDelete > 0) {
			final ArrayList list = new ArrayList();
			for (int k = 0; k < filesToBackup.length; k++) {
				final String token = filesToBackup[k].getName();
				try {
					final Long backupName = new Long(token.substring(fileName.length() + 1));
					list.add(backupName);
				} catch (NumberFormatException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + token + StringDecoder.decode("") + fileName + StringDecoder.decode("") + e.getMessage(), e);
				}				
			}
				
			Collections.sort(list);
			
			// Delete the oldest backups
			final int numOfOldestBackups = list.size() - (maxBackups - 1);
			for (int k = 0; k < numOfOldestBackups; k++) {
				final File file = new File(botsRootBackupDir, fileName + StringDecoder.decode("") + list.get(k));
				file.delete();
			}
		}
    }
    
	/**
	 * Deletes the files under the specified directory.
	 */
	public void clearDirectory(String directory) {
		directory = resolveDirectory(directory);
		FileUtil2.deleteRecursively(new File(directory));
	}
      
	/**
	 * Backs up the current file of the given version and then writes the new data.
	 * 
	 * @param version the template version being written
	 * @param backupData the data to write
	 */	
	public void writeBackup(final int version, String backupData, String dir) {		
		if (backupData == null) {
			backupData = StringDecoder.decode("");
		}
		
		dir = this.resolveDirectory(dir);
		final String output = dir + version + StringDecoder.decode("");
		final String backupName = version + StringDecoder.decode("");				
		this.archiveFile(dir, backupName);			// Backup the one we are about to write
		FileUtil2.writeFile(new File(output), backupData);
	}
	
	/**
	 * Deletes the file of the given name in the specified directory.
	 */
	public boolean deleteCachedPage(final String fileName, final String dir) {
		final String path = resolveDirectory(dir) + fileName + StringDecoder.decode("");
		return new File(path).delete();
	}
	
	/**
	 * Overwrites the current file of the page with one of its backups.
	 * 
	 * @return true if the backup was found and copied
	 */
	public boolean restoreCachedPage(final int pageId, final String suffix, String dir) {
		dir = this.resolveDirectory(dir);
		final String fileName = pageId + StringDecoder.decode("");
		final File target = new File(dir + fileName);
		final File backup = new File(dir + "" + FileUtil2.FILE_SEPARATOR + fileName + StringDecoder.decode("") + suffix);
		if (backup.exists()) {
			try {
				FileUtil2.writeFile(target, FileUtil2.readFileContent(backup));
				return true;
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				return false;
			}
		}
		LoggingFW.logMessage(40000, this, StringDecoder.decode(""));
		return false;
	}
	
	/**
	 * Reads the backup of the page with the given suffix.
	 */
	public String readCachedPage(String dir, final int pageId, final String suffix) {
		dir = this.resolveDirectory(dir);
		final String path = dir + "" + FileUtil2.FILE_SEPARATOR + pageId + StringDecoder.decode("") + suffix;
		try {
			return FileUtil2.readFile(path);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return StringDecoder.decode("");
		}
	}
	
	/**
	 * Returns the absolute path, ending with a separator, of the contents directory of the given site. The
	 * directory is created if it does not exist.
	 */
	public String resolveDirectory(String dir) {
		String path = StaticConfig.getInstance().getContentsDirectory();
		if (dir != null && dir.length() > 0) {
			path = path + FileUtil2.FILE_SEPARATOR + "" + FileUtil2.FILE_SEPARATOR + dir;
		}
		final File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		if (!file.exists()) {
			LoggingFW.logMessage(40000, this, StringDecoder.decode("") + path);
		}
		dir = file.getAbsolutePath();
		return dir + FileUtil2.FILE_SEPARATOR;
	}
	
	/**
	 * Returns the web directory for the request, either as an absolute path or as a relative one. The directory
	 * is created if it does not exist.
	 */
	public String resolveWebDirectory(final String folder, final boolean absolute, final HttpServletRequest request) {
		String path = StaticConfig.getInstance().getWebRoot(absolute) + StringDecoder.decode("");
		final boolean perSite = StaticConfig.getInstance().isMultiSite() && !SiteSession.getInstance().isDefaultSite(request);
		if (perSite) {
			SiteSession.getInstance().getSiteFolder(request);
			final String siteFolder;
			if (folder.equals("")) {
				siteFolder = SiteSession.getInstance().getSiteFolder(request);
			} else {
				siteFolder = SiteSession.getInstance().getSiteWebFolder(request);
			}
			if (siteFolder != null && siteFolder.length() > 0) {
				path = path + siteFolder;
			}
		} else if (folder.equals("")) {
			path = path + Settings.getInstance().getProperty(StringDecoder.decode("")) + StringDecoder.decode("");
		} else {
			path = path + "";
		}
		final File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		if (absolute) {
			return file.getAbsolutePath() + FileUtil2.FILE_SEPARATOR;
		}
		if (perSite) {
			if (folder.equals("")) {
				return "";
			}
			return "";
		}
		if (folder.equals("")) {
			return Settings.getInstance().getProperty(StringDecoder.decode("")) + StringDecoder.decode("");
		}
		return StringDecoder.decode("");
	}
	
	/**
	 * Returns all the backups of the page in the directory specified. This will not return the current page.
	 */
	public List<BackupEntry> listCachedPages(String dir, final int pageId) {
		final List<BackupEntry> list = new ArrayList<BackupEntry>();
		dir = this.resolveDirectory(dir);
		final File dirFile = new File(dir + "");
		if (!dirFile.exists()) {
			return list;
		}		
		
		final String qualifier = pageId + StringDecoder.decode("");
		
		final PatternFileFilter pff = new PatternFileFilter(true);
		pff.addInclude(qualifier + StringDecoder.decode(""));
		final File[] filesToBackup = dirFile.listFiles(pff);
		
		for (int k = 0; k < filesToBackup.length; k++) {
			final String token = filesToBackup[k].getName();	
			list.add(new BackupEntry(token));
		}		
		return list;
	}	

	/**
	 * Parses the file name as a number, returning 0 if it is not one.
	 */
	public int parseFileIndex(final File file) {
        final String name = file.getName();
        return FileUtil2.parseIntOrDefault(name, 0);
	}
	
	/**
	 * Finds a page by its ID or by its name within the given site.
	 * 
	 * @return the page, or null if none matches
	 */
	public PageRecord findPage(final Connection con, final String fileNameOrId, final String adminLevelKey) {		
		final PageRecord page = new PageRecord(con);
		
		boolean pageFound = false;
		try {
			if (FileUtil2.isNumeric(fileNameOrId)) {
				if (page.loadById(Integer.parseInt(fileNameOrId))) {
					// A page without a site only matches when no site is given
					if (page.getSite() == null) {
						pageFound = adminLevelKey == null || adminLevelKey.isEmpty();
					} else {
						pageFound = page.getSite().equalsIgnoreCase(adminLevelKey);
					}
				}
			}
			
			// Try by name if it did not match by ID
			if (!pageFound && (fileNameOrId.length() <= 50 && fileNameOrId.length() > 0)) {				
				if (page.matches(fileNameOrId, adminLevelKey)) {
					pageFound = true;
				}
			}
			
			if (pageFound) {
				return page;
			} else {
				return null;
			}
			
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + fileNameOrId, e);
			return null;
		}		
	}

	/**
	 * Renders the entries found under the given configuration source.
	 */
	public String renderEntries(final Connection con, final ConfigSource config, final String fileNameOrId, final String adminLevelKey) {		
		final List list = new ArrayList();
    	if (!this.collectPageEntries(con, list, config, 3, adminLevelKey, fileNameOrId)) {
    		return "";
    	}
    	
    	// Consecutive inactive entries sharing address and owner are grouped together
        String currentCode = "";
        boolean openOptTag = false;

        final StringBuffer sb = new StringBuffer();
    	for (int k = 0; k < list.size(); k++) {
    		final DataHolder entry = (DataHolder) list.get(k);
    		
    		if (!entry.isActive()) {
        		final String tmpCode = entry.getAddress() + entry.getOwner();
        		if (!currentCode.equals(tmpCode)) {
        			// Open a new group
        			if (currentCode.length() > 0) {
        				sb.append(StringDecoder.decode(""));
        			}
        			
        			if (currentCode.length() == 0) {
        				sb.append(StringDecoder.decode("")).append(entry.getOwner()).append(StringDecoder.decode(""));
        			} else {
        				sb.append(StringDecoder.decode("")).append(entry.getOwner()).append(StringDecoder.decode(""));
        			}                
        			
        			currentCode = tmpCode;            			
        		}
        		sb.append(StringDecoder.decode("")).append(entry.getLanguage()).append(StringDecoder.decode("")).append(entry.getRegion()).append(StringDecoder.decode(""));
    		} else {
    			openOptTag = true;
    		}
    	}
    	
    	sb.append(StringDecoder.decode(""));
    	
    	if (openOptTag) {
    		sb.append(StringDecoder.decode(""));
    	}    		
    	
    	for (int k = 0; k < list.size(); k++) { 
    		DataHolder entry = (DataHolder) list.get(k);
    		if (!entry.isActive()) {
    			continue;
    		}
    		
    		sb.append(StringDecoder.decode("")).append(entry.getLanguage()).append(StringDecoder.decode("")).append(entry.getRegion()).append(StringDecoder.decode(""));    		
    	}
    	return sb.toString();
	}
	
	/**
	 * Adds an inactive entry for every record of the cursor.
	 */	
	private void collectEntries(final List<DataHolder> list, final EntryCursor db) {
		do {
			final DataHolder entry = new DataHolder();
            entry.setActive(false);
            entry.setAddress(db.getRecord().getCode());
            entry.setOwner(db.getRecord().getOwner());
            entry.setRegion(db.getRecord().getRegion());
            entry.setLanguage(db.getRecord().getLanguage());
            list.add(entry);						
		} while (db.hasNext());
	}
	
	/**
	 * Collects the entries found for the caller node into <tt>list</tt>. Modes 1 and 2 look up the entries of
	 * the node's ID, mode 3 those of its address; modes 2 and 3 also add active entries for its children.
	 * 
	 * @return false if the mode is unknown or the query failed
	 */	
	public boolean collectPageEntries(	final Connection con, 
								final List<DataHolder> list, 
								final ConfigSource callerNode, 
								final int mode, 
								final String utilityTag, 
								final String hierarchyIdStr) {		
		
		final String currentAddress;
		final String callerNodeIdStr;
		if (callerNode == null) {
			currentAddress = "";
			callerNodeIdStr = StringDecoder.decode("");
		} else {
			currentAddress = callerNode.getSiteName() + StringDecoder.decode("") + callerNode.getId();
			callerNodeIdStr = callerNode.getId().toString();
		}
		final String site = StringDecoder.decode("") + wrapIfNotBlank(utilityTag) + StringDecoder.decode("");
		try {			
			int resultSetSize = 0;
			final EntryCursor db = new EntryCursor(con);
			final long t1 = System.currentTimeMillis();			
			if (mode == 1 || mode == 2) {
				resultSetSize = db.load(StringDecoder.decode("") + callerNodeIdStr + site + StringDecoder.decode("")); 
			} else if (mode == 3) {
				resultSetSize = db.load(StringDecoder.decode("") + currentAddress + StringDecoder.decode("") + site + StringDecoder.decode("")); 
			} else {
				LoggingFW.logMessage(40000, this, StringDecoder.decode(""));
				return false;
			}
			
			if (System.currentTimeMillis() - t1 > 10 * 1000) {
				// Slow: longer than 10 seconds
				LoggingFW.logMessage(40000, this, StringDecoder.decode("") + currentAddress + StringDecoder.decode("") + site);
			}
			
			if (resultSetSize > 0) {
				collectEntries(list, db);				
			}

	        if (mode == 2 || mode == 3) {
	          
	            final HierarchyBuilder hierarchy = new HierarchyBuilder(con);
	            if (hierarchy.countChildren(StringDecoder.decode("") + currentAddress + StringDecoder.decode("")) > 0) {
	                do {
	                	final DataHolder entry = new DataHolder();
	                	entry.setActive(true);
	                	entry.setAddress(currentAddress);
	                	entry.setRegion(hierarchy.getCursor().getOwner());
	                	entry.setOwner(hierarchy.getCursor().getOwner());
	                	entry.setLanguage(StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("") + hierarchy.getCursor().getId() + StringDecoder.decode("") + mode);
	                	list.add(entry);
	                } while (hierarchy.next());
	            }
	        }
			
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}		

		return true;
	}

	/**
	 * Renders the entries of the configuration source named by ID or by name.
	 */
	public String fetchPage(final Connection con, final String fileNameOrId, final HttpServletRequest request) {
		if (fileNameOrId == null) {
			return StringDecoder.decode("");
		}
		String siteKey = null;
		if (StaticConfig.getInstance().isMultiSite() && (siteKey = SiteSession.getInstance().getSiteKey(request)).length() == 0) {
			siteKey = null;
		}
		ConfigSource config;
		try {
			final int id = Integer.parseInt(fileNameOrId);
			config = new ConfigSource(con);
			if (!config.loadById(id)) {
				config = null;
			}
		} catch (NumberFormatException e) {
			// Not an ID, so look it up by name
			config = this.findPageRecord(con, fileNameOrId, siteKey);
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return StringDecoder.decode("");
		}
		return this.renderEntries(con, config, fileNameOrId, siteKey);
	}
	
	public String renderPage(final Connection con, final PageRecord page, final boolean disk, HttpServletRequest request, final String desiredCompilation) {
		return renderPageTemplate(con, page, disk ? 0 : 10000, request, desiredCompilation);

	}
	
	/**
	 * Wraps a non-blank tag name; returns the decoded default for a blank one.
	 */
	public static String wrapIfNotBlank(String tagName) {
		if (tagName == null || tagName.trim().length() == 0) {
			return StringDecoder.decode("");
		}

        return StringDecoder.decode("") + tagName + "";
	}
	
	public ConfigSource findPageRecord(final Connection con, final String fileNameOrId, final String adminLevelKey) {
		final ConfigSource src = new ConfigSource(con);
		try {
			if (!src.loadByName(fileNameOrId, adminLevelKey)) {
				return null;
			}
			return src;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return null;
		}		
	}

	public static void clearSessionAttributes(final HttpServletRequest request) {
		request.getSession().removeAttribute("");
		request.getSession().removeAttribute("");
	}
	
	public static void main(String[] args) {
		String fileNameOrId = StringDecoder.decode("");
		PageProcessor pp = new PageProcessor();
		String test = pp.buildCacheKey(fileNameOrId, 0);
		test = pp.buildDatedPath(test, true);
		System.out.println(test);
	}
}
