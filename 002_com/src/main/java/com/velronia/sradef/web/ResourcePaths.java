/*
 * Relative path constants for the webapp root, with and without a trailing slash, and for the JSP
 * work folder.
 */
package com.velronia.sradef.web;

public interface ResourcePaths {

	final static String JSP_WORK_PATH = "htdocs/work/null/localhost/_/org/apache/jsp";
	final static String WEBAPP_ROOT_PREFIX = "htdocs/webapps/ROOT/"; 
	final static String WEBAPP_ROOT = "htdocs/webapps/ROOT"; 

}
