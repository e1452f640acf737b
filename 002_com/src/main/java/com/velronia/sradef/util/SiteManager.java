package com.velronia.sradef.util;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.DomainList;
import com.velronia.sradef.db.ExDOMAINS;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.model.PageContext;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateItem;
import com.velronia.sradef.template.TemplateManager;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Resolves the site of a request and manages the files of each site under htdocs/webapps/ROOT.
 * */

public class SiteManager {

	private Hashtable<String, String> siteNameCache = new Hashtable<String, String>(101);

	public static final String FILES_PATH = "/files/";
	public static final String EMPTY_STRING = "";

	/**
	 * Resources directory, relative to a site directory.
	 * */
	public static final String RESOURCES_PATH = "/resources/";

	private static SiteManager instance = null;

	public static final String PROFILES_DIR = "profiles";

	private SiteManager() {
	}

	/**
	 * Name of the site of the request. If host based support is turned off, return empty string.
	 * */
	public String getSiteName(HttpServletRequest request) {
		if (!StaticConfig.getInstance().isHostBased()) return "";
		return getCurrentSite(request).getSITENAME();
	}

	public boolean isCurrentSite(HttpServletRequest request, Connection connection) {
		return resolveSite(request, connection).equals(getCurrentSite(request));
	}

	private ExSITE resolveSite(HttpServletRequest request, Connection connection) {
		String domainName = getHostName(request);
		if (domainName == null || domainName.trim().length() == 0) {
			return createDefaultSite();
		}

		DomainList domainDao = new DomainList(connection);
		try {
			int count = domainDao.loadWhere(unnamed.M.B("") + escapeSqlLiteral(domainName) + "'");
			if (count < 1) {
				ExSITE site = createDefaultSite();
				request.getSession().setAttribute("sessionsite", site);
				return site;
			}

			ExDOMAINS exDoms = domainDao.current();
			String siteName = exDoms.getSITENAME();
			ExSITE site = new ExSITE(connection);
			if (site.fetchByPk(siteName)) {
				site.setReadOnly();
				request.getSession().setAttribute("sessionsite", site);
				siteNameCache.put(domainName, site.getSITENAME().toLowerCase());
				return site;
			}

			site = createDefaultSite();
			request.getSession().setAttribute("sessionsite", site);
			return site;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return createDefaultSite();
		}
	}

	/**
	 * Path to the resources directory.
	 * */
	public String getResourcesPath(HttpServletRequest request) {
		if (isDefaultSite2(request)) return unnamed.M.B("");
		return "resources/";
	}

	/**
	 * Returns the content of the footer for the given site.
	 * */
	public String readFooter(String site) {
		String fileName = "htdocs/webapps/ROOT" + getSiteDir(site) + FileUtil2.FILE_SEPARATOR + "Footer.jsp";
		File footerFile = new File(fileName);
		if (!footerFile.exists()) return "";
		try {
			return FileUtil2.readFile(footerFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return "";
	}

	public String resolveSiteName(String domainName) {
		if (domainName == null) return EMPTY_STRING;

		String siteName = siteNameCache.get(domainName.toLowerCase());
		if (siteName == null) return EMPTY_STRING;
		return siteName;
	}

	/**
	 * Returns the content of the header for the given site.
	 * */
	public String readHeader(String site) {
		String fileName = "htdocs/webapps/ROOT" + getSiteDir(site) + FileUtil2.FILE_SEPARATOR + "Header.jsp";
		File headerFile = new File(fileName);
		if (!headerFile.exists()) return "";
		try {
			return FileUtil2.readFile(headerFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return "";
	}

	public boolean siteExists(String siteName) {
		Connection connection = null;
		try {
			connection = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, unnamed.M.B("") + e.getMessage(), e);
			return false;
		}

		try {
			ExSITE site = new ExSITE(connection);
			boolean success = site.fetchByPk(siteName.toLowerCase());
			site.setReadOnly();
			return success;
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			ConnectionPool.getInstance().discard(connection);
		}
		return false;
	}

	/**
	 * Return the content of the meta file for the given site.
	 * */
	public String readTemplateMeta(String site) {
		String path = "htdocs/webapps/ROOT" + getSiteDir(site) + FileUtil2.FILE_SEPARATOR + unnamed.M.B("") + FileUtil2.FILE_SEPARATOR + "Template.meta";
		File meta = new File(path);
		if (!meta.exists()) return null;
		try {
			return FileUtil2.readFile(meta);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return null;
	}

	public boolean isDefaultSite2(HttpServletRequest request) {
		return getCurrentSite(request).isDefaultSite();
	}

	/**
	 * Base url of the request, ending with a slash.
	 */
	public static String getBaseUrl(HttpServletRequest request) {
		return (request.isSecure() ? unnamed.M.B("") : unnamed.M.B("")) + unnamed.M.B("") + request.getHeader(unnamed.M.B("")) + "/";
	}

	/**
	 * The path on the disk, starting from the file system path.
	 */
	public String getSiteRoot(String templatePath) {
		return "htdocs/webapps/ROOT" + getSiteDir(templatePath);
	}

	private void copyTemplateResourceList(Template sradefTemplate, String baseDir) {
				StringBuffer sb = new StringBuffer(512);
		File[] list = sradefTemplate.getResourcesDir().listFiles();
		if (list == null) return;
		for (int i = 0; i < list.length; i++) {
			sb.append(list[i].getName()).append("\r\n");
		}
		File f = new File(baseDir + FileUtil2.FILE_SEPARATOR + "TemplateResources.txt");
		FileUtil2.writeFile(f, sb.toString());
	}

	/**
	 * Returns the content of the center-body jsp file for the given site.
	 * */
	public String readCenterBody(String site) {
		String fileName = "htdocs/webapps/ROOT" + getSiteDir(site) + FileUtil2.FILE_SEPARATOR + "CenterBody.jsp";
		File cbFile = new File(fileName);
		if (!cbFile.exists()) return "";
		try {
			return FileUtil2.readFile(cbFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return "";
	}

	/**
	 * Full url up to the point where downloads are done.
	 */
	public String getDownloadUrl(HttpServletRequest request) {
		return getContextPath(request) + "dnload/";
	}

	public boolean createSiteFromTemplate(String siteName, String siteNickName, String templateName, List<TemplateItem> templateItems) {
		if (siteName == null || siteName.trim().length() == 0) return false;
		Template sradefTemplate = TemplateManager.getInstance().findByName(templateName);
		if (sradefTemplate == null) return false;

		String basePath = "htdocs/webapps/ROOT" + getSiteDir(siteName);
		String resourcesDir = basePath + "/resources/";
		File resourcesDirFile = new File(resourcesDir);
		if (!resourcesDirFile.exists()) {
			resourcesDirFile.mkdirs();
		}

		writeSiteFiles(siteName, siteNickName, sradefTemplate, templateItems, true);

		try {
			LoggingFW.log(10000, this, unnamed.M.B("") + sradefTemplate.getResourcesDir().toString() + unnamed.M.B("") + resourcesDirFile.toString());
			int sizeCopied = FileUtil2.copyDirectory(sradefTemplate.getResourcesDir(), resourcesDirFile, null, false);
			LoggingFW.log(10000, this, unnamed.M.B("") + sizeCopied + unnamed.M.B(""));

			copyTemplateResourceList(sradefTemplate, basePath);

		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.M.B("") + templateName + unnamed.M.B("") + e.getMessage());
		}
		return true;
	}

	/**
	 * Directory of the given site, relative to the web root.
	 */
	public String getSiteDir(String host) {
		return unnamed.M.B("") + host;
	}

	/**
	 * For the default context, returns an empty string ("").
	 * For all other contexts, returns the directory name associated with the host name in the request, with a prefix.
	 */
	public String getContextPath(HttpServletRequest request) {
		if (getSiteDirFor(request).equals("/")) return "";
		return unnamed.M.B("") + getSiteDirFor(request);
	}

	public void writeHeader(String contents, String siteDirName) {
		String dirName = "htdocs/webapps/ROOT" + getSiteDir(siteDirName);
		File f = new File(dirName + FileUtil2.FILE_SEPARATOR + "Header.jsp");
		FileUtil2.writeFile(f, contents);
	}

	/**
	 * Returns the content of DefaultBody.jsp for the given site, or the center body if that file does not exist.
	 */
	public String readDefaultBody(String site) {
		String fileName = "htdocs/webapps/ROOT" + getSiteDir(site) + FileUtil2.FILE_SEPARATOR + "DefaultBody.jsp";
		File bodyFile = new File(fileName);
		if (!bodyFile.exists()) return readCenterBody(site);
		try {
			return FileUtil2.readFile(bodyFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return "";
	}

	public boolean writeSiteFiles(String host, String siteName, Template sradefTemplate, List<TemplateItem> templateItems, boolean copyBackups) {
		String dirName = "htdocs/webapps/ROOT" + getSiteDir(host);

		String headerContents = sradefTemplate.render(sradefTemplate.getHeaderFile(), templateItems, siteName);
		File f = new File(dirName + FileUtil2.FILE_SEPARATOR + "Header.jsp");
		FileUtil2.writeFile(f, headerContents);

		String centerBodyContents = sradefTemplate.render(sradefTemplate.getCenterBodyFile(), templateItems, siteName);
		f = new File(dirName + FileUtil2.FILE_SEPARATOR + "CenterBody.jsp");
		FileUtil2.writeFile(f, centerBodyContents);

		String footerContents = sradefTemplate.render(sradefTemplate.getFooterFile(), templateItems, siteName);
		footerContents = normalizeContent(footerContents);
		f = new File(dirName + FileUtil2.FILE_SEPARATOR + "Footer.jsp");
		FileUtil2.writeFile(f, footerContents);

		try {
			String metaData = FileUtil2.readFile(sradefTemplate.getTemplateMetaFile());
			f = new File(dirName + FileUtil2.FILE_SEPARATOR + "resources/" + "Template.meta");
			FileUtil2.writeFile(f, metaData);
		} catch (IOException e) {
			// The template meta file could not be read; it is not copied.
		}

		try {
			if (copyBackups) {
				FileUtil2.copyFile(sradefTemplate.getHeaderFile(), new File(dirName + FileUtil2.FILE_SEPARATOR + "Header.bak"));
				FileUtil2.copyFile(sradefTemplate.getFooterFile(), new File(dirName + FileUtil2.FILE_SEPARATOR + "Footer.bak"));
				FileUtil2.copyFile(sradefTemplate.getCenterBodyFile(), new File(dirName + FileUtil2.FILE_SEPARATOR + "CenterBody.bak"));
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return true;
	}

	/**
	 * The controller url for a host based site that is not the default site, otherwise returns a empty string
	 */
	public String getControllerUrl(HttpServletRequest request) {
		if (!StaticConfig.getInstance().isHostBased()) return "";
		if (isDefaultSite2(request)) return "";
		if (getCurrentSite(request).getSTATUS().equals("")) return unnamed.M.B("") + StaticConfig.getInstance().getControllerPath() + unnamed.M.B("");
		return "";
	}

	/**
	 * The host name, extracted from a request header. The port number is removed from the returned host name. The host name is converted to lower case. Useful when retrieving values from cache.
	 */
	public static String getHostName(HttpServletRequest request) {
		String domainId = request.getHeader(unnamed.M.B(""));
		if (domainId == null) return null;
		int pos = domainId.indexOf(':');
		if (pos > 0) domainId = domainId.substring(0, pos);
		return domainId.toLowerCase();
	}

	public boolean isFirstRun() {
		String configValue = AppConfig.getInstance().getStringValue(unnamed.M.B(""));
		if (configValue == null || configValue.trim().length() == 0) return true;
		return false;
	}

	/**
	 * Apply the template to the current site.
	 */
	public boolean applyTemplate(PageContext context, boolean copyBackups) {
		Template sradefTemplate = TemplateManager.getInstance().findByName(context.getBasePath());
		return writeSiteFiles(context.getContextPath(), context.getPageKey(), sradefTemplate, context.getItems(), copyBackups);
	}

	/**
	 * Returns the site that setSessionSite saved aside in the session.
	 */
	public ExSITE getSessionSite(HttpServletRequest request) {
		return (ExSITE) request.getSession().getAttribute(unnamed.M.B(""));
	}

	public boolean restoreSessionSite(HttpServletRequest request) {
		ExSITE site = getSessionSite(request);
		if (site == null) return false;
		request.getSession().setAttribute("sessionsite", site);
		request.getSession().removeAttribute(unnamed.M.B(""));
		return true;
	}

	/**
	 * Inserts text into the footer at a found position, unless the footer already contains it.
	 */
	private String normalizeContent(String footerContents) {
		if (footerContents == null || footerContents.isEmpty()) return footerContents;
		if (footerContents.indexOf(unnamed.M.B("")) > 0) return footerContents;

		int pos = footerContents.toLowerCase().indexOf(unnamed.M.B(""));
		if (pos >= 0) {
			return footerContents.substring(0, pos) + unnamed.M.B("") + footerContents.substring(pos);
		}
		return footerContents;
	}

	/**
	 * Applies the given template to the site of the page context, without backups.
	 */
	public boolean applyTemplateTo(PageContext context, Template template) {
		return writeSiteFiles(context.getContextPath(), context.getPageKey(), template, context.getItems(), false);
	}

	/**
	 * The directory name associated with the host. If there is no host name, returns the directory name of the default site.
	 */
	public String getSiteDirFor(HttpServletRequest request) {
		String hostName = getHostName(request);
		if (hostName != null && hostName.trim().length() != 0) {
			ExSITE site = getCurrentSite(request);
			return withTrailingSlash(hostName, site.getDIRNAME());
		}
		ExSITE defaultSite = createDefaultSite();
		return defaultSite.getDIRNAME();
	}

	public void setSessionSite(HttpServletRequest request, ExSITE site) {
		ExSITE sessionSite = (ExSITE) request.getSession().getAttribute("sessionsite");
		if (sessionSite != null) request.getSession().setAttribute(unnamed.M.B(""), sessionSite);

		request.getSession().setAttribute("sessionsite", site);
	}

	/**
	 * Records the request once in the who-is-online registry.
	 */
	public void logRequest(HttpServletRequest request) {
		
		Object object = request.getAttribute(unnamed.M.B(""));
		if (object != null) return;
		
		String path = request.getRequestURI();
		if (request.getQueryString() != null) {
			path += unnamed.M.B("") + request.getQueryString();
		}

		WhoIsOnRegistry.getInstance().addEntry(ClientAddressResolver.getClientIp(request), path, request.getHeader(unnamed.M.B("")), getSiteName(request));
		request.setAttribute(unnamed.M.B(""), unnamed.M.B(""));
	}

	/**
	 * Returns resources url.
	 * */
	public String getResourcesUrl(HttpServletRequest request) {
		if (isDefaultSite2(request)) {
			return getContextPath(request) + unnamed.M.B("");
		}
		return getContextPath(request) + "resources/";
	}

	/**
	 * Writes the contexts of the footer
	 * */
	public void writeFooter(String footer, String site) {
		String dirName = "htdocs/webapps/ROOT" + getSiteDir(site);
		File f = new File(dirName + FileUtil2.FILE_SEPARATOR + "Footer.jsp");
		FileUtil2.writeFile(f, footer);
	}

	/**
	 * Returns default site.
	 * */
	public ExSITE createDefaultSite() {
		ExSITE site = new ExSITE(null);
		site.setDefaultSite(true);
		site.setDIRNAME("/");
		site.setReadOnly();
		site.setSITENAME("");
		site.setSTATUS("");
		return site;
	}

	private static String escapeSqlLiteral(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	private String withTrailingSlash(String hostName, String directoryName) {
		if (directoryName != null) {
			if (directoryName.endsWith("/")) return "" + directoryName;
			return "" + directoryName + "/";
		}
		LoggingFW.log(40000, this, unnamed.M.B("") + hostName);
		return "";
	}

	/**
	 * Returns singleton instance of the site manager
	 */
	public static SiteManager getInstance() {
		if (instance == null) instance = new SiteManager();
		return instance;
	}

	/**
	 * Returns the current site from the session, resolving it from the database when the session has none.
	 * @param request, used to access the session
	 */
	public ExSITE getCurrentSite(HttpServletRequest request) {
		ExSITE site = (ExSITE) request.getSession().getAttribute("sessionsite");
		if (site != null) return site;

		Connection connection = null;
		try {
			connection = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, unnamed.M.B("") + e.getMessage(), e);
			return createDefaultSite();
		}

		try {
			site = resolveSite(request, connection);
			site.setReadOnly();
			return site;
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			ConnectionPool.getInstance().discard(connection);
		}
		return createDefaultSite();
	}

}
