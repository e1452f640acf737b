package com.velronia.sradef.backup;

import com.velronia.util.ClientAddress;
import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;
import com.velronia.pool.ConnectionPool;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.model.RequestContext;
import com.velronia.sradef.records.RecordStoreAdapter;
import com.velronia.sradef.records.Session2;
import com.velronia.sradef.records.nameRecord;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateEntry;
import com.velronia.sradef.template.TemplateRegistry;

import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A facade class that provides most of the information about the site and
 * provides access for creating a new site, maintaining site related folder
 */
public class SiteManager {
	private static SiteManager instance = null;
	public static final String RESOURCES_PREFIX = "/resources/";
    public static final String FILES_PREFIX = "/files/";
	public static final String EMPTY = "";
    private Hashtable<String, String> siteDirectories = new Hashtable<String, String>(101);
	public static final String PROFILES_DIR = "profiles";
	
	/**
	 * Inserts a segment in front of a fixed marker in the content, unless the
	 * segment is already present
	 * @param content
	 */
	private String injectSegment(String content){
		if(content == null || content.isEmpty()) return content;
		if(content.indexOf(StringDecoder.decode("")) > 0) return content; // Segment already present
		String anchor = StringDecoder.decode(""); 
		int index = content.toLowerCase().indexOf(anchor);
		if(index >= 0){
			return new StringBuilder(content.substring(0, index)).append(StringDecoder.decode(""))
					.append(content.substring(index)).toString();
		}
		return content;
	}
	
	/**
	 * Builds a path from the administrator's e-mail address when authentication is required,
	 * the session site is not the root site and its directory is empty. In all other cases
	 * an empty string is returned
	 * 
	 * @param request
	 * @return
	 */
	public String getRootPath(HttpServletRequest request){
		if(!ServerConfig.getInstance().isAuthRequired()) return EMPTY; 
		if(isRootSite(request)){ return EMPTY; }
		String email = resolveSessionSite(request).getDirectory();
		if(email.equals(EMPTY)){
			return new StringBuilder(StringDecoder.decode("")
					).append(ServerConfig.getInstance().getAdminEmail()
					).append(StringDecoder.decode("")).toString();
		}
		return EMPTY; 
	}
	
	/**
	 * Given the path, this method appends "/" to it. If path is null, an error is logged in the
	 * logger and the empty string is returned from the method.
	 * 
	 * @param message
	 * @param path
	 * @return
	 */
	private String withTrailingSlash(String message, String path){
		if(path != null){ return path.endsWith("/")?path:path + "/"; }
		Logger2.log(40000, this, new StringBuilder(StringDecoder.decode("")
					).append(message).toString()); 
		return EMPTY; 
	}
	
	private SiteManager(){}
	
	/**
	 * Reads the Header.jsp from the specified theme and returns the read content
	 * @param theme
	 * @return
	 */

	public String readHeader(String theme){
		String fileName = new StringBuilder("htdocs/webapps/ROOT").append(getSitePath(theme)).append(FileUtils.SEPARATOR).append("Header.jsp").toString();
		File file = new File(fileName);
		if(!file.exists()){ return EMPTY; }
		try{
			return FileUtils.readFile(file);
		}catch(IOException e){
			Logger2.logException(40000, this, e.getMessage(), e);
		}
		return EMPTY; 
	}
	
	/**
	 * Returns the root of the session site when authentication is required,
	 * otherwise an empty string
	 * @param request
	 * @return
	 */
	public String readHeaderFor(HttpServletRequest request){
		if(!ServerConfig.getInstance().isAuthRequired()) return EMPTY; 
		return resolveSessionSite(request).getRoot();
	}
	
	/**
	 * Writes the HTML provided in (the first paramter "html") to the Header.jsp of the specified theme
	 * 
	 * @param html
	 * @param theme
	 */
	public void writeHeader(String html, String theme){
		String fileName = new StringBuilder("htdocs/webapps/ROOT").append(getSitePath(theme)).toString();
		FileUtils.writeFile(new File(new StringBuilder(fileName).append(FileUtils.SEPARATOR).append("Header.jsp").toString()), html);
	}
	
	/**
	 * Returns the singleton instance of this class
	 * @return
	 */
	public static SiteManager getInstance(){
		if(instance == null) instance = new SiteManager();
		return instance;
	}

	/**
	 * Returns the web accessible path for the resources for the current session. The path is relative 
	 * to the current URL.
	 * 
	 * @param request
	 * @return
	 */
	public String getResourcesPath(HttpServletRequest request){
		return isRootSite(request)?StringDecoder.decode(""):"resources/";
		
	}

	/**
	 * Returns the path of the site with the given root path, relative to the web application
	 * directory
	 * 
	 * @param rootSite The site's root path. 
	 * @return
	 */

	public String getSitePath(String rootSite){
		return new StringBuilder(StringDecoder.decode("")).append(rootSite).toString(); 
	}
	
	/**
	 * Constructs the base URL from the HttpServletRequest object
	 * 
	 * @param request
	 * @return
	 */
	public static String getBaseUrl(HttpServletRequest request) {
		String url;
		String host;
		String secured;
		if (request.isSecure()) {
			secured = StringDecoder.decode("");
		} else {
			secured = StringDecoder.decode("");
		}
		host = request.getHeader(StringDecoder.decode(""));
		url = secured + StringDecoder.decode("") + host + "/";
		return url;
	}

	/**
	 * Returns the directory where a specific host's site resides. This method tries to load the 
	 * theme folder from an in-memory cache
	 * @param host
	 * @return
	 */
    public String getCachedSiteDir(String host) {
        if (host == null) { return EMPTY; }
        String name;
        if ((name = siteDirectories.get(host.toLowerCase())) != null){ return name; }
        return EMPTY; 
    }
    
	/**
	 * Installs a template for the specified theme and copies the template's resources
	 * 
	 * @param theme The theme's name (also its home directory)
	 * @param siteId The site's ID
	 * @param templateName Name of the template
	 * @param templateVars Replacement variables used when rendering the template files
	 * @return <code>false</code> if the theme is empty or the template cannot be found
	 */
	public boolean installTemplate(String theme, String siteId, String templateName, List<TemplateEntry> templateVars){
		 if(theme == null || theme.trim().length() == 0){ return false; }
		 Template template = TemplateRegistry.getInstance().findTemplate(templateName);
		 if(template == null){ return false; }
		 String pathWithoutTheme = new StringBuilder("htdocs/webapps/ROOT").append(getSitePath(theme)).toString(); // This is for both installing the site and resources
		 File resourcesDir = new File(pathWithoutTheme + "/resources/");
		 if(!resourcesDir.exists()){ resourcesDir.mkdirs(); }
		 applyTemplate(theme, siteId, template, templateVars, true);
		 // Copy the resources  
		 try{
			 Logger2.log(10000, 
					 this, 
					 new StringBuilder(StringDecoder.decode("")
							 ).append(template.getResourcesDirectory().toString()
							 ).append(StringDecoder.decode("")
							 ).append(resourcesDir.toString()).toString());
			 int copied = FileUtils.copyFiles(template.getResourcesDirectory(), resourcesDir, null, false);
			 Logger2.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(copied
			 ).append(StringDecoder.decode("") 
					 ).toString());
			 copyTemplateResources(template, pathWithoutTheme);
		 }catch (IOException e) {
			 Logger2.log(40000, 
					 this, 
					 new StringBuilder(StringDecoder.decode("")
							 ).append(templateName 
							 ).append(StringDecoder.decode("")
							 ).append(e.getMessage()).toString());
		 }
		 return true;
	 }
	
	/**
	 * Takes the site returned by getSessionSite(HttpServletRequest), stores it in the session
	 * as the session site and removes the attribute it was read from
	 * 
	 * @param request
	 * @return <code>true</code> if successful, <code>false</code> otherwise
	 */
	public boolean setSessionSite(HttpServletRequest request){
		 Session2 rec = getSessionSite(request);
		 if(rec == null){ return false; }
		 request.getSession().setAttribute("sessionsite", rec);
		 request.getSession().removeAttribute(StringDecoder.decode(""));
		 return true;
	 }	
	 
	 /**
	  * Returns <code>false</code> if the setting has a non-empty value, <code>true</code>
	  * otherwise
	  * 
	  * @return
	  */
	 public boolean isSiteConfigured(){
		 String url = Settings.getInstance().getString(StringDecoder.decode(""));
		 if(url != null && url.trim().length() != 0){
			 return false;
		 }
		 return true;
	 }
	 
	 /**
	  * The context path depends on whether the theme is to be rendered for the 
	  * root context or through the web server
	  * 
	  * @param request
	  * @return
	  */
	public String getSiteUrl(HttpServletRequest request) {
		 return isRootSite(request) ? (getContextPath(request) + StringDecoder.decode("")): (getContextPath(request) + "resources/");
	 }
	 
	/**
	 * Loads the site from the database and compares it with the site of the current
	 * session. If the two are the same, this method returns <code>true</code>
	 * else it returns <code>false</code> 
	 * @param request
	 * @return
	 */
	 public boolean isCurrentSite(HttpServletRequest request, Connection conn){
		 Session2 sessionsite1 = loadSessionSite(request, conn);
		 Session2 sessionsite2 = resolveSessionSite(request);
		 return sessionsite1.equals(sessionsite2);
	 }
	 
	/**
	 * Returns the <code>Site</code> object stored within the session. If this object can't be found
	 * then this method returns <code>null</code>
	 * 
	 * @param request
	 * @return
	 */
	 public Session2 getSessionSite(HttpServletRequest request){
		 return (Session2)request.getSession().getAttribute(StringDecoder.decode("")); 
	 }	
	 
	/**
	 * Installs the site having the theme specified in <code>siteContext</code> using the given template
	 *  
	 * @param siteContext
	 * @param template
	 * @return
	 */
	 public boolean installSite(RequestContext siteContext, Template template){
		 return applyTemplate(siteContext.getRoot(), siteContext.getSessionId(), template, siteContext.getEntries(), false);
	}
	
	/**
	  * Checks for the site with given theme in the database. Return <code>true</code> if the site already 
	  * exists, false is returned otherwise.
	  *  
	  * @param theme
	  * @return
	  */
	 public boolean siteExists(String theme){
		 Connection conn;
		 try{ 
			 conn = ConnectionPool.getInstance().getConnection();
		 }catch (SQLException e) {
			 Logger2.logException(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString(), e);
			 return false;
		 }
		 try{
			 Session2 site = new Session2(conn);
			 boolean success = site.loadByName(theme.toLowerCase());
			 site.close();
			 return success;
		 }catch(Exception e){
			 Logger2.logException(40000, this, e.getMessage(), e);
		 }finally{
			 ConnectionPool.getInstance().releaseConnection(conn);
		 }
		 return false;
	 }
	 
	/**
	 * Stores a site in the session 
	 * @param request
	 * @param site
	 */
	 public void storeSessionSite(HttpServletRequest request, Session2 site){
		 Session2 rec = (Session2)request.getSession().getAttribute("sessionsite");
		 if(rec != null){ 
			 request.getSession().setAttribute(StringDecoder.decode(""), rec);
		 }
		 request.getSession().setAttribute("sessionsite", site);
	 }	 
	 
	 /**
	  * Returns the home directory of a site using its theme
	  * 
	  * @param theme
	  * @return
	  */
	 public String getSiteDir(String theme){
		 return new StringBuilder("htdocs/webapps/ROOT").append(getSitePath(theme)).toString(); 
	 }
	 
	/**
	* Renders the template files and writes the results to files
	* 
	* @param theme The name of the theme template root
	* @param siteId The site's ID
	* @param template The template
	* @param templateVars The placeholders that need to be replaced in each of the template files
	* @param exclude Whether the template files are also copied to the .bak files
	*/
	public boolean applyTemplate(String theme, String siteId, Template template, List<TemplateEntry> templateVars, boolean exclude){
		 String fileName = new StringBuilder("htdocs/webapps/ROOT").append(getSitePath(theme)).toString();
		 String content;
		 // Header.jsp
		 content = template.renderTemplate(template.getHeaderFile(), templateVars, siteId);
		 FileUtils.writeFile(new File(new StringBuilder(fileName).append(FileUtils.SEPARATOR).append("Header.jsp").toString()), content);
		// CenterBody.jsp
		 content = template.renderTemplate(template.getCenterBodyFile(), templateVars, siteId);
		 FileUtils.writeFile(new File(new StringBuilder(fileName).append(FileUtils.SEPARATOR).append("CenterBody.jsp").toString()), content);
		 // Footer.jsp
		 content = template.renderTemplate(template.getFooterFile(), templateVars, siteId);
		 content = injectSegment(content);
		 FileUtils.writeFile(new File(new StringBuilder(fileName).append(FileUtils.SEPARATOR).append("Footer.jsp").toString()), content);
		 // Template.meta
		 try{
			 content = FileUtils.readFile(template.getMetaFile());
			 FileUtils.writeFile(new File(new StringBuilder(fileName).append(FileUtils.SEPARATOR).append("resources/").append("Template.meta").toString()), content);
		 }catch(IOException e){
			 content = EMPTY;
		 }
		 // Now back everything up
		 try{
			 if(exclude){
				 FileUtils.copyFile(template.getHeaderFile(), 
					 new File(new StringBuilder(fileName).append(FileUtils.SEPARATOR).append("Header.bak").toString()));
				 FileUtils.copyFile(template.getFooterFile(), 
					 new File(new StringBuilder(fileName).append(FileUtils.SEPARATOR).append("Footer.bak").toString()));
				 FileUtils.copyFile(template.getCenterBodyFile(), 
				     new File(new StringBuilder(fileName).append(FileUtils.SEPARATOR).append("CenterBody.bak").toString()));
			 }
		 }catch (IOException e2) {
			 Logger2.logException(40000, this, e2.getMessage(), e2);
		 }
		return true;
	} 
	
	/**
	  * Installs the site described by <code>siteContext</code> using the template named by its title
	  *  
	  * @param siteContext
	  * @param exclude Whether the template files are also copied to the .bak files
	  * @return
	  */
	 public boolean installSiteWithFlag(RequestContext siteContext, boolean exclude){
		Template template = TemplateRegistry.getInstance().findTemplate(siteContext.getTitle());
		return applyTemplate(siteContext.getRoot(), siteContext.getSessionId(), template, siteContext.getEntries(), exclude);
	}	 

	/**
	 * Returns the site stored in the session. If there is none, the site is loaded
	 * using the requested host. This method extracts the database connection from the connection
	 * pool and does all the work. Finally, it releases the connection to 
	 * the pool.
	 * 
	 * @see #getSessionSite(HttpServletRequest)
	 * 
	 * @param request The context in which this request was received from a remote client
	 * @return
	 */	 
	public Session2 resolveSessionSite(HttpServletRequest request){
		 Session2 site;
		 site = (Session2)request.getSession().getAttribute("sessionsite");
		 if(site != null) return site;
		 Connection conn;
		 try{ 
			 conn = ConnectionPool.getInstance().getConnection();
		 }catch (SQLException e) {
			 Logger2.logException(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString(), e);
			 return createDefaultSite();
		 }
		 try{
			 site = loadSessionSite(request, conn);
			 ((Session2)site).close();
			 return (Session2)site;
		 }catch(Exception e){
			 Logger2.logException(40000, this, e.getMessage(), e);
		 }finally{
			 ConnectionPool.getInstance().releaseConnection(conn);
		 }
		 return createDefaultSite();
	}
	
	/**
	 * The template's resources are all the files that appear in the specified template's
	 * resources directory. This method writes their file names with a 
	 * "\r\n" separator to TemplateResources.txt.
	 * @param template
	 */	
	private void copyTemplateResources(Template template, String pathWithoutTheme){
		StringBuffer buffer = new StringBuffer(512);
		File files[] = template.getResourcesDirectory().listFiles();
		if(files == null){
			 return; // Nothing to copy
		 }
		for(int i = 0; i < files.length; i++){
			buffer.append(files[i].getName()).append("\r\n");
		}
		FileUtils.writeFile(new File(
				new StringBuilder(pathWithoutTheme).append(FileUtils.SEPARATOR).append("TemplateResources.txt").toString()), 
				buffer.toString()); 
	}

	/**
	 * Extracts the site from the session, gets the site path and returns it
	 * 
	 * @param request
	 * @return
	 */
	public String getRequestSitePath(HttpServletRequest request){
		String reqHost = getRequestHost(request);
		if(reqHost == null || reqHost.trim().length() == 0){
			return createDefaultSite().getPath();
		}
		return withTrailingSlash(reqHost, resolveSessionSite(request).getPath());
	}
	
	/**
	 * Reads the DefaultBody.jsp for the specified theme. If this file 
	 * cannot be found, it calls {@link #readCenterBody(String)} to read 
	 * the CenterBody.jsp
	 * 
	 * @param theme
	 * @return
	 */
	public String readDefaultBody(String theme){
		String fileName = new StringBuilder("htdocs/webapps/ROOT").append(getSitePath(theme)).append(FileUtils.SEPARATOR).append("DefaultBody.jsp").toString();
		File file = new File(fileName);
		if(!file.exists()){ 
			return readCenterBody(theme); 
		}
		try{
			return FileUtils.readFile(file);
		}catch(IOException e){
			Logger2.logException(40000, this, e.getMessage(), e);
		}
		return EMPTY; 
	}

	public boolean isRootSite(HttpServletRequest request){
		Session2 site = resolveSessionSite(request);
		return (site).getLocked();
	}
	
	/**
	 * Reads the CenterBody.jsp for the specified theme and returns the read content
	 * 
	 * @param theme The theme for which the CenterBody.jsp should be read
	 * @return
	 */
	 
	public String readCenterBody(String theme){
		String fileName = new StringBuilder("htdocs/webapps/ROOT").append(getSitePath(theme)).append(FileUtils.SEPARATOR).append("CenterBody.jsp").toString();
		File file = new File(fileName);
		if(!file.exists()){ return EMPTY; }
		try{
			return FileUtils.readFile(file);
		}catch(IOException e){
			Logger2.logException(40000, this, e.getMessage(), e);
		}
		return EMPTY; 
	}	
	 
	/**
	 * Creates a locked site object with the path "/" and an empty root and title
	 * @return
	 */
	 public Session2 createDefaultSite(){
		 Session2 site = new Session2(null);
		 site.setLocked(true);
		 site.setPath("/");
		 site.close();
		 site.setRoot(EMPTY);
		 site.setTitle(EMPTY);
		 return site;
	 }
	 
	/**
	 * Returns the download URL relative to the context path of the request
	 * 
	 * @param request
	 * @return
	*/
	 
	public String getDownloadUrl(HttpServletRequest request){
		 return new StringBuilder(getContextPath(request)).append("dnload/").toString();
	}
	
	/**
	 * Returns the requested host by removing port number from it if any.
	 * <br>The returned host name is returned in <b>lower-case</b> 
	 * 
	 * @param request
	 * @return
	 */
	public static String getRequestHost(HttpServletRequest request){
		String temp = request.getHeader(StringDecoder.decode(""));
		if(temp == null){
			return null;
		}
		int index = temp.indexOf(':');
		// The port is not included
		if(index > 0){
			temp = temp.substring(0, index);
		}
		temp = temp.toLowerCase();
		return temp;
	}
	
	/**
	 * Writes the Footer.jsp for the specified theme
	 * 
	 * @param html The HTML to write
	 * @param theme The theme
	 */
	public void writeFooter(String html, String theme){
		String fileName = new StringBuilder("htdocs/webapps/ROOT").append(getSitePath(theme)).toString();
		FileUtils.writeFile(new File(new StringBuilder(fileName).append(FileUtils.SEPARATOR).append("Footer.jsp").toString()), html);
	}
	
	/**
	 * Reads and returns the Template.meta for the specified theme
	 * 
	 * @param theme
	 * @return
	 */
	public String readTemplateMeta(String theme){
		String fileName = new StringBuilder("htdocs/webapps/ROOT").append(getSitePath(theme)
				).append(FileUtils.SEPARATOR).append(StringDecoder.decode("")
				).append(FileUtils.SEPARATOR).append("Template.meta").toString();
		File file = new File(fileName);
		if(!file.exists()){ return null; }
		try{
			return FileUtils.readFile(file);
		}catch(IOException e){
			Logger2.logException(40000, this, e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Reads the footer file of the specified theme i.e. Footer.jsp
	 * 
	 * @param theme
	 * @return
	 */
	 
	public String readFooter(String theme){
		String fileName = new StringBuilder("htdocs/webapps/ROOT").append(getSitePath(theme)).append(FileUtils.SEPARATOR).append("Footer.jsp").toString();
		File file = new File(fileName);
		if(!file.exists()){ return EMPTY; }
		try{
			return FileUtils.readFile(file);
		}catch(IOException e){
			Logger2.logException(40000, this, e.getMessage(), e);
		}
		return EMPTY; 
	}	 
	 
	 /**
	  *  Extracts the context name (name of the directory under the web application) and returns it
	  * 
	  * @param request
	  * @return
	  */
	 public String getContextPath(HttpServletRequest request){
		 if(getRequestSitePath(request).equals("/")){
			 return EMPTY; 
		 }
		 return new StringBuilder(StringDecoder.decode("")).append(getRequestSitePath(request)).toString();
	 }  
	 
	private Session2 loadSessionSite(HttpServletRequest request, Connection conn){
		 String host = getRequestHost(request);
		 if(host == null || host.trim().length() == 0){
			 return createDefaultSite();
		 }
		 RecordStoreAdapter rs = new RecordStoreAdapter(conn);
			 try{
				 // Quotes in the host are doubled so the value stays inside the quoted literal
				 int matches = rs.countMatches(new StringBuilder(StringDecoder.decode("")).append(host.replace("'", "''")).append("'").toString());  
				 if(matches >= 1){
					 nameRecord rec = rs.nextRecord();
					 String name = rec.getValue();
					 Session2 site = new Session2(conn);
					 if(site.loadByName(name)){
						 site.close();
						 request.getSession().setAttribute("sessionsite", site);
						 
						 siteDirectories.put(host, site.getRoot().toLowerCase()); // Cache the value
						 return site;
					 }
				 }
				 Session2 site = createDefaultSite();
				 request.getSession().setAttribute("sessionsite", site);
				 return site; 
			 }catch(SQLException e){
				 Logger2.logException(40000, this, e.getMessage(), e);
			 }
			 return createDefaultSite(); 
	 } 
	
	/**
	 * Logs the incoming HTTP request. It calls {@link RequestLogger} to do the
	 * actual logging work. 
	 * 
	 * @param request
	 */
	public void logRequest(HttpServletRequest request){
		if(request.getAttribute(StringDecoder.decode("")) != null){
			return; // This request has already been logged
		}		 
    	String uri = request.getRequestURI();
    	if(request.getQueryString() != null){
    		uri += StringDecoder.decode("") + request.getQueryString();
    	}
		RequestLogger.getInstance().log(
    			ClientAddress.getClientAddress(request), 
    			uri, 
    			request.getHeader(StringDecoder.decode("")), 
    			readHeaderFor(request)
    			);
    	request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	}
}
