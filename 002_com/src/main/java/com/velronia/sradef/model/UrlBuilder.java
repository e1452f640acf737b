/*
 * Extends PageContext with query, page name, file name and a separator, and builds URL strings by
 * joining fixed text with the context path and, in four of the five builders, the controller path
 * from the StaticConfig singleton. No builder reads query, pageName or fileName, and buildPlainUrl
 * is the only one that uses the separator.
 */
package com.velronia.sradef.model;

import com.velronia.sradef.config.StaticConfig;

import unnamed.StringDecoder;

public class UrlBuilder extends PageContext {


    protected String query;
    protected String pageName;
    protected  String fileName;

    /**
     * Starts as an empty string until setSeparator replaces it.
     */
    protected String separator="";


    /**
     * Reads the inherited contextPath field directly, so it reflects setContextPath; a null
     * contextPath is concatenated as the text "null".
     */
    public String buildBaseUrl() {
        return StringDecoder.decode("") + StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("") + contextPath + StringDecoder.decode("") + contextPath + StringDecoder.decode("");
    }

    public String buildRootUrl() {
        return StringDecoder.decode("") + StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("") + contextPath + StringDecoder.decode("");

    }
    public String buildPlainUrl() {
        return StringDecoder.decode("") + contextPath + StringDecoder.decode("") + separator + StringDecoder.decode("") + contextPath + StringDecoder.decode("");

    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getPageName() {
        return pageName;
    }

    public String buildFullUrl() {
        return StringDecoder.decode("") + StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("") + contextPath + StringDecoder.decode("") + StringDecoder.decode("");
    }

    /**
     * Joins the same pieces in the same order as buildBaseUrl; only the fixed text between them
     * can differ.
     */
    public String buildControllerUrl() {
        return StringDecoder.decode("") + StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("") + contextPath + StringDecoder.decode("") + contextPath + StringDecoder.decode("");
    }
    public void setFileName(String fileName) {
      this.fileName = fileName;
    }


    public String getFileName() {
      return fileName;
    }


    public void setSeparator(String separator) {
         this.separator = separator;
     }

}
