package com.velronia.sradef.web2;

/**
 * Collection of resource paths in webapps.
 */
public interface ResourcePaths {

	/**
	 * Web application base directory.
	 */
	public static final String WEBAPP_ROOT = "htdocs/webapps/ROOT", WEBAPP_ROOT_PREFIX = "htdocs/webapps/ROOT/";

	/**
	 * Work directory of compiled jsp pages.
	 */
	public static final String HTML_JSP_WORK_DIR = "htdocs/work/null/localhost/_/org/apache/jsp";

};
