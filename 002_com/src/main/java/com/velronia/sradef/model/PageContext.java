/*
 * Carries per-page values for templates: paths, a page key and a list of TemplateItem objects that
 * callers can search by escaped source or count by type. UrlBuilder extends it and uses the
 * protected contextPath directly. The two session URL builders read a string attribute from the
 * HTTP session and splice it, together with the context path, into fixed text.
 */
package com.velronia.sradef.model;

import com.velronia.sradef.template.TemplateItem;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Holds page information for templates.
 */
public class PageContext {

    protected String basePath;
    protected String controllerPath;

    /**
     * Starts as an empty list with capacity 10; setItems stores the caller's list reference
     * itself, so later changes to that list show here.
     */
    protected List<TemplateItem> items = new ArrayList<TemplateItem>(10);

    public static final String EMPTY_VALUE = "";

    protected String contextPath;
    public void setContextPath(String value) {
        contextPath=value;
    }
    protected String root;
    public void setRoot(String value) {
        root=value;
    }
    protected String pageKey;
    public String getPageKey() {
        return pageKey;
    }



    public PageContext() {
        super();
    }

    public String getContextPath() {
        return contextPath;
    }

    /**
     * Linear scan comparing each item's escaped source, not a title field, with the argument;
     * returns the first match, or null when none matches.
     */
    public TemplateItem findItemByTitle(String title) {
        for (int i=0; i<items.size(); i++) {
            if (items.get(i).getEscapedSource().equals(title)) {
                return items.get(i);
            }
        }

        return null;
    }

    public void setItems(List<TemplateItem> items) {
        this.items=items;
    }

    public List<TemplateItem> getItems() {
        return items;
    }

    public String getRoot() {
        return root;
    }

    public void setControllerPath(String controllerPath) {
        this.controllerPath = controllerPath;
    }

    public String getControllerPath2() {
        return controllerPath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String buildSessionUrl(HttpServletRequest request) {
        // getSession() creates a session when none exists; a missing attribute becomes an empty
        // string, so the text is still built.
        String param = (String)request.getSession().getAttribute("");
        if (param==null) {
            param="";
        }

        // Both the context path and the session parameter appear twice in the result.
        return StringDecoder.decode("") + getContextPath() + StringDecoder.decode("") + param + StringDecoder.decode("") + getContextPath() + StringDecoder.decode("") + param + StringDecoder.decode("");
    }

    public String buildSessionUrlAlt(HttpServletRequest request) {
        String param = (String)request.getSession().getAttribute("");

        if (param==null) {
            param="";
        }

        return StringDecoder.decode("") + getContextPath() +
               StringDecoder.decode("") + param  +
               StringDecoder.decode("") +
               getContextPath() + StringDecoder.decode("") + param + StringDecoder.decode("");
    }


    public String getBasePath() {
        return basePath;
    }

    /**
     * Sets the page key.
     */
    public void setPageKey(String pageKey) {
        this.pageKey=pageKey;
    }

    /**
     * Counts number of items of specific type.
     */
    public int countMatchingItems(String type) {
        // Uses equals on each item's type, so a null argument matches nothing; an empty list gives
        // 0.
        int count=0;
        for (int i=0; i<items.size(); i++) {
            if (items.get(i).getType().equals(type)) {
                count++;
            }
        }
        return count;
    }
}
