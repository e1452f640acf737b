package com.velronia.sradef.plugin;

import com.velronia.sradef.db.ExSITE;

import java.io.File;
import java.sql.Connection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface CustomModule {
	public static final String NOT_SUBSCRIBED_MESSAGE = "The application you are trying to access does not  come with your subscription package. Please contact sales@vendor.example for details.";
	
	public void init();

	
	/**
	 * Returns the display name of the module.
	 * @return
	 */
	public String getDisplayName();
	
	/**
	 * Performs any cleanup for the given site.
	 */
	public void cleanup(Connection conn, String siteName);
	
	public boolean isReady(); 
	
	/**
	 * Called when this module is installed for a site
	 * @param siteName The site name this module has been installed for
	 */
	public void onInstall(Connection c, String siteName);

	
	/**
	 * Return version of this module
	 * @return
	 */
	public String getVersion();
	
	public boolean isSubscribed();

	/**
	 * The returned path is part of the URL of this module
	 * @return
	 */
	public String getContextPath();

	public boolean isActive();

	public List<String[]> fetchRows(Connection conn, String param, String siteName, HttpServletRequest req);

	public void importData(Connection conn, File dzipFile, String siteName, String extraParam);

	/** Lets the module transform a value; a null return leaves the value unchanged */
	public String transformValue(Connection conn, int code, int op, long anyLong1, long anyLong2, String varName, String cmsContent, HttpServletRequest req);


	/**
	 * Module should return NULL in case it does not need to process this request. Return non-null  
	 * @return
	 */
	public String renderPage(Connection conn, String param, String anyInfo, String siteName, HttpServletRequest req);

	public void installFiles(List<File> uzBucket, List<File> dZipBucket);

	public void prepareFiles(Connection c, File installDir, String siteName);

	public long getLimit();

	public String getAppName();

	public void onSiteCopy(Connection c, ExSITE newSite, ExSITE copy);

	List<String> listValues(Connection c, String tableName, String keyName, HttpServletRequest req);


}
